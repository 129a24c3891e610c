package com.ibm.jvm.j9.dump.systemdump;

/** A monitor of the dumped JVM. */
public class J9Monitor {
}
