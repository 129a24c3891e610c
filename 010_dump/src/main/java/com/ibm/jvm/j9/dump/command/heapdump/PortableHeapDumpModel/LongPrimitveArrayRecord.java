package com.ibm.jvm.j9.dump.command.heapdump.PortableHeapDumpModel;

import com.ibm.jvm.j9.dump.systemdump.J9Object;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Flag 7, a byte of the element type (bits 4-2) and a size code (bits 1-0, up to eight bytes),
 * then the address difference and the element count.
 */
public class LongPrimitveArrayRecord extends PrimitiveArrayRecord {

	public LongPrimitveArrayRecord(J9Object current, J9Object previous) {
		super(current, previous);
		tag = 7;
	}

	protected void writeHeapDump(DataOutput out) throws IOException {
		out.writeByte(tag);
		out.writeByte(type << 2 | sizeCode);
		writeBody(out);
	}

	public static long readHeapDump(DataInput in, byte flag, PortableHeapDumpHandler handler, long previous)
			throws IOException {
		return readBody(in, in.readByte(), handler, previous);
	}
}
