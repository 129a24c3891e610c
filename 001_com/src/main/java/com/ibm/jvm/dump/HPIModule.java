package com.ibm.jvm.dump;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

class HPIModule extends Segment
{
	// HPI data fields 
	long hpiInfo;  // address of HPIinfo structure
	long threadQueue;
	long threadNext;
	long execEnvOffset;
	long pidOffset;
	long tidOffset;
	long pfmData;
	
HPIModule()
{
	super();
}
/**
 * Creates an HPI module covering the same memory as the given segment.
 */
HPIModule(Segment segment)
{
	super(segment.moduleName, segment.moduleAddress.getAddressAsLong(), segment.moduleSize, segment.moduleType, segment.reader, segment.offset); 
}
/**
 * Locates the HPI bit pattern in this segment and reads the thread layout data that follows it.
 */
boolean populate() throws IOException
{
	DvUtils.trace("populate HPIModule", 0, false);

	int i = (int)this.moduleSize;
	((DvFileReader)reader).setPos(this.offset);
	String data = ((DvFileReader)reader).readString(i);

	int offset = data.indexOf("HPIRAS");
	int stringOffset = 8;
	byte[] tmpBuffer = new byte[4];
	while (offset != -1)
	{
		DvUtils.trace("Match at " + Long.toHexString(offset), 1, false);
		offset = offset + stringOffset;
		((DvFileReader)reader).setPos(this.offset + offset);
		((DvFileReader)reader).read(tmpBuffer);
		String bitPattern = new String(tmpBuffer, StandardCharsets.ISO_8859_1);
		DvUtils.trace("Bit pattern = <" + bitPattern + ">", 1, false);
		DvUtils.trace("", 1, false);
		DvUtils.trace("", 1, false);
		if (bitPattern.equals(new String(new byte[] {0x55, (byte)0xaa, 0x55, (byte)0xaa}, StandardCharsets.ISO_8859_1))
			|| bitPattern.equals(new String(new byte[] {(byte)0xaa, 0x55, (byte)0xaa, 0x55}, StandardCharsets.ISO_8859_1))) break;
		offset = data.indexOf("HPIRAS", offset);
	}
	
	if (offset == -1) 
	{
		System.err.println("Bitpattern not found");
		return false;
	}
	
	// the thread layout data starts 16 bytes after the bit pattern
	long osOffset = 16;
	long position = this.offset + offset + osOffset;	

	((DvFileReader)reader).setPos(position);
	threadQueue = ((DvFileReader)reader).readAddress();		
	threadNext = ((DvFileReader)reader).readAddress();		
	execEnvOffset = ((DvFileReader)reader).readAddressOffset(); 
	pidOffset = ((DvFileReader)reader).readAddressOffset(); 
	tidOffset = ((DvFileReader)reader).readAddressOffset(); 
	pfmData = ((DvFileReader)reader).readAddressOffset(); 

	DvUtils.trace("threadQueue=" + Long.toHexString(threadQueue), 2, false);
	DvUtils.trace("threadNext=" + Long.toHexString(threadNext), 2, false);
	DvUtils.trace("execEnvOffset=" + Long.toHexString(execEnvOffset), 2, false);
	DvUtils.trace("pidOffset=" + Long.toHexString(pidOffset), 2, false);
	DvUtils.trace("tidOffset=" + Long.toHexString(tidOffset), 2, false);
	DvUtils.trace("" + Long.toHexString(pfmData), 2, false);
   			
	return true;
}
/**
 * Walks the HPI thread queue and adds a thread to the process for each entry.
 */
boolean populateThread(ExProcess process, HashMap names) throws IOException
{
	DvUtils.trace("populateThread: process=" + process + " reader=" + reader, 0, false);

    long thread;
    long pid;
	
    // thread is a pointer to a threadQueue entry
    
    ((DvFileReader)reader).setAddress(threadQueue);								
    thread = ((DvFileReader)reader).readAddress();								
	DvUtils.trace("Thread: " + Long.toHexString(thread), 2, false);

    while (thread != 0)
    {
	    // the execution environment lies at a fixed offset from the thread block
        long execEnv = thread + execEnvOffset;
        DvUtils.trace("thread=" + thread + " execEnvOffset=" + execEnvOffset + " execEnv=" + execEnv, 1, false);

        DvUtils.trace("execEnv : " + Long.toHexString(execEnv), 2, false);
	    ((DvFileReader)reader).setAddress(thread + pidOffset);								
	    pid = ((DvFileReader)reader).readAddress();								
        DvUtils.trace("pid address: " + Long.toHexString(thread + pidOffset) + " value = " + Long.toHexString(pid), 2, false);

        DvUtils.trace("Thread: " + Long.toHexString(thread), 2, false);
	    ((DvFileReader)reader).setAddress(thread + tidOffset);								
		long tid = ((DvFileReader)reader).readAddress();								
		ExThread exThread = new ExThread(pid, tid, execEnv, names); 
	    process.javaThread.add(exThread);

	    // follow the thread link list
		((DvFileReader)reader).setAddress(thread + threadNext);							
		thread = ((DvFileReader)reader).readAddress();		
        DvUtils.trace("Thread: " + Long.toHexString(thread), 2, false);
    }
    return true;
}
}
