package com.ibm.jvm.dump.extract;

import com.ibm.dtfj.sov.sdffReader.SdffConstants;
import com.ibm.dtfj.sov.sdffReader.SdffStd;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;
import com.ibm.jvm.dump.sdff.Mapper;
import com.ibm.jvm.dump.sdff.Sdff;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Maps dump memory addresses to file offsets through a list of segments that is searched in order
 * of addition.
 */
class AIXMemoryMap implements Mapper {
	public ArrayList segments;
	
/*
 * Create the memory map by initialising the ArrayList;
 */
	AIXMemoryMap(){
		segments = new ArrayList(50); // Put an initial capacity
	}
	
	
/*
 * Add to the memory map.
 */
	void addSegment(DvFileReader reader, long size, long adr, long offset, String name) throws IOException {
		
		DvUtils.trace("Adding memory segment", 2,false);
		
	// The name argument is not stored. Segments get an empty name and type 2.
	segments.add(new AIXSegment("", adr,size,2,reader, offset));

	// Some trace options
	DvUtils.trace(Long.toHexString(size)+" "+Long.toHexString(offset)
			+" "+Long.toHexString(adr)
			+" "+Long.toHexString(size),2 ,false);

	}
	/* 
	 * Determines which segment a given address is in
	 */
	public AIXSegment getSegmentContaining(long address){
		DvUtils.trace("getSegmentContaining("+Long.toHexString(address)+")", 2,false);
		
		// sequential search through the segments
		Iterator iSeg = segments.iterator();
		AIXSegment mapRoot;
		while (iSeg.hasNext()) {
			mapRoot = (AIXSegment)iSeg.next();
			// A segment covers the half-open range from its start up to start plus size. The first
			// match wins if segments overlap.
			if((address >= mapRoot.moduleAddress.getAddressAsLong()) && (address < (mapRoot.moduleAddress.getAddressAsLong()+mapRoot.moduleSize)))
				return mapRoot;
		}
		// This method never returns null. An unmapped address throws here, and addThreadIndex()
		// catches it.
		throw new RuntimeException("Can't find segment containing 0x"+Long.toHexString(address));
	}
	/*
	 * Provide the file offset when given an in memory address.
	 * This is the point at which input and output formats and 
	 * address spaces merge.
	 */
	public long getOffset(long address){
		DvUtils.trace("getOffset("+Long.toHexString(address)+")", 2,false);
		// An unmapped address surfaces as the RuntimeException thrown by getSegmentContaining().
		AIXSegment aSeg = getSegmentContaining(address);
		if(aSeg != null){
		DvUtils.trace("Segment start="+Long.toHexString(aSeg.moduleAddress.getAddressAsLong())+" offset="
				+Long.toHexString(aSeg.offset)+" return="+Long.toHexString(
				aSeg.offset + address-aSeg.moduleAddress.getAddressAsLong()), 2,false);
			// For example, a segment at 0x20000000 with file offset 0x1000 maps address 0x20000040
			// to 0x1040.
			return aSeg.offset + address-aSeg.moduleAddress.getAddressAsLong() ;
		}
		return 0L;
	}
	
	/*
	 * Find the segment for a known address
	 */
AIXSegment getSegment(long address){
	Iterator iSeg = this.segments.iterator();
	AIXSegment mapRoot;
	while (iSeg.hasNext()) {
		mapRoot = (AIXSegment)iSeg.next();
		// Only an exact start address matches. Addresses inside a segment return null.
		if(address == mapRoot.moduleAddress.getAddressAsLong()){
			return(mapRoot);
		}
	}
	return(null);
}
	/*
	 * Trace the start, size and file offset of every segment.
	 */
	void dump(){
		
	Iterator iSeg = this.segments.iterator();

	while (iSeg.hasNext()) {
		AIXSegment mSeg = (AIXSegment)iSeg.next();
		DvUtils.trace("Segment", 2,false);
		DvUtils.trace("\tStarts at 0x" + Long.toHexString(mSeg.moduleAddress.getAddressAsLong()), 2,false);
		DvUtils.trace("\tSize is 0x" + Long.toHexString(mSeg.moduleSize), 2,false);
		DvUtils.trace("\tOffset is 0x" + Long.toHexString(mSeg.offset), 2,false);
		
	}
	}
	/*
	 * Print the memory map
	 */public void printSdff (Sdff aSdff) throws IOException {
		dump();
		long off2 = aSdff.getFilePointer();
		SdffStd aSdffStd = new SdffStd(SdffConstants.SEGMENT_Sdffmmap, SdffConstants.VERSION1_0_0);
		
		aSdffStd.printSdff(aSdff);
		
		Iterator iSeg = segments.iterator();
		while (iSeg.hasNext()) {
			AIXSegment mSeg = (AIXSegment)iSeg.next();
			
			mSeg.printSdff(aSdff);
		}
		// The -1 end flag comes before printLength(), so it falls inside the measured length.
		aSdff.writeLong(-1);
		aSdff.printLength(off2);
	}
	
}
