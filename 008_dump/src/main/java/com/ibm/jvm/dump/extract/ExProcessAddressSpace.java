/*
 * Writes the process address-space segment: a standard header, the number of address spaces, each
 * one's record in list order, eight pad tags (32 bytes) and an all-ones long, and then passes the
 * segment's start offset to printLength. The constructor starts the list with a single address
 * space for the given process, so a new object writes a count of 1.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.dtfj.sov.sdffReader.SdffConstants;
import com.ibm.dtfj.sov.sdffReader.SdffStd;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.Sdff;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

class ExProcessAddressSpace
{
    Vector addressSpace;
	
	ExProcessAddressSpace(ExProcess proc)
	{
		addressSpace = new Vector();
		ExAddressSpace exa = new ExAddressSpace(proc);
		addressSpace.add(exa);
	}
	
	void printSdff(Sdff sdff,  MemoryMap mmap) throws IOException
	{
	    DvUtils.trace("Printing ProcessAddressSpace",0,false);
		long       theEnd=sdff.getFilePointer();
		SdffStd hdr = new SdffStd(SdffConstants.SEGMENT_Sdffprth, SdffConstants.VERSION1_0_0);

		hdr.printSdff(sdff);
		sdff.writeLong(addressSpace.size());

		Enumeration enumeration = addressSpace.elements();
		
		while (enumeration.hasMoreElements())
		{
			ExAddressSpace exa = (ExAddressSpace)enumeration.nextElement();
			exa.printSdff(sdff, mmap);
		}

	    for (int i=0; i<8;i++)
	    {
     		sdff.writeBytes("PAD ");
    	}
    	
    	sdff.writeLong(0xffffffffffffffffL);
    	sdff.printLength(theEnd);
	}
}
