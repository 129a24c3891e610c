/*
 * Stand-in for an extension of the dump-reading API (not served; see ../README.md): an object whose
 * fields can be read by name and whose String text can be read. Works over the plain JavaObject it
 * wraps; equal to the object it wraps.
 */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;

import java.util.Iterator;

public class JavaObjectExt1 implements JavaObject {
	private final JavaObject object;

	public JavaObjectExt1(JavaObject object) {
		this.object = unwrap(object);
	}

	static JavaObject unwrap(JavaObject object) {
		return object instanceof JavaObjectExt1 ? ((JavaObjectExt1) object).object : object;
	}

	/** The value of the named field, looked up in this object's class and then its superclasses; see getFieldValue(JavaClass, String). */
	public Object getFieldValue(String name) {
		try {
			return getFieldValue(getJavaClass(), name);
		} catch (CorruptDataException e) {
			return null;
		}
	}

	/**
	 * The value of the named field, looked up in javaClass and then its superclasses, decoded as
	 * decodeField does. Null when no such field is found or it cannot be read.
	 */
	public Object getFieldValue(JavaClass javaClass, String name) {
		try {
			JavaField field = findField(javaClass, name);
			return field == null ? null : decodeField(new JavaFieldExt1(field));
		} catch (CorruptDataException | MemoryAccessException e) {
			return null;
		}
	}

	static JavaField findField(JavaClass javaClass, String name) throws CorruptDataException {
		for (JavaClass c = javaClass; c != null; c = c.getSuperclass()) {
			for (Iterator<?> fields = c.getDeclaredFields(); fields.hasNext();) {
				Object field = fields.next();
				if (field instanceof JavaField && name.equals(((JavaField) field).getName())) {
					return (JavaField) field;
				}
			}
		}
		return null;
	}

	/** The value of field in this object: primitives boxed, a String field as its quoted text, other references as JavaObjectExt1. */
	public Object decodeField(JavaFieldExt1 field) throws CorruptDataException, MemoryAccessException {
		return field.decode(object);
	}

	/**
	 * The text of a String (or of another object holding its characters the same way): the chars of
	 * its "value" array, from "offset" for "count" chars where it has those fields. Null when the
	 * object holds no readable char array.
	 */
	public String getStringObjectData() {
		try {
			JavaClass javaClass = getJavaClass();
			JavaField valueField = findField(javaClass, "value");
			Object value = valueField == null ? null : valueField.get(object);
			if (!(value instanceof JavaObject)) {
				return null;
			}
			JavaObject array = (JavaObject) value;
			if (!"[C".equals(array.getJavaClass().getName())) {
				return null;
			}
			char[] chars = new char[array.getArraySize()];
			array.arraycopy(0, chars, 0, chars.length);
			int offset = intField(javaClass, "offset", 0);
			int count = intField(javaClass, "count", chars.length - offset);
			return new String(chars, offset, count);
		} catch (CorruptDataException | MemoryAccessException | IndexOutOfBoundsException e) {
			return null;
		}
	}

	private int intField(JavaClass javaClass, String name, int absent) throws CorruptDataException, MemoryAccessException {
		JavaField field = findField(javaClass, name);
		Object value = field == null ? null : field.get(object);
		return value instanceof Integer ? (Integer) value : absent;
	}

	public ImagePointer getID() {
		return object.getID();
	}

	public JavaClass getJavaClass() throws CorruptDataException {
		return object.getJavaClass();
	}

	public boolean isArray() throws CorruptDataException {
		return object.isArray();
	}

	public int getArraySize() throws CorruptDataException {
		return object.getArraySize();
	}

	public void arraycopy(int srcStart, Object dst, int dstStart, int length) throws CorruptDataException, MemoryAccessException {
		object.arraycopy(srcStart, dst, dstStart, length);
	}

	public long getSize() throws CorruptDataException {
		return object.getSize();
	}

	public long getHashcode() throws DataUnavailable, CorruptDataException {
		return object.getHashcode();
	}

	public long getPersistentHashcode() throws DataUnavailable, CorruptDataException {
		return object.getPersistentHashcode();
	}

	public JavaHeap getHeap() throws CorruptDataException, DataUnavailable {
		return object.getHeap();
	}

	public Iterator getSections() {
		return object.getSections();
	}

	public Iterator getReferences() {
		return object.getReferences();
	}

	public boolean equals(Object other) {
		return other instanceof JavaObject && object.equals(unwrap((JavaObject) other));
	}

	public int hashCode() {
		return object.hashCode();
	}

	public String toString() {
		return object.toString();
	}
}
