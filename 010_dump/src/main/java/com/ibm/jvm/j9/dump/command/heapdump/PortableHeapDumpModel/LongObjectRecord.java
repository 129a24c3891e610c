/*
 * Writes an object as a long object record and reads one back. The constructor takes the address
 * difference from the previous object, the class address and the references, and readHeapDump
 * returns the rebuilt address for the caller's next previous.
 */
package com.ibm.jvm.j9.dump.command.heapdump.PortableHeapDumpModel;

import com.ibm.jvm.j9.dump.systemdump.J9Object;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Flag 4, a byte of the address difference's size code (bits 3-2) and the references' size code
 * (bits 1-0), the difference, the class address (long), the reference count (int), the references.
 */
public class LongObjectRecord extends PortableHeapDumpRecord {

	protected final long difference;
	protected final long classAddress;

	public LongObjectRecord(J9Object current, J9Object previous) {
		tag = 4;
		difference = getAddressDifference(current, previous);
		classAddress = current.getClassForObject().getClassAddress();
		setReferences(current);
	}

	protected void writeHeapDump(DataOutput out) throws IOException {
		byte differenceSize = sizeofReference(difference);
		out.writeByte(tag);
		// Bits 3-2 hold the difference's size code and bits 1-0 the references' size code; codes 2
		// and 1 give 0x09.
		out.writeByte(differenceSize << 2 | referenceSize);
		writeReference(out, differenceSize, difference);
		out.writeLong(classAddress);
		out.writeInt(References.length);
		writeReferences(out);
	}

	public static long readHeapDump(DataInput in, byte flag, PortableHeapDumpHandler handler,
			long previous, PortableHeapDumpClassCache cache) throws IOException {
		int sizes = in.readByte();
		long address = readReference(in, (byte) (sizes >> 2 & 3), previous);
		long classAddress = in.readLong();
		long[] refs = readReferences(in, address, (byte) (sizes & 3), in.readInt());
		// A null cache comes from array records, which keep their class out of the class cache.
		if (cache == null) {
			handler.objectArrayRecord(address, classAddress, refs);
		} else {
			cache.add(classAddress);
			handler.objectRecord(address, classAddress, refs);
		}
		return address;
	}
}
