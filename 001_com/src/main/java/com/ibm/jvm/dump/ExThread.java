/*
 * Builds one thread record and writes it as a THREAD block. The constructor looks up the pid in a
 * map of pid to ElfNote and reuses that note's register map, falling back to an empty ExRegister
 * when no entry matches.
 */
package com.ibm.jvm.dump;

import java.io.IOException;
import java.util.HashMap;

class ExThread
{
    Long pid;
    long tid;
    long stackptr;
    long execEnv;
    long pc;
    ExRegister register;
    
	ExThread (long pid, long tid, long execEnv, HashMap register)
	{
			// containsKey relies on equals, so the boxed key type must match the map's keys; a
			// Long never equals an Integer holding the same value.
			this.pid        = new Long(pid);
			this.tid        = tid;
			this.execEnv    = execEnv;

		if (register.containsKey(this.pid))
		{
			DvUtils.trace("Matched registers for " + pid,1,false);
			ElfNote elfNote = (ElfNote)register.get(this.pid);
			this.register = new ExRegister (elfNote.register);
		}
		else
		{
			DvUtils.trace("No registers for " + pid,1,false);
			this.register = new ExRegister ();
		}
	}

	void printSdff(Sdff sdff) throws IOException
	{
    	DvUtils.trace("Printing Thread",0,false);
	    // Aligning before taking theEnd makes the recorded block start fall on an 8-byte boundary.
	    sdff.align(8);

	    long theEnd    = sdff.getFilePointer();
	    sdff.writeLong(0);
	    sdff.writeBytes("THREAD  ");
	    sdff.writeLong(tid);
	    sdff.writeInt(-1);
	    sdff.writeInt(-1);
	    sdff.writeLong(0);
	    sdff.writeLong(0);
	    sdff.writeLong(execEnv);
	    sdff.writeInt(-1);
	    sdff.writeInt(-1);
	    register.printSdff(sdff);

	    for(int i=0;i<8;i++)
	    {
		    sdff.writeBytes ("PAD ");
		}
		
	    sdff.writeLong(0xffffffffffffffffL);
	    sdff.printLength(theEnd);
	}
}
