/*
 * Collects what is recorded about one JVM inside a process: its threads, class loaders, monitors,
 * options and string properties, each filled through an add method and read back through a getter.
 * getThreads combines this JVM's own threads with those of the owning process. Most getters hand
 * out the internal Vectors themselves, so callers see later additions.
 */
package com.ibm.jvm.j9.dump.systemdump;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class J9Jvm {
    private String id;
    J9Process owningProcess;
    Vector vThreads;
    Vector vClassLoaders;
    Vector vMonitors;
    Vector vOptions;
    Properties properties;

    public J9Jvm(String id, J9Process j9Process) {
	this.vThreads = new Vector();
	this.vClassLoaders = new Vector();
	this.vMonitors = new Vector();
	this.vOptions = new Vector();
	this.properties = new Properties();
	this.id = id;
	owningProcess = j9Process;
    }

    public String getId() {
	return this.id;
    }

    public J9Process getOwningProcess() {
	return owningProcess;
    }

    public void addThread(J9Thread j9) {
	vThreads.add(j9);
    }

    /**
     * Covers only threads added through addThread, not the owning process's threads.
     */
    public Iterator getJavaThreads() {
	return this.vThreads.iterator();
    }

    /**
     * Returns a fresh Vector with this JVM's threads first, then every process thread; a thread
     * held in both appears twice, and a null owningProcess throws NullPointerException.
     */
    public Vector getThreads() {
	Vector v = new Vector();
	v.addAll(vThreads);
	Iterator it = this.owningProcess.getThreads();
	while (it.hasNext()) {
	    v.add(it.next());
	}
	return v;
    }

    public void addClasLoader(J9ClassLoader j9ClassLoader) {
	this.vClassLoaders.add(j9ClassLoader);
    }

    public void addMonitor(J9Monitor j9Monitor) {
	this.vMonitors.add(j9Monitor);
    }

    public Vector getClassLoaders() {
	return vClassLoaders;
    }

    public Vector getMonitors() {
	return vMonitors;
    }

    /**
     * A later value under the same name replaces the earlier one; Properties throws
     * NullPointerException on a null name or value.
     */
    public void addProperty(String name, String value) {
	properties.setProperty(name, value);
    }

    /**
     * Returns null for a name never added.
     */
    public String getProperty(String name) {
	return properties.getProperty(name);
    }

    public void addOption(String string) {
	this.vOptions.add(string);

    }

    public Vector getOptions() {
	return vOptions;
    }
}
