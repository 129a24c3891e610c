/*
 * Reads a class's fields from the dump at fixed word offsets from its address, using J9Object's
 * constants, word size and read helper; each getter reads through J9Object.read on every call.
 */
package com.ibm.jvm.j9.dump.systemdump;

/** A class of the dumped JVM, read with the layout stated in J9Object. */
public class J9Class {

	private final long address;

	public J9Class(long address) {
		this.address = address;
	}

	public long getClassAddress() {
		return address;
	}

	private long field(int offset) {
		// The four-byte fields start after CLASS_SIZE_WORDS pointer-sized words, so the same
		// constants serve 32- and 64-bit dumps.
		return J9Object.read(address + J9Object.CLASS_SIZE_WORDS * J9Object.ptrSize() + offset, 4);
	}

	public String getName() {
		long name = J9Object.read(address + J9Object.CLASS_NAME * J9Object.ptrSize(), J9Object.ptrSize());
		// Reads at most 1024 bytes and stops at the first zero byte, so a longer name is cut
		// short; an unreadable name gives null.
		byte[] b = J9Object.dump().getMemoryBytes(name, 1024);
		int len = 0;
		while (b != null && len < b.length && b[len] != 0) {
			len++;
		}
		return b == null ? null : new String(b, 0, len, java.nio.charset.StandardCharsets.UTF_8);
	}

	public long getSuperclassAddress() {
		return J9Object.read(address + J9Object.CLASS_SUPER * J9Object.ptrSize(), J9Object.ptrSize());
	}

	/** Instance size in bytes; the element size for array classes. */
	public int getInstanceSize() {
		return (int) field(J9Object.CLASS_INSTANCE_SIZE);
	}

	public int getReferenceCount() {
		return (int) field(J9Object.CLASS_REF_COUNT);
	}

	public int getArity() {
		return (int) field(J9Object.CLASS_ARITY);
	}

	public int getPrimitiveType() {
		return (int) field(J9Object.CLASS_PRIMITIVE_TYPE);
	}

	public long getComponentClassAddress() {
		return J9Object.read(address + J9Object.CLASS_SIZE_WORDS * J9Object.ptrSize() + J9Object.CLASS_COMPONENT,
				J9Object.ptrSize());
	}
}
