/*
 * Wraps an address together with the address space it belongs to. Offsets and reads are all
 * resolved through that address space, and new pointers stay in it.
 */
package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;

/**
 * An address in an address space; reads go through that address space.
 */
public class ImagePointerImpl implements ImagePointer {
	private long address;
	private AddressSpaceProxy context;

	public ImagePointerImpl(long address, AddressSpaceProxy context) {
		this.address = address;
		this.context = context;
	}

	public long getAddress() {
		return address;
	}

	public ImageAddressSpace getAddressSpace() {
		return context;
	}

	/**
	 * Returns a new pointer and leaves this one unchanged.
	 */
	public ImagePointer add(long offset) {
		return new ImagePointerImpl(address + offset, context);
	}

	public byte getByteAt(long index) throws MemoryAccessException {
		// The space returns the byte widened to a long, and the cast keeps only its low 8 bits.
		return (byte) context.readByte(address + index);
	}

	public int getIntAt(long index) throws MemoryAccessException {
		return (int) context.readInt(address + index);
	}

	public ImagePointer getPointerAt(long index) throws MemoryAccessException {
		// Reads a word of the space's own length at address+index and wraps it as a pointer in the
		// same space.
		return new ImagePointerImpl(context.readPointer(address + index), context);
	}

	/**
	 * Two pointers are equal only when both the address and the address space match.
	 */
	public boolean equals(Object obj) {
		return obj instanceof ImagePointerImpl && ((ImagePointerImpl) obj).address == address
				&& (context == null ? ((ImagePointerImpl) obj).context == null : context.equals(((ImagePointerImpl) obj).context));
	}

	public int hashCode() {
		// Folds the high and low halves of the address and ignores the context, which stays
		// consistent with equals.
		return (int) (address ^ (address >>> 32));
	}

	public String toString() {
		return "0x" + Long.toHexString(address);
	}
}
