package com.ibm.jvm.j9.dump.command.heapdump.PortableHeapDumpModel;

import com.ibm.jvm.j9.dump.systemdump.J9Object;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Flag bit 5, the element type (bits 4-2) and one size code (bits 1-0, up to two bytes) for the
 * address difference and the element count that follow.
 */
public class PrimitiveArrayRecord extends PortableHeapDumpRecord {

	public static final String[] PRIMITIVE_TYPE_NAME =
		{ "boolean", "char", "float", "double", "byte", "short", "int", "long" };

	protected final long difference;
	protected final int type;
	protected final int arraySize;
	protected final byte sizeCode;

	public PrimitiveArrayRecord(J9Object current, J9Object previous) {
		difference = getAddressDifference(current, previous);
		type = current.getPrimitiveArrayType();
		arraySize = current.getArraySize();
		sizeCode = (byte) Math.max(sizeofReference(difference), sizeofReference(arraySize));
		tag = (byte) (0x20 | type << 2 | sizeCode);
	}

	protected void writeHeapDump(DataOutput out) throws IOException {
		out.writeByte(tag);
		writeBody(out);
	}

	protected void writeBody(DataOutput out) throws IOException {
		writeReference(out, sizeCode, difference);
		writeReference(out, sizeCode, arraySize);
	}

	public static long readHeapDump(DataInput in, byte flag, PortableHeapDumpHandler handler, long previous)
			throws IOException {
		return readBody(in, flag, handler, previous);
	}

	/** typeAndSize holds the type in bits 4-2 and the size code in bits 1-0. */
	protected static long readBody(DataInput in, int typeAndSize, PortableHeapDumpHandler handler, long previous)
			throws IOException {
		byte code = (byte) (typeAndSize & 3);
		long address = readReference(in, code, previous);
		long length = readReference(in, code, 0) >> ADDRESS_SHIFT_SIZE;
		handler.primitiveArrayRecord(address, typeAndSize >> 2 & 7, (int) length);
		return address;
	}
}
