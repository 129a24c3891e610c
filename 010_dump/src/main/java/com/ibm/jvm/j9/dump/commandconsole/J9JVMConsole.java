package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.systemdump.J9Class;

import java.util.Map;
import java.util.TreeMap;

/** The console's view of the dumped JVM: its dump and its known classes by name. */
public class J9JVMConsole extends DumpConsole {

	private static final Map knownClasses = new TreeMap();

	/** The known classes, by name; the loader adds the classes it finds. */
	public static Map getKnownClassesByName() {
		return knownClasses;
	}

	public static J9Class getClass(String name) {
		return (J9Class) knownClasses.get(name);
	}
}
