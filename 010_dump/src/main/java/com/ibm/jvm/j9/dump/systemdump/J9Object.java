package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An object in the dumped JVM's heap, or a class (heap index -1).
 *
 * The object and class layout belongs to the JVM that wrote the dump, which is not here; this is
 * the one place that states it, and J9Class reads classes through it. P is the pointer size (4 or
 * 8), fields are in the dump's byte order, u32 is an unsigned 4-byte field.
 * <pre>
 * object:  +0   P    class address
 *          +P   u32  element count (arrays)
 *          +2P       references: the class's reference count of pointers, or one pointer per
 *                    element of an object array, or the elements of a primitive array
 * class:   +0   P    address of the class name (NUL-terminated)
 *          +P   P    superclass address (0 for none)
 *          +2P  u32  instance size in bytes, header included; element size for array classes
 *          +2P+4  u32  reference count of an instance
 *          +2P+8  u32  arity (0 unless an array class)
 *          +2P+12 u32  primitive type of a primitive array class (PRIMITIVE_TYPE_NAME index)
 *          +2P+16 P    leaf element class of an object array class (0 for primitive arrays)
 * anchor:  +0   8    eyecatcher ANCHOR_EYECATCHER (ASCII), at an address that is a multiple of 8
 *          +8   P    heap segment count n
 *          +8+P P    class count m
 *          +8+2P     n segments of three P: start, end, object count (0 if not known)
 *                    then m class addresses of P
 * </pre>
 * The console's loader finds the anchor by searching the dump's memory for its eyecatcher.
 */
public class J9Object {

	public static final String ANCHOR_EYECATCHER = "J9ANCHOR";
	public static final int OBJECT_COUNT = 1;
	public static final int CLASS_NAME = 0, CLASS_SUPER = 1, CLASS_SIZE_WORDS = 2;
	public static final int CLASS_INSTANCE_SIZE = 0, CLASS_REF_COUNT = 4, CLASS_ARITY = 8,
			CLASS_PRIMITIVE_TYPE = 12, CLASS_COMPONENT = 16;

	private final long address;
	private final int heapIndex;
	private J9Class clazz;

	public J9Object(long address, int heapIndex) {
		this.address = address;
		this.heapIndex = heapIndex;
	}

	static Dump dump() {
		return DumpConsole.getTheDump();
	}

	/** The pointer size of the dump: P of the layout. */
	public static int ptrSize() {
		return dump().is32bit() ? 4 : 8;
	}

	/** Reads a u32 (size 4) or a pointer (size 8) of the layout. */
	static long read(long address, int size) {
		byte[] b = dump().getMemoryBytes(address, size);
		if (b == null || b.length < size) {
			throw new IllegalArgumentException("Address 0x" + Long.toHexString(address) + " is not in the dump");
		}
		ByteBuffer buffer = ByteBuffer.wrap(b).order(dump().isLittleEndian() ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		return size == 4 ? buffer.getInt() & 0xFFFFFFFFL : buffer.getLong();
	}

	public long getObjectAddress() {
		return address;
	}

	public boolean isInstanceOfClass() {
		return heapIndex == -1;
	}

	public J9Class getClassForObject() {
		if (clazz == null) {
			clazz = new J9Class(isInstanceOfClass() ? address : read(address, ptrSize()));
		}
		return clazz;
	}

	public boolean isArray() {
		return !isInstanceOfClass() && getClassForObject().getArity() > 0;
	}

	public boolean isPrimitiveArray() {
		return isArray() && getClassForObject().getComponentClassAddress() == 0;
	}

	/** Element count of an array. */
	public int getArraySize() {
		return (int) read(address + ptrSize() * OBJECT_COUNT, 4);
	}

	public int getPrimitiveArrayType() {
		return getClassForObject().getPrimitiveType();
	}

	/** Name of the leaf element class of an object array. */
	public String getArrayTypeAsString() {
		return new J9Class(getClassForObject().getComponentClassAddress()).getName();
	}

	public long getInstanceSize() {
		int p = ptrSize();
		if (isInstanceOfClass()) {
			return CLASS_SIZE_WORDS * p + CLASS_COMPONENT + p;
		}
		if (isArray()) {
			return 2 * p + (long) getArraySize() * getClassForObject().getInstanceSize();
		}
		return getClassForObject().getInstanceSize();
	}

	/** The references the object holds; null for classes and primitive arrays. */
	public long[] getObjectRefs() {
		if (isInstanceOfClass() || isPrimitiveArray()) {
			return null;
		}
		int p = ptrSize();
		long[] refs = new long[isArray() ? getArraySize() : getClassForObject().getReferenceCount()];
		for (int i = 0; i < refs.length; i++) {
			refs[i] = read(address + 2 * p + (long) i * p, p);
		}
		return refs;
	}
}
