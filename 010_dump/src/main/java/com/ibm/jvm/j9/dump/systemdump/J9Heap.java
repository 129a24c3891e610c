package com.ibm.jvm.j9.dump.systemdump;

/** A heap segment of the dumped JVM: objects lie one after another from start to end. */
public class J9Heap {

	private static J9Heap[] theHeaps = new J9Heap[0];

	private final long start;
	private final long end;
	private final int inCount;

	/** inCount is the number of objects in the segment, 0 if not known. */
	public J9Heap(long start, long end, int inCount) {
		this.start = start;
		this.end = end;
		this.inCount = inCount;
	}

	public static J9Heap[] getTheHeaps() {
		return theHeaps;
	}

	/** Hands on the heaps that the loader found in the dump. */
	public static void setTheHeaps(J9Heap[] heaps) {
		theHeaps = heaps;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public int getInCount() {
		return inCount;
	}
}
