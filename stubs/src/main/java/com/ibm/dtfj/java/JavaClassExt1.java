/*
 * Stand-in for an extension of the dump-reading API (not served; see ../README.md): a class whose
 * static fields can be decoded. Works over the plain JavaClass it wraps; equal to the class it wraps.
 */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;

import java.util.Iterator;

public class JavaClassExt1 implements JavaClass {
	private final JavaClass javaClass;

	public JavaClassExt1(JavaClass javaClass) {
		this.javaClass = javaClass instanceof JavaClassExt1 ? ((JavaClassExt1) javaClass).javaClass : javaClass;
	}

	/** The value of a static field, decoded as JavaObjectExt1.decodeField does. */
	public Object decodeStaticField(JavaFieldExt1 field) throws CorruptDataException, MemoryAccessException {
		return field.decode(null);
	}

	public ImagePointer getID() {
		return javaClass.getID();
	}

	public String getName() throws CorruptDataException {
		return javaClass.getName();
	}

	public JavaClass getSuperclass() throws CorruptDataException {
		return javaClass.getSuperclass();
	}

	public JavaClassLoader getClassLoader() throws CorruptDataException {
		return javaClass.getClassLoader();
	}

	public JavaObject getObject() throws CorruptDataException {
		return javaClass.getObject();
	}

	public JavaClass getComponentType() throws CorruptDataException {
		return javaClass.getComponentType();
	}

	public boolean isArray() throws CorruptDataException {
		return javaClass.isArray();
	}

	public int getModifiers() throws CorruptDataException {
		return javaClass.getModifiers();
	}

	public Iterator getDeclaredFields() {
		return javaClass.getDeclaredFields();
	}

	public Iterator getDeclaredMethods() {
		return javaClass.getDeclaredMethods();
	}

	public Iterator getReferences() {
		return javaClass.getReferences();
	}

	public Iterator getConstantPoolReferences() {
		return javaClass.getConstantPoolReferences();
	}

	public JavaObject getProtectionDomain() throws DataUnavailable, CorruptDataException {
		return javaClass.getProtectionDomain();
	}

	public boolean equals(Object other) {
		return javaClass.equals(other instanceof JavaClassExt1 ? ((JavaClassExt1) other).javaClass : other);
	}

	public int hashCode() {
		return javaClass.hashCode();
	}

	public String toString() {
		return javaClass.toString();
	}
}
