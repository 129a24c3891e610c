/* Stand-in of the dump-reading API (see ../README.md): a Java class. */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;

import java.util.Iterator;

/**
 * The dump-reading API's JavaClass also has getInterfaces; this stub does not.
 */
public interface JavaClass {
	ImagePointer getID();

	String getName() throws CorruptDataException;

	JavaClass getSuperclass() throws CorruptDataException;

	JavaClassLoader getClassLoader() throws CorruptDataException;

	JavaObject getObject() throws CorruptDataException;

	JavaClass getComponentType() throws CorruptDataException;

	boolean isArray() throws CorruptDataException;

	int getModifiers() throws CorruptDataException;

	Iterator getDeclaredFields();

	Iterator getDeclaredMethods();

	Iterator getReferences();

	Iterator getConstantPoolReferences();

	JavaObject getProtectionDomain() throws DataUnavailable, CorruptDataException;
}
