package com.ibm.jvm.dump;

import java.io.IOException;
import java.io.RandomAccessFile;

abstract class Layout
{

/**
 * Picks the layout matching the dump's format, or null if it is not recognised.
 */
static Layout getLayout(RandomAccessFile dump) throws IOException
{
	byte[] tmpBuffer = new byte[4];
	dump.read(tmpBuffer, 0, 4);
	String checkForHex = new String(tmpBuffer);                                    
	Layout layout = null;
	if ( checkForHex.equals("\177ELF") )
	{
		DvUtils.trace("ELF format", 0, false);
		layout = new Elf();
	}
	return layout;
}
/**
 * getFileReader method comment.
 */
abstract DvFileReader getFileReader(RandomAccessFile dump) throws IOException;
/**
 * readHeader method comment.
 */
abstract SDFFDump readHeader(DvReader reader) throws IOException;
/**
 * readSegments method comment.
 */
abstract MemoryMap readSegments(DvFileReader reader, SDFFDump header) throws IOException;
}
