/*
 * Reads an ELF core file as a Dump. isElfCore checks the magic and e_type, then the constructor
 * parses the ELF header and program headers and keeps one memory range per PT_LOAD segment.
 * Dump.getMemoryBytes maps addresses through those ranges to file offsets and calls readFile.
 */
package com.ibm.jvm.j9.dump.systemdump;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * An ELF core file: word size and byte order from EI_CLASS and EI_DATA, memory from the PT_LOAD
 * segments (their bytes held in the file).
 */
public class ElfDump extends Dump {

	private static final int ET_CORE = 4;
	private static final int PT_LOAD = 1;

	private final RandomAccessFile file;
	private final boolean is64;
	private final boolean littleEndian;
	private final int version;

	static boolean isElfCore(RandomAccessFile file) throws IOException {
		if (file.length() < 18) {
			return false;
		}
		ByteBuffer header = read(file, 0, 18, ByteOrder.BIG_ENDIAN);
		// The first four bytes must be the ELF magic number, read big-endian.
		if (header.getInt(0) != 0x7F454C46) {
			return false;
		}
		// e_type is read in the file's own byte order, taken from EI_DATA at byte 5, where 1 means
		// little-endian.
		header.order(header.get(5) == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		return header.getShort(16) == ET_CORE;
	}

	ElfDump(String dumpName, RandomAccessFile file) throws IOException {
		this.dumpName = dumpName;
		this.file = file;
		ByteBuffer ident = read(file, 0, 16, ByteOrder.BIG_ENDIAN);
		is64 = ident.get(4) == 2;
		littleEndian = ident.get(5) == 1;
		ByteOrder order = littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
		ByteBuffer header = read(file, 0, is64 ? 64 : 52, order);
		version = header.getInt(20);
		// e_phoff sits at 32 in a 64-bit header and at 28 in a 32-bit one; 32-bit fields are
		// masked so they read as unsigned.
		long phoff = is64 ? header.getLong(32) : header.getInt(28) & 0xFFFFFFFFL;
		int phentsize = header.getShort(is64 ? 54 : 42) & 0xFFFF;
		int phnum = header.getShort(is64 ? 56 : 44) & 0xFFFF;
		ArrayList list = new ArrayList();
		for (int i = 0; i < phnum; i++) {
			ByteBuffer ph = read(file, phoff + (long) i * phentsize, phentsize, order);
			if (ph.getInt(0) != PT_LOAD) {
				continue;
			}
			if (is64) {
				// Passes p_vaddr, p_filesz and p_offset; using the file size means only bytes
				// present in the file can be read.
				list.add(new MemoryRange(0, ph.getLong(16), ph.getLong(32), ph.getLong(8)));
			} else {
				list.add(new MemoryRange(0, ph.getInt(8) & 0xFFFFFFFFL, ph.getInt(16) & 0xFFFFFFFFL,
						ph.getInt(4) & 0xFFFFFFFFL));
			}
		}
		ranges = (MemoryRange[]) list.toArray(new MemoryRange[list.size()]);
	}

	private static ByteBuffer read(RandomAccessFile file, long offset, int len, ByteOrder order) throws IOException {
		byte[] b = new byte[len];
		file.seek(offset);
		file.readFully(b);
		return ByteBuffer.wrap(b).order(order);
	}

	/**
	 * Synchronized because seek and read share one file position; the loop retries short reads and
	 * stops at end of file, so a count below len means the file ended.
	 */
	protected synchronized int readFile(long offset, byte[] b, int len) throws IOException {
		file.seek(offset);
		int total = 0;
		while (total < len) {
			int n = file.read(b, total, len - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		return total;
	}

	/** e_version of the ELF header. */
	public int getVersion() {
		return version;
	}

	/** When the core file was written (its modification time). */
	public long getStamp() {
		return new File(dumpName).lastModified();
	}

	public boolean is32bit() {
		return !is64;
	}

	public boolean isLittleEndian() {
		return littleEndian;
	}

	/** An ELF core: its ranges carry no ASIDs. */
	public int getSystemType() {
		return 1;
	}
}
