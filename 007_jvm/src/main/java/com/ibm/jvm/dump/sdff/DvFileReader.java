/*
 * Reads a dump file through a RandomAccessFile, decoding each integer with the byte order of
 * endType and, for addresses, the width in wordLength. Dump addresses become file offsets through
 * the Mapper, so setMapper must come before setAddress or readStringPtr. Every read moves the one
 * shared file pointer forward, except that readStringPtr puts it back and getAddr reads from a
 * caller's buffer.
 */
package com.ibm.jvm.dump.sdff;

import com.ibm.jvm.dump.format.DvUtils;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DvFileReader extends DvReader {

    public Mapper mapper;
    public RandomAccessFile core;
    /** Width in bytes of a uid_t, as readUid reads it. */
    public int uidSize = 2;

    public DvFileReader( RandomAccessFile core, WordType endType, WordLength wordLength ) {
        this.core = core;
        this.endType = endType;
        this.wordLength = wordLength;
    }

    public DvFileReader( RandomAccessFile core, WordType endType, WordLength wordLength, int alignment ) {
        this(core, endType, wordLength);
        this.uidSize = alignment;
    }

    public long readUid() throws IOException {
        return readBytes(uidSize);
    }

    public void setMapper( Mapper mapper ) {
        this.mapper = mapper;
    }

    public void read( byte[] to ) throws IOException {
        core.readFully(to);
    }

    public void read( byte[] to, int start, int length ) throws IOException {
        core.read(to,start,length);
    }

    /**
     * readFully throws EOFException when the file ends first; the bytes then go through endType,
     * so big endian 01 02 gives 0x0102.
     */
    public long readBytes( int len ) throws IOException {
        byte[] temp = new byte[len];
        core.readFully( temp );
        return endType.toLong( temp );
    }

    /**
     * Reads an address, jumps there through the mapper, takes a zero-ended string of at most 512
     * bytes, then seeks back to just after the pointer.
     */
    public String readStringPtr() throws IOException {
		long stringPtr = readAddress();
		long saved =core.getFilePointer(); 
		DvUtils.trace("Ptr = " + Long.toHexString(stringPtr) + " filepos = " + Long.toHexString(saved),2,false);
		setAddress(stringPtr); 
		byte[] temp = new byte[512];
		int i;
		for( i=0; i<temp.length; i++ ) {
			temp[i] = core.readByte();
			if( 0 == temp[i] ) break;
		}
		DvUtils.trace("String = " + new String(temp,0,i),2,false);
		setPos(saved);
                return new String(temp,0,i);
	}

    /**
     * Stops at the first zero byte, which is consumed but not kept, or after 512 bytes.
     */
    public String readString() throws IOException {
	byte[] temp = new byte[512];
	int i;
	for( i=0; i<temp.length; i++ ) {
	    temp[i] = core.readByte();
	    if( 0 == temp[i] ) break;
	}
	return new String(temp,0,i);
    }

    // Read an explicit number of characters
    public String readString(int len) throws IOException {
		byte[] temp = new byte[len];
		core.read(temp);
                return new String(temp);
    }

    public int readBuffer(byte[] temp) throws IOException {
	return core.read(temp);
    }

    public long readByte() throws IOException {
	return readBytes(1);
    }

    public long readHalf() throws IOException {
	return readBytes(2);
    }

    public long readWord() throws IOException {
	return readBytes(4);
    }

    public long readLong() throws IOException {
	return readBytes(8);
    }

    public long getPos() throws IOException {
	return core.getFilePointer();
    }

    public void setPos( long pos ) throws IOException {
	core.seek(pos);
    }

    public void setAddress( long address ) throws IOException {
	setPos(mapper.getOffset( address ));
    }

    public long readAddressOffset() throws IOException {
	long offset = readBytes(wordLength.size);
	// A 4-byte word is sign-extended through int, so 0xFFFFFFF0 becomes -16 rather than
	// 4294967280.
	if ( wordLength.size == 4) {
	    int i = (int)offset;
	    DvUtils.trace("Offset is l:" + offset + " i:" + i,2,false);
	    offset = (long)i;
	    DvUtils.trace("Offset is l:" + offset,2,false);
	}
	return offset;
    }

    public long readAddress() throws IOException {
	return readBytes(wordLength.size);
    }

    // Interpret a long from a certain number of bytes without affecting file pointer.
    public long getAddr(byte[] temp, int offset) {
	// Copies wordLength.size bytes starting at offset, so temp must hold at least offset plus that
	// many bytes.
	byte[] value = new byte[wordLength.size];
	for ( int i = 0; i < wordLength.size; ++i ) {
	    value[i] = temp[offset+i];
	}
	return endType.toLong(value);
    }
}
