/* Stand-in of the dump-reading API (see ../README.md): a Java object. */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;

import java.util.Iterator;

public interface JavaObject {
	ImagePointer getID();

	JavaClass getJavaClass() throws CorruptDataException;

	boolean isArray() throws CorruptDataException;

	int getArraySize() throws CorruptDataException;

	void arraycopy(int srcStart, Object dst, int dstStart, int length) throws CorruptDataException, MemoryAccessException;

	long getSize() throws CorruptDataException;

	long getHashcode() throws DataUnavailable, CorruptDataException;

	long getPersistentHashcode() throws DataUnavailable, CorruptDataException;

	JavaHeap getHeap() throws CorruptDataException, DataUnavailable;

	Iterator getSections();

	Iterator getReferences();
}
