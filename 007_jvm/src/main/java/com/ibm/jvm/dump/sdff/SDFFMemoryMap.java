package com.ibm.jvm.dump.sdff;

import com.ibm.dtfj.sov.sdffReader.SdffConstants;
import com.ibm.dtfj.sov.sdffReader.SdffStd;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class SDFFMemoryMap
{
public Vector segments = new Vector(50);

/**
 * Writes the memory map section with one entry per segment.
 */
public void printSdff(Sdff sdff) throws IOException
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
public void printMemory(Sdff sdff, DvFileReader reader) throws IOException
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
}
