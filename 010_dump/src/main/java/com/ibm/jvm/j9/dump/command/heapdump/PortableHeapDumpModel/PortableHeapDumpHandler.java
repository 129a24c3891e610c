package com.ibm.jvm.j9.dump.command.heapdump.PortableHeapDumpModel;

/** Told of each record read from a portable heap dump, in the order of the dump. */
public interface PortableHeapDumpHandler {

	void classRecord(long address, long superclassAddress, String name);

	/** refs is null for an object without references. */
	void objectRecord(long address, long classAddress, long[] refs);

	void objectArrayRecord(long address, long classAddress, long[] refs);

	/** type indexes PrimitiveArrayRecord.PRIMITIVE_TYPE_NAME. */
	void primitiveArrayRecord(long address, int type, int length);

	void exceptionDetected(Exception e);

	void endOfDump();
}
