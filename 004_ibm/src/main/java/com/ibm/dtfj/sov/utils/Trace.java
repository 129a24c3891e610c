package com.ibm.dtfj.sov.utils;

import com.ibm.jvm.dump.format.DvUtils;

/**
 * Trace of the dump readers: lines go to the formatter's trace, written when tracing is on.
 */
public class Trace {

	public static void writeToTrace(String s) {
		DvUtils.writetoTrace(s);
	}
}
