package com.ibm.jvm.j9.dump.systemdump;

/** A range of the dumped address space and where its bytes lie in the dump file. */
public class MemoryRange {

	private final int asid;
	private final long vaddr;
	private final long size;
	final long fileOffset;

	public MemoryRange(int asid, long vaddr, long size, long fileOffset) {
		this.asid = asid;
		this.vaddr = vaddr;
		this.size = size;
		this.fileOffset = fileOffset;
	}

	public int getAsid() {
		return asid;
	}

	public long getVaddr() {
		return vaddr;
	}

	public long getSize() {
		return size;
	}
}
