package com.ibm.jvm.j9.dump.command.heapdump.PortableHeapDumpModel;

import com.ibm.jvm.j9.dump.systemdump.J9Object;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Flag bit 7, the class's cache index (bits 6-5), the reference count (bits 4-3, up to 3), the
 * difference's size (bit 2: one or two bytes) and the references' size code (bits 1-0); then the
 * address difference and the references.
 */
public class ShortObjectRecord extends PortableHeapDumpRecord {

	private final long difference;

	public ShortObjectRecord(J9Object current, J9Object previous, byte classHashCode) {
		difference = getAddressDifference(current, previous);
		setReferences(current);
		tag = (byte) (0x80 | classHashCode << 5 | References.length << 3
				| (sizeofReference(difference) == ONE_BYTE_REF ? 0 : 4) | referenceSize);
	}

	protected void writeHeapDump(DataOutput out) throws IOException {
		out.writeByte(tag);
		writeReference(out, getTagBit(2) ? TWO_BYTE_REF : ONE_BYTE_REF, difference);
		writeReferences(out);
	}

	public static long readHeapDump(DataInput in, byte flag, PortableHeapDumpHandler handler,
			long previous, PortableHeapDumpClassCache cache) throws IOException {
		long address = readReference(in, (flag & 4) == 0 ? ONE_BYTE_REF : TWO_BYTE_REF, previous);
		long[] refs = readReferences(in, address, (byte) (flag & 3), flag >> 3 & 3);
		handler.objectRecord(address, cache.get(flag >> 5 & 3), refs);
		return address;
	}
}
