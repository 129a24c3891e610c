package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.systemdump.Dump;

/** The console's view of the dump it works on. */
public class DumpConsole extends Console {

	private static Dump theDump;

	public static Dump getTheDump() {
		return theDump;
	}

	/** Hands on the dump that was opened. */
	public static void setTheDump(Dump dump) {
		theDump = dump;
	}
}
