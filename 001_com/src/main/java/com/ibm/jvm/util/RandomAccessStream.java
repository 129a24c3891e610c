/*
 * Declares seeking and reading of ints, signed bytes and unsigned bytes, each read available
 * either at the current position or at a given long offset.
 */
package com.ibm.jvm.util;

import java.io.IOException;

public interface RandomAccessStream {

	void seek(long lng) throws IOException;

	int readInt(long lng) throws IOException;

	int readInt() throws IOException;

	byte readByte(long lng) throws IOException;

	byte readByte() throws IOException;

	int readUnsignedByte(long lng) throws IOException;

	int readUnsignedByte() throws IOException;
	
}
