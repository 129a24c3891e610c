package com.ibm.jvm.j9.dump.systemdump;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A system dump: the memory ranges of a process image and reads of its memory. getDumptype picks
 * the reader for the file's format.
 */
public abstract class Dump {

	protected String dumpName;
	protected MemoryRange[] ranges = new MemoryRange[0];

	/**
	 * Opens the named dump with the reader for its format, or returns null for a format no reader
	 * knows.
	 */
	public static Dump getDumptype(String dumpName) throws FileNotFoundException {
		RandomAccessFile file = new RandomAccessFile(dumpName, "r");
		try {
			if (ElfDump.isElfCore(file)) {
				return new ElfDump(dumpName, file);
			}
		} catch (IOException e) {
			// unreadable headers: not a dump of a known type
		}
		try {
			file.close();
		} catch (IOException e) {
		}
		return null;
	}

	public String getDumpName() {
		return dumpName;
	}

	public abstract int getVersion();

	public abstract long getStamp();

	public abstract boolean is32bit();

	public abstract boolean isLittleEndian();

	/** 3 for dumps whose memory ranges carry ASIDs. */
	public abstract int getSystemType();

	/** Reads len bytes from the file at offset into b, returning the count read. */
	protected abstract int readFile(long offset, byte[] b, int len) throws IOException;

	public MemoryRange[] getMemoryRanges() {
		return ranges;
	}

	/** Index of the memory range holding address, or -1 if none does. */
	public int findWhichMemoryRange(long address) {
		for (int i = 0; i < ranges.length; i++) {
			long offset = address - ranges[i].getVaddr();
			if (Long.compareUnsigned(offset, ranges[i].getSize()) < 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Up to len bytes at address, fewer where its memory range ends first; null where no range
	 * holds address or the file can't be read.
	 */
	public byte[] getMemoryBytes(long address, int len) {
		int index = findWhichMemoryRange(address);
		if (index == -1) {
			return null;
		}
		MemoryRange range = ranges[index];
		long offset = address - range.getVaddr();
		int count = (int) Math.min(len, range.getSize() - offset);
		byte[] b = new byte[count];
		try {
			int read = readFile(range.fileOffset + offset, b, count);
			if (read < count) {
				byte[] shorter = new byte[Math.max(read, 0)];
				System.arraycopy(b, 0, shorter, 0, shorter.length);
				b = shorter;
			}
		} catch (IOException e) {
			return null;
		}
		return b;
	}

	/** The pointer stored at address, in the dump's word size and byte order. */
	public long readPtr(long address) throws IOException {
		int size = is32bit() ? 4 : 8;
		byte[] b = getMemoryBytes(address, size);
		if (b == null || b.length < size) {
			throw new IOException("Address 0x" + Long.toHexString(address) + " is not in the dump");
		}
		ByteBuffer buffer = ByteBuffer.wrap(b).order(isLittleEndian() ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		return size == 4 ? buffer.getInt() & 0xFFFFFFFFL : buffer.getLong();
	}
}
