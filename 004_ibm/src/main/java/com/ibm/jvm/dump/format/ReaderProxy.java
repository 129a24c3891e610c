package com.ibm.jvm.dump.format;

import java.io.RandomAccessFile;

/**
 * This class that helps speed up the reading process.
 * Rather than allocating a byte array for each small read from the image,
 * this class pulls in a large buffer of data at a time.
 * We then read the data from the buffer rather than the image.
 */
public class ReaderProxy {
	RandomAccessFile memory ;
	byte [] buffer = new byte [1];
	int bufferPos;
	long memoryLocation;
	DvAddressSpace space;
	int bufferLength ;
	static int margin = 96;
	static int ListSize = 4;
	
	
	/**
	 * Constructor - creates a reader with an empty buffer
	 * @param space
	 */
	public ReaderProxy(DvAddressSpace space) {
		// bufferLength stays 0, so inRange fails for any non-negative address and the first
		// getProxy always reads a fresh buffer.
		this.space = space;
	}

	/**
	 * Constructor - private to force use of getProxy.
	 * This constructor gets a buffer load of data from memory
	 * 
	 */
	private ReaderProxy(DvAddressSpace space, DvAddress address) throws DvAddressException {
		this.space = space;
		// Reads 64*32 = 2048 bytes starting at address.
		buffer = space.readBytes(address, 64*32);
		memoryLocation = address.getAddressAsLong();
		bufferLength = buffer.length;
	}
	
	public static ReaderProxy getProxy(ReaderProxy proxy, DvAddress address) throws DvAddressException {
		// Reuses the current buffer only if address plus margin (96) bytes lies inside it; e.g. a
		// 2048-byte buffer at 0x1000 serves addresses up to 0x179F.
		if (proxy.inRange(address, margin)) {
			return proxy;
		} else {
			return new ReaderProxy(proxy.space, address);
		}
	}
	
	
	private boolean inRange(DvAddress address, int margin) {
		long laddress = address.getAddressAsLong();
		if (laddress >= memoryLocation) {
			if (laddress + margin - memoryLocation < bufferLength) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public byte readByte(DvAddress address) throws DvAddressException {
		return (byte) (0xff & readNumeric(address, 1));
	}

	public short readShort(DvAddress address) throws DvAddressException {
		return (short) (0xffff & readNumeric(address, 2));
	}

	public int readInt(DvAddress address) throws DvAddressException {
		return (int) (0xffffffffL & readNumeric(address, 4));
	}

	public long readLong(DvAddress address) throws DvAddressException {
		return readNumeric(address, 8);
	}

	
	public long readPointer(DvAddress address) throws DvAddressException  {
		return readNumeric(address, space.pointerSize());
	}

	/**
	 * Reads a number of the given length, from the buffer when it holds the address.
	 */
	public long readNumeric(DvAddress address, int length) throws DvAddressException {

		long retval;

		if (inRange(address, length)) {
			byte [] b = new byte[length];
			// Fits in an int because inRange bounds the offset by bufferLength.
			int bufferOffset = (int) (address.getAddressAsLong() - memoryLocation);
			System.arraycopy(buffer, bufferOffset, b, 0, length);
			// Byte order comes from the space's word type.
			retval = space.wordType().toLong(b);
		} else {
			// Reads outside the buffer go to the space directly and do not refill it.
			retval = space.readNumeric(address, length);
		}

		return retval;
	}

	public byte [] readBytes(DvAddress address, int length) throws DvAddressException {
		byte [] buff = new byte [length];
		if (inRange(address, length)) {
			int bufferOffset = (int) (address.getAddressAsLong() - memoryLocation);
			System.arraycopy(buffer,  bufferOffset, buff, 0, length);
		} else {
			buff = space.readBytes(address, length);
		}
		return buff;
	}
	
	public DvAddressSpace getSpace() {
		return space;
	}

}
