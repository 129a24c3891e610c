/*
 * Writes one ADDRSPC record: a zero placeholder long, the tag, the longs 0 and 1, an int, fifteen
 * four-byte pad tags (60 bytes), the process records and an all-ones long, then passes the
 * record's start offset to printLength.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.Sdff;

import java.io.IOException;

class ExAddressSpace
{
	ExProcess         process;

    ExAddressSpace (ExProcess proc)
    {
        process = proc;
    }

    void printSdff(Sdff sdff, MemoryMap mmap) throws IOException
    {
    	long theEnd    = 0x00;
    	long addressas = sdff.getFilePointer();
    
    	sdff.writeLong(theEnd);
    	sdff.writeBytes("ADDRSPC ");
    	sdff.writeLong(0);
    	sdff.writeLong(1);
    	sdff.writeInt(0);

    	for(int i=0;i<15;i++)
    		sdff.writeBytes ("PAD ");

    	process.printSdff(sdff, mmap);
    	sdff.writeLong(0xffffffffffffffffL);
    	sdff.printLength(addressas);
    }
}
