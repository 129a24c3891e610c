/*
 * Represents a named system-level monitor that is not tied to any Java object. The owner, the
 * waiters and the ID all come from the wrapped SystemMonitor. getObject returns null and
 * getObjectAddress returns -1 because there is no object. Equality and the hash both use the
 * system monitor together with the name.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaThread;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImagePointerImpl;
import com.ibm.dtfj.sov.java.JavaMonitorProxy;

import java.util.Iterator;

public class RegisteredMonitor implements JavaMonitorProxy {

	private String monitorName;
	private SystemMonitor systemMonitor;
	private AddressSpaceProxy context;

	RegisteredMonitor(String monitorName, SystemMonitor systemMonitor, AddressSpaceProxy context) {
		this.monitorName = monitorName;
		this.systemMonitor= systemMonitor;
		this.context = context;
	}

	public String getLockType() {
		return "Registered Monitor (System Lock)";
	}

	public String getName() throws CorruptDataException {
		return monitorName;
	}

	public Long getObjectAddress() {
		// -1 is returned because this monitor has no object, whereas ObjectLock returns the
		// address of its locked object.
		return new Long(-1l);
	}

	public JavaThread getOwner() throws CorruptDataException {
		return systemMonitor.getOwner();
			
	}

	public Iterator getNotifyWaiters() {
		return systemMonitor.getNotifyWaiters();
	}
	public Iterator getEnterWaiters() {
		return systemMonitor.getEnterWaiters();
	}

	public JavaObject getObject() {
		return null;
	}
	
	public boolean equals(Object obj) {
		RegisteredMonitor objProxy = null;
		// Any object that is not a RegisteredMonitor, including null, is unequal.
		if (obj instanceof RegisteredMonitor) {
			objProxy = (RegisteredMonitor)obj;
		} else {
			return false;
		}
		return (this.systemMonitor.equals(objProxy.systemMonitor) && this.monitorName.equals(objProxy.monitorName));
	}
	public int hashCode() {
		// XORs the hashes of the two fields that equals compares, so the name and the system
		// monitor must not be null.
		return systemMonitor.hashCode() ^ monitorName.hashCode();
	}

	public ImagePointer getID() {
		return new ImagePointerImpl(systemMonitor.getID(), context);
	}

}
