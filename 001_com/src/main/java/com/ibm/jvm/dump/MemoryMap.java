package com.ibm.jvm.dump;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

class MemoryMap
{
Vector segments = new Vector(50);

MemoryMap()
{
	super();
}

MemoryMap(DvFileReader reader, SDFFDump header)
	throws IOException
{
}
/**
 * Writes the memory map section with one entry per segment.
 */
void printSdff(Sdff sdff) throws IOException
{
	long p = sdff.getFilePointer();  // pointer to mmap field length
  	new SdffStd(SdffConstants.SEGMENT_Sdffmmap, SdffConstants.VERSION1_0_0).printSdff(sdff);

	for (Enumeration e = segments.elements() ; e.hasMoreElements() ;) {
		Segment segment = (Segment) e.nextElement();
		segment.printSdff(sdff);
	}	
	sdff.writeLong(0xFFFFFFFFFFFFFFFFL);  // End marker
	sdff.printLength(p);

}
void printMemory(Sdff sdff, DvFileReader reader) throws IOException
{
  long bytesToCopy;
  byte[] readBuffer;

	// entry's length
	long p = sdff.getFilePointer();
  	new SdffStd(SdffConstants.SEGMENT_Sdffmem, SdffConstants.VERSION1_0_0).printSdff(sdff);
  	sdff.fixupMap();

	// dump the whole core file as one block
	reader.setPos(0);
   	int bufferSize = 32768;
	bytesToCopy = reader.core.length();
	readBuffer = new byte[bufferSize];
	while (bytesToCopy > 0) {
	    if (bytesToCopy < bufferSize) {
			readBuffer = new byte[(int)(bytesToCopy)];
	    }
		bytesToCopy = bytesToCopy - readBuffer.length;
    	reader.read(readBuffer);
		sdff.write(readBuffer);
	}
	sdff.writeLong(0xFFFFFFFFFFFFFFFFL);  // End marker
  	sdff.printLength(p);

}
/**
 * Writes the loaded section for the segments of type 1.
 */
void printLoaded(Sdff sdff)
	throws IOException
{
	DvUtils.trace("Printing Loaded", 0, false);

	// align file so that pointer is aligned in memory
	sdff.align(4);

	// remember where we are
	long p = sdff.getFilePointer();

	// write type and length
  	sdff.writeLong(0);
  	sdff.writeBytes("LOADED  "); 
	for (Enumeration e = segments.elements() ; e.hasMoreElements() ;) {
		Segment segment = (Segment) e.nextElement();
		if (segment.moduleType == 1)
			segment.printSdffLoaded(sdff);
	}	

	sdff.writeLong(0xFFFFFFFFFFFFFFFFL);  // End marker
  	sdff.printLength(p);

}
}
