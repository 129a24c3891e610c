package com.ibm.jvm.j9.dump.command.heapdump.PortableHeapDumpModel;

/**
 * The last four classes written (or read) in object records; a short object record names its
 * class by its index here. Writer and reader add the same classes in the same order.
 */
public class PortableHeapDumpClassCache {

	private final long[] classes = new long[4];
	private int used;
	private int next;

	/** Index of the class in the cache, or -1. */
	public byte getHash(long classAddress) {
		for (int i = 0; i < used; i++) {
			if (classes[i] == classAddress) {
				return (byte) i;
			}
		}
		return -1;
	}

	public void add(long classAddress) {
		if (getHash(classAddress) == -1) {
			classes[next] = classAddress;
			next = (next + 1) % classes.length;
			used = Math.min(used + 1, classes.length);
		}
	}

	public long get(int hash) {
		return classes[hash];
	}
}
