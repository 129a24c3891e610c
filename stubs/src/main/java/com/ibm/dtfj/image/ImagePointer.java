/* Stand-in of the dump-reading API (see ../README.md): an address in an address space, read through that address space. */
package com.ibm.dtfj.image;

public interface ImagePointer {
	long getAddress();

	ImagePointer add(long offset);

	ImageAddressSpace getAddressSpace();

	byte getByteAt(long index) throws MemoryAccessException, CorruptDataException;

	int getIntAt(long index) throws MemoryAccessException, CorruptDataException;

	ImagePointer getPointerAt(long index) throws MemoryAccessException, CorruptDataException;
}
