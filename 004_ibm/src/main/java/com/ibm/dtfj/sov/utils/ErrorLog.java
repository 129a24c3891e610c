package com.ibm.dtfj.sov.utils;

import com.ibm.jvm.dump.format.DvUtils;

/**
 * Error output of the dump readers, handed on to the dump formatter's error messages.
 */
public class ErrorLog {
	public static void output(String error) {
		DvUtils.errorMsg(error, 0);
	}
}
