/*
 * Declares how a structured object's members are read. getPointerAt takes a raw address, and every
 * other method takes a mapto spec. A spec read returns the located value as a string, a boxed or
 * primitive integer of a fixed width, a byte, or a byte array of a requested length.
 */
package com.ibm.dtfj.sov.data;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;

/**
 * Reads the values that mapto specs locate, such as "facade.st.(Long)dataP" (see DataLocator).
 */
public interface StructuredDataLocator {
	/**
	 * Takes an address, not a spec, and returns the pointer-sized word found there.
	 */
	Long getPointerAt(long iPtr);

	String getString(String iMapto) throws CorruptDataException, MemoryAccessException;

	String getUTF8String(String iMapto) throws CorruptDataException, MemoryAccessException;

	Long getLong(String iMapto) throws CorruptDataException, MemoryAccessException;

	Integer getInteger(String iMapto) throws CorruptDataException, MemoryAccessException;

	Short getShort(String iMapto) throws CorruptDataException, MemoryAccessException;

	/**
	 * The lower-case getters return primitive values, while the getters above return boxed ones
	 * for the same widths.
	 */
	long getlong(String iMapto) throws CorruptDataException, MemoryAccessException;

	int getint(String iMapto) throws MemoryAccessException, CorruptDataException;

	short getshort(String iMapto) throws MemoryAccessException, CorruptDataException;

	byte getbyte(String iMapto) throws MemoryAccessException, CorruptDataException;

	/**
	 * Declares only CorruptDataException, so a failed memory read must reach callers in that form.
	 */
	byte[] getbytes(String iMapto, int size) throws CorruptDataException;
}
