package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.MemoryAccessException;

/**
 * An abstraction providing random access to the contents of a Java
 * array, located somewhere in the address space.
 */
public interface ArrayAccessor {
	/**
	 * Reads element idx of the array, so memory read failures reach the caller as
	 * MemoryAccessException.
	 */
	Object getElement(int idx)
		throws MemoryAccessException;
}
