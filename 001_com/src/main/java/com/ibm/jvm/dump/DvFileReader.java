/*
 * Reads values from a dump file, turning raw byte runs into longs through endType and sizing
 * address reads by wordLength. Most reads move the shared file pointer. setAddress seeks to the
 * offset the Mapper gives for an address, so setMapper must come before setAddress or
 * readStringPtr. readStringPtr reads a pointer, jumps to its target, reads a zero-ended string and
 * then seeks back.
 */
package com.ibm.jvm.dump;

import java.io.IOException;
import java.io.RandomAccessFile;

class DvFileReader extends DvReader {

    Mapper mapper;
    RandomAccessFile core;

    DvFileReader( RandomAccessFile core, WordType endType, WordLength wordLength ) {
        this.core = core;
        this.endType = endType;
        this.wordLength = wordLength;
    }

    void setMapper( Mapper mapper ) {
        this.mapper = mapper;
    }

    void read( byte[] to ) throws IOException {
        core.readFully(to);
    }

    void read( byte[] to, int start, int length ) throws IOException {
        core.read(to,start,length);
    }

    /**
     * Reads exactly len bytes, throwing at end of file, and lets endType build the value from
     * them; readByte, readHalf, readWord, readLong and both address reads are built on it.
     */
    long readBytes( int len ) throws IOException {
        byte[] temp = new byte[len];
        core.readFully( temp );
        return endType.toLong( temp );
    }

    String readStringPtr() throws IOException {
		long stringPtr = readAddress();
		long saved =core.getFilePointer(); 
		DvUtils.trace("Ptr = " + Long.toHexString(stringPtr) + " filepos = " + Long.toHexString(saved),2,false);
		setAddress(stringPtr); 
		// Strings are capped at 512 bytes; if no zero byte appears in that span, all 512 bytes are
		// returned.
		byte[] temp = new byte[512];
		int i;
		for( i=0; i<temp.length; i++ ) {
			temp[i] = core.readByte();
			if( 0 == temp[i] ) break;
		}
		DvUtils.trace("String = " + new String(temp,0,i),2,false);
		// Returns to the byte after the pointer, so the caller's next read continues in sequence.
		setPos(saved);
                return new String(temp,0,i);
	}

    String readString() throws IOException {
	byte[] temp = new byte[512];
	int i;
	for( i=0; i<temp.length; i++ ) {
	    temp[i] = core.readByte();
	    if( 0 == temp[i] ) break;
	}
	return new String(temp,0,i);
    }

    // Read an explicit number of characters, one char per byte, so an index in it is a byte offset
    String readString(int len) throws IOException {
		byte[] temp = new byte[len];
		core.read(temp);
                return new String(temp, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    int readBuffer(byte[] temp) throws IOException {
	return core.read(temp);
    }

    long readByte() throws IOException {
	return readBytes(1);
    }

    long readHalf() throws IOException {
	return readBytes(2);
    }

    long readWord() throws IOException {
	return readBytes(4);
    }

    long readLong() throws IOException {
	return readBytes(8);
    }

    long getPos() throws IOException {
	return core.getFilePointer();
    }

    void setPos( long pos ) throws IOException {
	core.seek(pos);
    }

    void setAddress( long address ) throws IOException {
	setPos(mapper.getOffset( address ));
    }

    long readAddressOffset() throws IOException {
	long offset = readBytes(wordLength.size);
	// With 4-byte words the value is sign-extended through the int cast, so bytes giving
	// 0xFFFFFFF0 yield -16 rather than 4294967280.
	if ( wordLength.size == 4) {
	    int i = (int)offset;
	    DvUtils.trace("Offset is l:" + offset + " i:" + i,2,false);
	    offset = (long)i;
	    DvUtils.trace("Offset is l:" + offset,2,false);
	}
	return offset;
    }

    long readAddress() throws IOException {
	return readBytes(wordLength.size);
    }

    // Interpret a long from a certain number of bytes without affecting file pointer.
    long getAddr(byte[] temp, int offset) {
	// Decodes one word from the given buffer at offset, without reading from the file or moving
	// its pointer.
	byte[] value = new byte[wordLength.size];
	for ( int i = 0; i < wordLength.size; ++i ) {
	    value[i] = temp[offset+i];
	}
	return endType.toLong(value);
    }
}
