/*
 * Shared helpers for the svcdump classes: timestamped logging that prints only while Dump.debug is
 * set, an assertion that throws Error, and hex formatting.
 */
package com.ibm.jvm.svcdump;

import java.text.DateFormat;
import java.util.Calendar;

public class Base {
    /**
     * One static formatter is used by every log call.
     */
    static DateFormat df = DateFormat.getTimeInstance();

    public void log(String message) {
	if (!verbose()) {
	    return;
	}
	Calendar c = Calendar.getInstance();
	String time = df.format(c.getTime());
	System.out.println(time + ": " + message);
    }

    static boolean verbose() {
	return Dump.debug;
    }

    static void Assert(boolean condition) {
	if (!condition) {
	    throw new Error("assert failed!");
	}
    }

    static void assert_(boolean condition) {
	Assert(condition);
    }

    static String hex(int i) {
	return Integer.toHexString(i);
    }
}
