package com.ibm.jvm.j9.dump.systemdump;

/** A class loader of the dumped JVM. */
public class J9ClassLoader {
}
