/*
 * Turns a class object of the heap into a class record and back: the constructor gathers the
 * object's address, its class's superclass address and the name, writeHeapDump writes them after
 * tag, and readHeapDump hands them to the handler.
 */
package com.ibm.jvm.j9.dump.command.heapdump.PortableHeapDumpModel;

import com.ibm.jvm.j9.dump.systemdump.J9Class;
import com.ibm.jvm.j9.dump.systemdump.J9Object;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Flag 6, the class address, its superclass address (longs) and its name (UTF). */
public class ClassRecord extends PortableHeapDumpRecord {

	private final long address;
	private final long superclassAddress;
	private final String name;

	public ClassRecord(J9Object current, J9Object previous) {
		J9Class clazz = current.getClassForObject();
		tag = 6;
		address = current.getObjectAddress();
		superclassAddress = clazz.getSuperclassAddress();
		name = clazz.getName();
	}

	protected void writeHeapDump(DataOutput out) throws IOException {
		out.writeByte(tag);
		out.writeLong(address);
		out.writeLong(superclassAddress);
		out.writeUTF(name);
	}

	public static void readHeapDump(DataInput in, byte flag, PortableHeapDumpHandler handler) throws IOException {
		// Arguments are evaluated left to right, so the reads follow the write order: address,
		// superclass, name.
		handler.classRecord(in.readLong(), in.readLong(), in.readUTF());
	}
}
