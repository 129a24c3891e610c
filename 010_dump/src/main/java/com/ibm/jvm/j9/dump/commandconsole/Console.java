package com.ibm.jvm.j9.dump.commandconsole;

/** The command console's settings. */
public class Console {

	/** The setting of that name (such as HEAPDUMPFORMAT), taken from the system properties. */
	public static String getProperty(String name) {
		return System.getProperty(name);
	}
}
