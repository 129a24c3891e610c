package com.ibm.jvm.dump.extract;

import com.ibm.dtfj.sov.sdffReader.SdffConstants;
import com.ibm.dtfj.sov.sdffReader.SdffStd;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.Sdff;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

class AIXProcessAddressSpace  {
	
	ArrayList addressSpace;

/*
 * The process address space holds a list of address spaces:
 * 
	1 part       1 to many
	ProcessAddressSpace -- AddressSpace
	
* In AIX there is no use for an Address Space so we fill this up
	 with a single AIXAddressSpace for the process.
	 * 
	 */
	
	/*
	 * Create the AddressSpace list holding the address space of the process
	 */
	AIXProcessAddressSpace(AIXProcess p){
		// There is always exactly one address space, and it wraps the process.
		addressSpace = new ArrayList();
		AIXAddressSpace as = new AIXAddressSpace(p);
		addressSpace.add(as);
	}

/*
 * Print the header, the number of address spaces, each address space,
 * padding and the end flag, then fill in the length.
 */
	void printSdff (Sdff s, AIXMemoryMap map) throws IOException{
		DvUtils.trace("Printing ProcessAddressSpace", 0,false);
	// Output the standard header
		long off2 = s.getFilePointer();
		SdffStd aSdffStd = new SdffStd(SdffConstants.SEGMENT_Sdffprth, SdffConstants.VERSION1_0_0);
		aSdffStd.printSdff(s);
		
		// iterate on the memory map at this point to output the address spaces.
		// we do a from/to type iteration as there may be two or more address spaces.
		int size = addressSpace.size();
		// The count is written before the entries.
		s.writeLong(size);
		Iterator oSeg = addressSpace.iterator();

		while (oSeg.hasNext()){
			AIXAddressSpace templ = (AIXAddressSpace)oSeg.next();
			templ.printSdff(s, map);
		}		
		// This writes 32 bytes of padding, "PAD " eight times.
		for (int j=0; j<8; j++) {
			s.writeBytes("PAD ");
		}
		// Add a -1L as we don't know how many address spaces we are going to get when parsing
		// until we see the null
				s.writeLong(-1);
				s.printLength(off2);
	}
}
