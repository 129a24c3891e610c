/*
 * Base class for reading dump memory through a Cache, whose size comes from the system properties
 * com.ibm.dtfj.sov.cache.linesizebits (default 10) and com.ibm.dtfj.sov.cache.linesbits (default
 * 15). It supplies the byte, string, pointer and char-array reads, and subclasses supply the reads
 * that depend on byte order. readPointer and readCharArray use wordLength to choose between 4-byte
 * and 8-byte words.
 */
package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.sov.image.WordLength;
import com.ibm.dtfj.sov.image.WordType;

import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class CachingDumpReader {
	WordLength wordLength;
	WordType endType;
	Cache cache;
	
	/**
	 * Field initializers run before the constructor body, so the Cache is built with these values
	 * and lineSize matches the Cache's line size.
	 */
	int lineSizeBits = Integer.getInteger("com.ibm.dtfj.sov.cache.linesizebits",10);
	int linesBits = Integer.getInteger("com.ibm.dtfj.sov.cache.linesbits",15);
	int lineSize = 1 << lineSizeBits;

	public CachingDumpReader(RandomAccessFile file, WordType type, WordLength size, Mapper mapper) {
		endType = type;
		wordLength = size;
		cache = new Cache(file, linesBits, lineSizeBits, mapper);
	}

	public byte[] readBytes(long address, long len) throws IOException {
		byte retBytes[] = new byte[(int) len];

		int offset=cache.getOffset(address);

		// When the bytes fit strictly inside the current line, they are copied in one step.
		if ((offset+(int)len) < lineSize) {
			byte data[] = cache.getLine(address);
			System.arraycopy(data, offset, retBytes, 0  , (int)len);
			return retBytes;
		}
		int counter = 0;
		int tocopy;
 		// With lineSize 1024, offset 1000 and len 50, the first pass copies 24 bytes and the
 		// second pass copies 26 bytes from the next line.
 		for (int bytesLeft = (int) len;bytesLeft > 0; bytesLeft -= tocopy) {
			byte data[] = cache.getLine(address);
			offset = cache.getOffset(address);
			if ((offset+bytesLeft) >= lineSize) {
				tocopy = lineSize-offset;
			} else {
				tocopy = bytesLeft;
			}
			
			System.arraycopy(data, offset, retBytes, counter, tocopy);
	
			address+=tocopy;
			counter+=tocopy;
		}
		return retBytes;
	}

	public long readByte(long address) throws IOException {
		byte data[] = cache.getLine(address);
		// The byte keeps its sign when widened, so 0xFF comes back as -1.
		return data[cache.getOffset(address)];
	}

	abstract char[] readChars(long address, int len) throws IOException;

	public abstract long readInt(long address) throws IOException;

	public abstract long readLong(long address) throws IOException;

	public abstract long Short(long address) throws IOException;

	public long readPointer(long address) throws IOException {
		if (wordLength.size == 4) {
			return readInt(address);
		}
		return readLong(address);
	}

	/**
	 * Reads one byte at a time until a NUL, then reads the string again without the NUL and
	 * decodes it with the platform default charset.
	 */
	public String readString(long address) throws IOException {
		byte character;
		int size = 0;
		do {
			byte line[] = cache.getLine(address+size);
			character = line[cache.getOffset(address+size)];
			size++;
		} while (character != 0);
		byte b[] = readBytes(address, size-1);

		return new String(b);
	}
	
	/**
	 * The length word comes first; the chars begin 8 bytes after it for 4-byte words and 16 bytes
	 * after it for 8-byte words.
	 */
	public char[] readCharArray(long address) throws IOException {
		int arraySize;
		if (wordLength.size == 4) {
			arraySize = (int) readInt(address);
			address+=8;
		} else {
			arraySize = (int) readLong(address);
			address+=16;
		}
		return readChars(address, arraySize);
	}
}
