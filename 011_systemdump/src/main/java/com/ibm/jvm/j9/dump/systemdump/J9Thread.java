package com.ibm.jvm.j9.dump.systemdump;

/** A thread of the dumped JVM. */
public class J9Thread {
}
