package com.ibm.jvm.j9.dump.command.heapdump.PortableHeapDumpModel;

import com.ibm.jvm.j9.dump.systemdump.J9Object;

import java.io.DataInput;
import java.io.IOException;

/** Flag 5, then as a long object record, with the array's elements as its references. */
public class ObjectArrayRecord extends LongObjectRecord {

	public ObjectArrayRecord(J9Object current, J9Object previous) {
		super(current, previous);
		tag = 5;
	}

	/** cache is null: array records leave the class cache alone. */
	public static long readHeapDump(DataInput in, byte flag, PortableHeapDumpHandler handler,
			long previous, PortableHeapDumpClassCache cache) throws IOException {
		return LongObjectRecord.readHeapDump(in, flag, handler, previous, null);
	}
}
