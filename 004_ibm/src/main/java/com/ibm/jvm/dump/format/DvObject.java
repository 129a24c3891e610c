package com.ibm.jvm.dump.format;

/**
 * This class represents a Java Object (i.e. Objects in the Heap)
 */
public class DvObject  {

	public long address = 0x0L;		// Address of the Heap Object

	public long methods;
	public long locknflags;
	public long obj;
	public long init_thread;

	public String objectName = null;	// Name of the object type
	public String className = null; 

	public String heapName = null;
	public String type = null;
	public boolean lock = false; 	// Is this object locked?

	public long   shapeBit = 0;
	public long   entryCount = 0;
	public long   threadId = 0;
	public long	  monitorIndex = 0;
	public long	  inflMon = 0;
	public boolean lkSharedClassLockFlags = false;

	public int    arrayElementCount = 0;
	public long	  length = 0;

	/**
	 * Only address and objectName are set here; the other fields keep their defaults until
	 * assigned.
	 */
	public DvObject(long theObjectAddr, String theObjectName) {
		address 	= theObjectAddr;
		objectName 	= theObjectName;

	}
	public DvObject() {
	}

	/**
	 * Starts with a newline so that successive objects print on separate lines; className and the
	 * lock markers appear only when set.
	 */
	public String toString() {
		String returnValue = "\n @ 0x" 
				+ Long.toHexString(address) 
				+ " ("+ objectName 	+ ") ";
		if (className != null)
			returnValue = returnValue + className;
		returnValue = returnValue	+ "  (heap: " + heapName + ")";

		if (lock)
			returnValue = returnValue + "   (LOCKED)";
		if (lkSharedClassLockFlags)
			returnValue = returnValue + "   (LK_SHAREDCLASSLOCKFLAGS)";

		return returnValue;
	}
}
