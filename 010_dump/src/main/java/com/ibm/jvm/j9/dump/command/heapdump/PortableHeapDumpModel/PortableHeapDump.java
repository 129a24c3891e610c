package com.ibm.jvm.j9.dump.command.heapdump.PortableHeapDumpModel;

import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.J9Object;
import com.ibm.jvm.j9.dump.systemdump.J9ObjectIterator;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * A portable heap dump of the dump's heap: a header (the UTF string HEADER, the word size, a
 * little-endian flag), the class and object records, and the end flag 3.
 */
public class PortableHeapDump {

	public static boolean DEBUG = false;
	public static PrintStream DEBUG_STREAM = System.out;
	public static final String HEADER = "portable heap dump";

	private final Dump dump;
	private final boolean is32;
	private final boolean isLittleEndian;

	public PortableHeapDump(Dump dump, boolean is32, boolean isLittleEndian) {
		this.dump = dump;
		this.is32 = is32;
		this.isLittleEndian = isLittleEndian;
	}

	/** Writes the heap of the console's dump; returns the number of records. */
	public int writeHeapDump(DataOutputStream out) throws IOException {
		out.writeUTF(HEADER);
		out.writeByte(is32 ? PortableHeapDumpRecord.WORD_SIZE_32BIT : PortableHeapDumpRecord.WORD_SIZE_64BIT);
		out.writeBoolean(isLittleEndian);
		PortableHeapDumpClassCache cache = new PortableHeapDumpClassCache();
		J9ObjectIterator iterator = J9ObjectIterator.getObjectIterator(null);
		J9Object previousClass = null;
		J9Object previous = null;
		int count = 0;
		while (iterator.hasNext()) {
			J9Object object = (J9Object) iterator.next();
			count++;
			if (object.isInstanceOfClass()) {
				PortableHeapDumpRecord.writeClassRecord(out, object, previousClass);
				previousClass = object;
				continue;
			}
			if (object.isArray()) {
				PortableHeapDumpRecord.writeArrayRecord(out, object, previous);
			} else {
				long classAddress = object.getClassForObject().getClassAddress();
				byte hash = cache.getHash(classAddress);
				PortableHeapDumpRecord.writeObjectRecord(out, object, previous, hash);
				cache.add(classAddress);
			}
			previous = object;
		}
		out.writeByte(3);
		out.flush();
		return count;
	}

	/** Reads a portable heap dump, telling handler of each record. */
	public static void readHeapDump(DataInput in, PortableHeapDumpHandler handler) throws IOException {
		if (!HEADER.equals(in.readUTF())) {
			throw new IOException("Not a portable heap dump");
		}
		in.readByte();
		in.readBoolean();
		PortableHeapDumpRecord.readObjectRecords(in, handler);
	}
}
