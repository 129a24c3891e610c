package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObjectDescriptor;
import com.ibm.dtfj.sov.java.Ras;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeImpl;

/**
 * An address space of a dump as its readers see it: memory reads in the dump's byte order and
 * word length, the structure descriptions of the dump, and the Java runtime found in it. getCopy
 * returns a clone.
 */
public interface AddressSpaceProxy extends ImageAddressSpace, Cloneable {
	long readByte(long address) throws MemoryAccessException;

	long readShort(long address) throws MemoryAccessException;

	long readInt(long address) throws MemoryAccessException;

	long readLong(long address) throws MemoryAccessException;

	long readPointer(long address) throws MemoryAccessException;

	byte[] readBytes(long address, long len) throws MemoryAccessException;

	String readString(long address) throws MemoryAccessException;

	char[] readCharArray(long address) throws MemoryAccessException;

	WordLength getWordLength();

	WordType getWordType();

	String getPlatformName();

	Ras getRas();

	DataObjectDescriptor getDescriptor(String name);

	JavaRuntimeImpl getJavaRuntimeImpl();

	void setJavaRuntimeImpl(JavaRuntimeImpl runtime);

	ImageProcessProxy getCurrentProcessProxy();

	AddressSpaceProxy getCopy();
}
