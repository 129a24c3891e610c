/* Stand-in of the dump-reading API (see ../README.md): a method of a Java class. */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;

import java.util.Iterator;

public interface JavaMethod {
	String getName() throws CorruptDataException;

	String getSignature() throws CorruptDataException;

	int getModifiers() throws CorruptDataException;

	JavaClass getDeclaringClass() throws CorruptDataException, DataUnavailable;

	Iterator getBytecodeSections();

	Iterator getCompiledSections();
}
