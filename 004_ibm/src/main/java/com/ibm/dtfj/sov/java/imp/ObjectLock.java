/*
 * Models a monitor on a Java object, whose lock is either flat (recorded in the object itself) or
 * inflated (backed by a SystemMonitor). The locked object and the system monitor are supplied
 * through setters after construction. Whether the lock is flat is decided on first use and cached,
 * and the owning thread is cached in the same way. For a flat lock the owner is found through the
 * runtime's mapping from lock id to execenv. For an inflated lock the owner, the waiters and the
 * ID are all taken from the system monitor.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaThread;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImagePointerImpl;
import com.ibm.dtfj.sov.java.JavaMonitorProxy;
import com.ibm.dtfj.sov.java.JavaThreadProxy;

import java.util.Iterator;
import java.util.Vector;

public class ObjectLock implements JavaMonitorProxy {

	private JavaRuntimeImpl jvm;
	private JavaThreadProxy owner = null;
	private Iterator allThreads = null;
	private JavaObjectImpl lockedObject = null;
	private SystemMonitor systemMonitor;
	private AddressSpaceProxy context;

	public void setLockedObject(Long objectAddress, AddressSpaceProxy context) {
		// Only the first non-zero address sets the object, and later calls are ignored. A read
		// failure leaves the object null, so getName then reports "unassigned".
		if (lockedObject == null && objectAddress.longValue() != 0) {
			try {
				 lockedObject = JavaObjectImpl.getInstance(objectAddress.longValue(), context);
			} catch (MemoryAccessException e) {
				// ignored; lockedObject stays unassigned
			} catch (CorruptDataException e) {
				// ignored; lockedObject stays unassigned
			}
		}
	}
	
	public void setSystemMonitor(SystemMonitor systemMonitor) {
		this.systemMonitor = systemMonitor;
	}
	ObjectLock(JavaRuntimeImpl jvm, AddressSpaceProxy context) {
		this.jvm = jvm;
		this.context = context;
	}
	
	/**
	 * Computed on the first isFlatLocked call and never recomputed, so setLockedObject must be
	 * called before the lock type, owner or ID is asked for.
	 */
	private Boolean flatLockedFlag = null;
	
	private boolean isFlatLocked() {
		if (flatLockedFlag == null) {
			if (lockedObject == null) {
				flatLockedFlag = Boolean.FALSE;
			} else {
				// A non-zero flat thread value in the object means the lock is flat.
				flatLockedFlag = new Boolean(lockedObject.getFlatThread() != 0);
			}
		}
		return (boolean)flatLockedFlag;
	}
	public String getLockType() {
		if (isFlatLocked()) {
			return "Flat Lock";
		} else {
			return "Inflated Lock";
		}
	}

	public String getName() throws CorruptDataException {
		if (lockedObject == null) {
			return("unassigned");
		}
		String className = lockedObject.getClassName();
		return(className + "@0x"+Long.toHexString(lockedObject.getAddress()));
	}

	public Long getObjectAddress() {
		// This assumes setLockedObject has already assigned an object.
		return(new Long(lockedObject.getAddress()));
	}
	public JavaObject getObject() {
		return lockedObject; 
	}

	public Iterator getNotifyWaiters() {
		// Without a system monitor there are no waiters, so an empty iterator is returned.
		if (systemMonitor != null) {
			return systemMonitor.getNotifyWaiters();
		} else {
			return new Vector().iterator();
		}
	}
	public Iterator getEnterWaiters() {
		if (systemMonitor != null) {
			return systemMonitor.getEnterWaiters();
		} else {
			return new Vector().iterator();
		}
	}

	public JavaThread getOwner() throws CorruptDataException {
		// A found owner is cached; a null result is looked up again on the next call.
		if (owner == null) {
			if (isFlatLocked()) {
				Long flatThread = new Long(lockedObject.getFlatThread());
				// The flat thread value is turned into an execenv, which is then mapped to the
				// Java thread.
				Long execenv = jvm.getExecenvForLockId(flatThread);
				owner = jvm.getJavaThread(execenv);
			} else {
				// The inflated path needs setSystemMonitor to have been called.
				owner = systemMonitor.getOwner();
			}
		}
		return owner;
	}

	public int hashCode() {
		// The hash combines the same two fields that equals compares.
		return jvm.hashCode() ^ lockedObject.hashCode();
	}

	public boolean equals(Object obj) {
		boolean isEqual  = false;
		
		if (obj instanceof JavaMonitorProxy) {
			JavaMonitorProxy proxy = (JavaMonitorProxy)obj;
			if (proxy instanceof ObjectLock) {
				// Only another ObjectLock can be equal, and only when it has the same runtime and
				// the same locked object.
				isEqual = this.jvm.equals(((ObjectLock)proxy).jvm) && this.lockedObject.equals(((ObjectLock)proxy).lockedObject);
			}
		}
		return isEqual;
	}

	public ImagePointer getID() {
		if (isFlatLocked()) {
			// The ID of a flat lock is one word past the object start; for example, an object at
			// 0x5000 on an 8-byte image gives 0x5008.
			return new ImagePointerImpl(lockedObject.getAddress() + context.getWordLength().size, context);
		} else {
			return new ImagePointerImpl(systemMonitor.getID(), context);
		}
	}

}
