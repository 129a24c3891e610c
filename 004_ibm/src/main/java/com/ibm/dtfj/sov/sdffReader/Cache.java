/*
 * Direct-mapped cache of dump file bytes, looked up by memory address. An address splits into a
 * byte offset (the low lineSizeBits bits), a line index (the next linesBits bits) and a tag (the
 * rest). On a miss, the Mapper's MemRange gives the file offset and the line is loaded from the
 * file. Bytes in a line that lie outside that range are filled with 0xFE.
 */
package com.ibm.dtfj.sov.sdffReader;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

class Cache {
	private long tagMask;
	private long lineMask;
	private long offsetMask;
	private long baseMask;
	private int lineSizeBits;
	private int lineSize;
	private RandomAccessFile file;
	private long[] tags;
	private boolean[] valid;
	private MemRange[] ranges;
	private byte[][] data;
	private Mapper mapper;
	
	Cache(RandomAccessFile file, int linesBits, int lineSizeBits, Mapper mapper) {

		this.lineSizeBits = lineSizeBits;
		this.mapper=mapper;
		lineSize = 1 << lineSizeBits;
		int lines = 1 << linesBits;
		tagMask = ~((1l << (lineSizeBits + linesBits)) - 1);
		
		lineMask = (((1l << linesBits) - 1) << lineSizeBits);
		offsetMask = ((1l << lineSizeBits) - 1);
		baseMask = ~offsetMask;
		
		this.file = file;
		tags = new long[lines];
		valid = new boolean[lines];
		ranges = new MemRange[lines];
		data = new byte[lines][lineSize];
		for (int i=0; i < lines; i++)
			for (int j=0; j<lineSize;j++)
			data[i][j]=(byte)0xfe;
	}
	
	private long hits = 0;
	private long misses = 0;

	public byte[] getLine(long address) throws IOException {
		int line = (int) ((address&lineMask) >>> lineSizeBits);
		long tag = address&tagMask;
		// A hit also needs the address to lie inside the range the line was loaded from, so an
		// address in a different MemRange makes the line reload.
		if (valid[line] && tags[line] == tag
				&& address >= ranges[line].start_address && address <= ranges[line].end_address) {
			hits++;
			return data[line];
		} else {
			misses++;
			MemRange memRange = mapper.getMemRange(address);
			if (memRange == null) {
				throw new IOException("Unable to map address 0x"+Long.toHexString(address));
			}
			long cacheLineStart = address & baseMask;
			long start;
			// If the range starts partway into the line, the leading bytes are skipped; for a line
			// at 0x1000 and a range starting at 0x1100, start is 0x100.
			if (cacheLineStart < memRange.start_address)
				start = memRange.start_address - cacheLineStart;
			else
				start = 0;
				
			long cacheLineSize;
			// If the range ends inside this line, only the bytes up to its inclusive end are read.
			if ((cacheLineStart+lineSize) > memRange.end_address) {
				cacheLineSize = 1 + (memRange.end_address - cacheLineStart) - start;
			} else {
				cacheLineSize = lineSize - start;
			}
			
			long fileOffset = memRange.addrToOffset(cacheLineStart+start);
			file.seek(fileOffset);
			if ((start !=0) || (cacheLineSize < lineSize)) {
				// Bytes that the read will not fill are set to 0xFE, so no data is left over from
				// an earlier line.
				Arrays.fill(data[line], (byte) 0xFE);
			}
			try {
				file.read(data[line], (int)start, (int)cacheLineSize);
				tags[line] = tag;
				ranges[line] = memRange;
				valid[line] = true;
			} catch (IOException e) {
				// A failed read marks the line invalid, so its partly overwritten data is never
				// returned as a hit.
				valid[line] = false;
				throw e;
			}
		}
		return data[line];
	}
	
	public int getCacheHits() {
		// Returns the hit rate as a whole percentage from 0 to 100, or 0 before any lookup.
		if (hits + misses == 0) {
			return 0;
		}
		return (int)(hits*100/(hits+misses));
	}

	public int getOffset (long address) {
		return (int)(address&offsetMask);
	}


}
