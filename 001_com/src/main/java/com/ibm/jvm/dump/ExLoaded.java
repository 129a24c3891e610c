/*
 * Walks a table of loaded modules in the dump and writes it back out as a LOADED block. The
 * constructor reads address, size and name-pointer triples until it meets an address of 0, turning
 * each into a Segment, and printSdff emits them in that same order.
 */
package com.ibm.jvm.dump;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

class ExLoaded
{
	Vector segment;

	ExLoaded (DvFileReader reader, long loadedp) throws IOException
	{
		long   addr, nm;
		long   pos, size;
		String name;
    	Segment m;

        segment = new Vector();
		DvUtils.trace("LoadedePtr=" + Long.toHexString(loadedp),2,false);
	    
		reader.setPos(loadedp);

	    while ((addr=reader.readAddress()) !=0)
	    {
	    	size=reader.readAddress();
	    	nm = reader.readAddress();
	    	pos=reader.getPos();
	    	// The name lives elsewhere, so the table position saved just before is restored after
	    	// reading it; without that the next triple would be read from inside the string.
	    	reader.setAddress(nm);
	    	name=reader.readString();
	    	reader.setPos(pos);

	    	DvUtils.trace("Address " + Long.toHexString(addr) +
                " Size " + Long.toHexString(size) +
                name,2,false);

	    	m = new Segment(name, addr, size, 1);

	    	segment.add(m);
	    }
	}
	  
	void printSdff(Sdff sdff) throws IOException
	{
	    long theEnd;
	    
	    DvUtils.trace("Printing Loaded",2,false);
	    
	    sdff.align(4);
	    theEnd = sdff.getFilePointer();
	    sdff.writeLong(0);
	    sdff.writeBytes(new String("LOADED  "));
	    Enumeration enumeration = segment.elements();

	    while (enumeration.hasMoreElements())
	    {
	        Segment module = (Segment)enumeration.nextElement();
	        // Each entry is address, size, name length, then the name bytes; the -1 long after the
	        // last entry ends the list, so an empty table writes only the header and -1.
	        sdff.writeLong(module.moduleAddress.getAddressAsLong());
	        sdff.writeLong(module.moduleSize);
	        sdff.writeLong(module.moduleName.length());
	        sdff.writeBytes(module.moduleName);
	    }
	    
	    sdff.writeLong(-1);
	    sdff.printLength(theEnd);
	 }
}
