/*
 * Collects the dumped process's native threads in the order they are added and hands them out
 * through a raw iterator.
 */
package com.ibm.jvm.j9.dump.systemdump;

import java.util.Iterator;
import java.util.Vector;

/** The dumped process: its native threads. */
public class J9Process {
    Vector vThreads = new Vector();

    public void addThread(J9Thread j9) {
	vThreads.add(j9);
    }

    public Iterator getThreads() {
	return vThreads.iterator();
    }
}
