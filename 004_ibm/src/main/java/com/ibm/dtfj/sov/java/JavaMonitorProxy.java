package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.java.JavaMonitor;

/* does not extend com.ibm.dtfj.java.sov.SovJavaMonitor */
public interface JavaMonitorProxy extends JavaMonitor {
	/**
	 * @return String describing the lock type
	 */
	String getLockType();
}
