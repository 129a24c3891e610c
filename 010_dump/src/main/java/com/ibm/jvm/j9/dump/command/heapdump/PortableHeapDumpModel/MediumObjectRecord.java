package com.ibm.jvm.j9.dump.command.heapdump.PortableHeapDumpModel;

import com.ibm.jvm.j9.dump.systemdump.J9Object;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Flag bit 6, the reference count (bits 5-2, up to 8) and the references' size code (bits 1-0);
 * then the address difference (short), the class address (long) and the references.
 */
public class MediumObjectRecord extends PortableHeapDumpRecord {

	private final long difference;
	private final long classAddress;

	public MediumObjectRecord(J9Object current, J9Object previous) {
		difference = getAddressDifference(current, previous);
		classAddress = current.getClassForObject().getClassAddress();
		setReferences(current);
		tag = (byte) (0x40 | References.length << 2 | referenceSize);
	}

	protected void writeHeapDump(DataOutput out) throws IOException {
		out.writeByte(tag);
		writeReference(out, TWO_BYTE_REF, difference);
		out.writeLong(classAddress);
		writeReferences(out);
	}

	public static long readHeapDump(DataInput in, byte flag, PortableHeapDumpHandler handler,
			long previous, PortableHeapDumpClassCache cache) throws IOException {
		long address = readReference(in, TWO_BYTE_REF, previous);
		long classAddress = in.readLong();
		handler.objectRecord(address, classAddress, readReferences(in, address, (byte) (flag & 3), flag >> 2 & 15));
		return address;
	}
}
