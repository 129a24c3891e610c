/*
 * Big-endian versions of the char, int, long and short reads over the Cache that comes from
 * CachingDumpReader. Each method decodes straight from one cache line when the whole value lies
 * inside it. Otherwise it falls back to readBytes, which joins bytes across lines, and for the
 * numeric reads it hands those bytes to endType.
 */
package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.sov.image.WordLength;
import com.ibm.dtfj.sov.image.WordType;

import java.io.IOException;
import java.io.RandomAccessFile;

public class BigEndianCacheReader extends CachingDumpReader {

	public BigEndianCacheReader(RandomAccessFile file, WordType type, WordLength size, Mapper mapper) {
		super(file, type, size, mapper);
	}


	/**
	 * Reads len two-byte chars, high byte first; the bytes 0x00 0x41 give 'A'. For example, len 3
	 * needs 6 bytes, taken from a single line when offset + 6 is less than lineSize.
	 */
	char[] readChars(long address, int len) throws IOException {
		char retChars[] = new char[len];
		long byteLen = len * 2L;
		int offset=cache.getOffset(address);
		byte[] data;

		// The first test keeps the int cast of byteLen from wrapping for very large len.
		if ((byteLen < Integer.MAX_VALUE) &&
		    (offset + (int) byteLen) < lineSize) {
			data = cache.getLine(address);
			for (int i=0; i < byteLen; i+=2)
				retChars[i>>1]=(char)( (data[offset+i+1] & (char) 0xff) | ( ((char)data[offset+i] << 8) ) );
			return retChars;
		}
		int counter = 0;
		long tocopy;

		// Each pass takes bytes up to the end of the current line, then moves address and the char
		// index on to the next line.
		for (long bytesLeft = byteLen;bytesLeft > 0l;bytesLeft -= tocopy) {
			data = cache.getLine(address);
			offset = cache.getOffset(address);
			if ((offset+bytesLeft) > lineSize) {
				tocopy = lineSize-offset;
			} else {
				tocopy = bytesLeft;
			}

			for (int i=0; i < tocopy; i+=2)
				retChars[(i>>1)+counter]=(char)( (data[offset+i+1] & (char) 0xff) | ( ((char)data[offset+i] << 8) ) );

			address+=tocopy;
			counter+=(tocopy>>1);
		}
		return retChars;
	}

	public long readInt(long address) throws IOException {
		int offset=cache.getOffset(address);
		// The strict comparison sends a value that ends exactly at the line's end to the slow
		// path; with lineSize 1024, offset 1020 goes through readBytes.
		if ((offset) + 4 < lineSize) {
			byte data[] = cache.getLine(address);
			// Each byte is masked, so the result is unsigned: 0xFF 0xFF 0xFF 0xFF gives
			// 4294967295, not -1.
			return ((data[offset] & 0xffl) << 24) |
								((data[offset + 1] & 0xffl) << 16) |
								((data[offset + 2] & 0xffl) << 8) |
								((data[offset + 3]& 0xffl) << 0);
		} else {
			/* Not the most efficient way of doing it. */
			byte b[] = readBytes(address,4);
			return endType.toLong(b);
		}
	}

	public long readLong(long address) throws IOException {
		int offset=cache.getOffset(address);
		if ((offset) + 8 < lineSize) {
			byte data[] = cache.getLine(address);
			// The first byte is not masked; its sign ends up in bit 63, so the result is a full
			// signed 64-bit value.
			return ((long)data[offset] << 56) |
						(((data[offset + 1]) & 0xffl) << 48) |
						(((data[offset + 2]) & 0xffl) << 40) |
						(((data[offset + 3]) & 0xffl) << 32) |
						(((data[offset + 4]) & 0xffl) << 24) |
						(((data[offset + 5]) & 0xffl) << 16) |
						(((data[offset + 6]) & 0xffl) << 8) |
						(((data[offset + 7]) & 0xffl) << 0);
		} else {
			/* Not the most efficient way of doing it. */
			byte b[] = readBytes(address,8);
			return endType.toLong(b);
		}
	}

	/**
	 * Returns the two bytes as an unsigned 16-bit value: 0x12 0x34 gives 0x1234.
	 */
	public long Short (long address) throws IOException {
		int offset=cache.getOffset(address);
		if ((offset) + 2 < lineSize) {
			byte data[] = cache.getLine(address);
			return  ((data[offset] & 0xffl) << 8) |
					( data[offset + 1] & 0xffl);
		} else {
			/* Not the most efficient way of doing it. */
			byte b[] = readBytes(address,2);
			return endType.toLong(b);
		}
	}
}
