/*
 * Package-private static helpers: a check that throws an Error when false, and hex formatting.
 */
package com.ibm.jvm.util.html;

abstract class Base {

	static void assert_(boolean b) {
		if (!b) throw new Error("assert failed!");
	}
	
	static String hex(int i) {
		return Integer.toHexString(i);
	}
}
