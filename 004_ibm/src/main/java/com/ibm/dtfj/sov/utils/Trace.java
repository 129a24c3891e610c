package com.ibm.dtfj.sov.utils;

import com.ibm.jvm.dump.format.DvUtils;

/**
 * Trace output of the dump readers, handed on to the dump formatter's trace (printed only while
 * its console trace is enabled).
 */
public class Trace {
	public static void writeToTrace(String entry) {
		DvUtils.writetoTrace(entry);
	}
}
