package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.java.sov.SovJavaObject;

import java.util.Iterator;

/* does not extend com.ibm.dtfj.sov.image.Member */
public interface JavaObjectProxy extends SovJavaObject {
	/**
	 * Address of the object within the address space being read.
	 */
	long getAddress();

	
	/**
	 * Callers must handle both DataUnavailable and CorruptDataException.
	 */
	long getHashcode() throws DataUnavailable, CorruptDataException;
	
	/**
	 * Returns a string of metadata of the heap chunk holding the object.
	 * @throws CorruptDataException
	 */
	String getHeapAttributes() throws CorruptDataException;
	
	/**
	 * Returns a string of metadata of the object's lock.
	 */
	String getLockAttributes();
	
	/**
	 * Raw class address, available without resolving the class or its name.
	 */
	long getClassAddress();
	
	/**
	 * Throws CorruptDataException when the class data cannot be read.
	 */
	String getClassName() throws CorruptDataException;
	
	/**
	 * Returns an Iterator over the fields of the object.
	 */
	Iterator getFields() throws CorruptDataException;
	
	/**
	 * Element access for array objects, reading through the same address space.
	 */
	ArrayAccessor getArrayAccessor() throws CorruptDataException;
	
	/**
	 * Whether the associated Java object is also a Class object.
	 * @return true if an instance of java.lang.Class, false otherwise.
	 */
	boolean isClass();
	
	/**
	 * Whether the pinned bit is set in the heap chunk of the object.
	 */
	boolean isPinned();

	/**
	 * @return whether the object has been hashed
	 */
	boolean isHashed();
	
	/**
	 * @return whether the object has been moved
	 */
	boolean isMoved();
	
	/**
	 * @return whether the object's lock is contended for
	 */
	boolean isContendedFor();
	
	/**
	 * Tells whether the object is locked by the means of a flat lock, 
	 * i.e. there's no inflated monitor associated with it.
	 * @return true if the object is flatLocked
	 */
	boolean isFlatLocked();
	
	/**
	 * Tells whether the object is locked by the means of an inflated lock, 
	 * i.e. there's a monitor associated with it. Note that the monitor may
	 * not have a valid object associated with it (or an object of its own).
	 * @return true if the object is inflatedLocked
	 */
	boolean isInflatedLocked();

	/**
	 * Tells whether or not the object's header has the doSwap bit set
	 * @return true if the object has the doSwap bit set
	 */
	boolean isDosed();

	/**
	 * Tells whether or not the object's header has the swapped out bit set
	 * @return true if the object has the swapped out bit set
	 */
	boolean isSwapped();
	
	/**
	 * Tells whether or not this object is marked in the GC cycle that is currently in progress.
	 * @return true if the object is marked
	 * @throws CorruptDataException 
	 */
	boolean isMarked() throws CorruptDataException;
}
