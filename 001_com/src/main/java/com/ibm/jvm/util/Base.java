/*
 * Shared static helpers for subclasses: console logging prefixed with the current time, a check
 * that throws an Error when false, and hex formatting of ints.
 */
package com.ibm.jvm.util;

import java.text.DateFormat;
import java.util.Calendar;

abstract public class Base {
	static DateFormat df = DateFormat.getTimeInstance();
	public static final void log(String string) {
		Calendar cal = Calendar.getInstance();
		String time = df.format(cal.getTime());
		System.out.println(time + ": " + string);
	}
	static void assert_(boolean b) {
		if (!b) throw new Error("assert failed!");
	}
	static String hex(int i) {
		return Integer.toHexString(i);
	}
}
