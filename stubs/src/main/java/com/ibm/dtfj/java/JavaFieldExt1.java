/*
 * Stand-in for an extension of the dump-reading API (not served; see ../README.md): a field with
 * its modifiers and type as text and its value decoded for display. Works over the plain JavaField
 * it wraps.
 */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;

import java.lang.reflect.Modifier;

public class JavaFieldExt1 implements JavaField {
	private final JavaField field;

	public JavaFieldExt1(JavaField field) {
		this.field = field instanceof JavaFieldExt1 ? ((JavaFieldExt1) field).field : field;
	}

	/** The modifiers as source text with a trailing space, e.g. "private static ", or "". */
	public String decodeFieldModifiers() throws CorruptDataException {
		String modifiers = Modifier.toString(getModifiers());
		return modifiers.length() == 0 ? "" : modifiers + " ";
	}

	/** The type as written in source, from the signature: "I" gives int, "[Ljava/lang/String;" gives java/lang/String[]. */
	public String getType() throws CorruptDataException {
		return typeName(getSignature());
	}

	private static String typeName(String signature) {
		switch (signature.charAt(0)) {
		case 'B': return "byte";
		case 'C': return "char";
		case 'D': return "double";
		case 'F': return "float";
		case 'I': return "int";
		case 'J': return "long";
		case 'S': return "short";
		case 'Z': return "boolean";
		case '[': return typeName(signature.substring(1)) + "[]";
		case 'L': return signature.substring(1, signature.length() - 1);
		default: return signature;
		}
	}

	/** The dump-reading API has no packed objects, so no field holds one. */
	public boolean isNestedPacked() {
		return false;
	}

	public boolean isNestedPackedArray() {
		return false;
	}

	/**
	 * The value of this field in object (null for a static field): primitives boxed, a String field
	 * as its text in double quotes, other references as JavaObjectExt1, null for a null reference.
	 */
	Object decode(JavaObject object) throws CorruptDataException, MemoryAccessException {
		Object value = field.get(JavaObjectExt1.unwrap(object));
		if (!(value instanceof JavaObject)) {
			return value;
		}
		JavaObjectExt1 valueExt1 = new JavaObjectExt1((JavaObject) value);
		if ("Ljava/lang/String;".equals(getSignature())) {
			String text = valueExt1.getStringObjectData();
			if (text != null) {
				return "\"" + text + "\"";
			}
		}
		return valueExt1;
	}

	public String getName() throws CorruptDataException {
		return field.getName();
	}

	public String getSignature() throws CorruptDataException {
		return field.getSignature();
	}

	public int getModifiers() throws CorruptDataException {
		return field.getModifiers();
	}

	public JavaClass getDeclaringClass() throws CorruptDataException, DataUnavailable {
		return field.getDeclaringClass();
	}

	public Object get(JavaObject object) throws CorruptDataException, MemoryAccessException {
		return field.get(JavaObjectExt1.unwrap(object));
	}

	public boolean getBoolean(JavaObject object) throws CorruptDataException, MemoryAccessException {
		return field.getBoolean(JavaObjectExt1.unwrap(object));
	}

	public short getShort(JavaObject object) throws CorruptDataException, MemoryAccessException {
		return field.getShort(JavaObjectExt1.unwrap(object));
	}

	public long getLong(JavaObject object) throws CorruptDataException, MemoryAccessException {
		return field.getLong(JavaObjectExt1.unwrap(object));
	}

	public String getString(JavaObject object) throws CorruptDataException, MemoryAccessException {
		return field.getString(JavaObjectExt1.unwrap(object));
	}

	public boolean equals(Object other) {
		return other instanceof JavaFieldExt1 ? field.equals(((JavaFieldExt1) other).field) : field.equals(other);
	}

	public int hashCode() {
		return field.hashCode();
	}

	public String toString() {
		return field.toString();
	}
}
