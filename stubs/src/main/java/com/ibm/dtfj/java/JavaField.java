/* Stand-in of the dump-reading API (see ../README.md): a field of a Java class. */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;

public interface JavaField {
	String getName() throws CorruptDataException;

	String getSignature() throws CorruptDataException;

	int getModifiers() throws CorruptDataException;

	JavaClass getDeclaringClass() throws CorruptDataException, DataUnavailable;

	/**
	 * The dump-reading API's JavaField also has getInt, getByte, getChar, getFloat and getDouble;
	 * this stub does not.
	 */
	Object get(JavaObject object) throws CorruptDataException, MemoryAccessException;

	boolean getBoolean(JavaObject object) throws CorruptDataException, MemoryAccessException;

	short getShort(JavaObject object) throws CorruptDataException, MemoryAccessException;

	long getLong(JavaObject object) throws CorruptDataException, MemoryAccessException;

	String getString(JavaObject object) throws CorruptDataException, MemoryAccessException;
}
