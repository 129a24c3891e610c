/*
 * Holds one process's dump data and writes it as a PROCESS block. The ElfNote constructor copies
 * the pid and signal from a note and allocates empty collections. populate hands the register map
 * to hpiData. printSdff writes the process header, then the environment and loaded-module blocks,
 * then each thread's block in Vector order, and an all-ones terminator.
 */
package com.ibm.jvm.dump;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

class ExProcess
{
	/**
	 * Indexed by signal number; index 0 is blank and every entry is 8 characters, so the name
	 * fills a fixed 8-byte field. A signal number outside 0 to 31 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static final String[]   sigName = {"        ","SIGHUP  ","SIGINT  ","SIGQUIT ","SIGILL  ",
	                                   "SIGTRAP ","SIGABRT ","SIGBUS  ","SIGFPE  ","SIGKILL ",
	                                   "SIGUSR1 ","SIGSEGV ","SIGUSR2 ","SIGPIPE ","SIGALRM ",
	                                   "SIGTERM ","SIGSTKFL","SIGCHLD ","SIGCONT ","SIGSTOP ",
	                                   "SIGTSTP ","SIGTTIN ","SIGTTOU ","SIGURG  ","SIGXCPU ",
	                                   "SIGXFSZ ","SIGVTALR","SIGPROF ","SIGWINCH","SIGIO   ",
	                                   "SIGPWR  ","SIGSYS  "
	};
   
	SDFFJStackTr      javaStack;
	Vector            javaThread;
	Vector            module;
	HPIModule         hpiData;
	XHPIModule        xhpiData;
	DvModule          hpiText;
	long              signalNumber=0;
	long              pid = 0;
	byte[]            commandLine;
	ExEnvData         environment;
	ExLoaded          loaded;

	ExProcess (ElfNote note)
	{
		this.javaThread = new Vector();
		this.module     = new Vector ();
		this.commandLine= new byte [256];
		this.pid = note.pid;
		this.signalNumber = note.signal;
	}

	ExProcess(ExEnvData env, ExLoaded load, ExThread[] thread)
	{
	}

	/**
	 * Returns whatever hpiData.populateThread reports; hpiData must already be set or this throws
	 * NullPointerException.
	 */
	boolean populate(HashMap register) throws IOException
	{
	    return (hpiData.populateThread(this, register));
	}

	void printSdff(Sdff sdff, MemoryMap mmap) throws IOException
	{
	    long theEnd;

	    DvUtils.trace("Printing Process",2,false);
	    
	    // A zero long is written at theEnd first, and that same offset is later passed to
	    // printLength as the block start.
	    theEnd = sdff.getFilePointer();
	    sdff.writeLong(0);
	    sdff.writeBytes("PROCESS ");
	    sdff.writeLong(pid);
	    sdff.writeLong(javaThread.size());
	    sdff.writeLong(-1);
	    sdff.writeLong(signalNumber);
	    DvUtils.trace("Signal " + signalNumber,2, false);
	    sdff.writeBytes(sigName[(int)signalNumber]);
	    // environment and loaded must both be set before printing, otherwise this throws
	    // NullPointerException. Each records its own length.
	    environment.printSdff(sdff);
	    loaded.printSdff (sdff);

	    Enumeration enumeration = javaThread.elements();
	    while (enumeration.hasMoreElements())
	    {
	        ExThread thread = (ExThread)enumeration.nextElement();
	        thread.printSdff(sdff);
	    }

	    sdff.writeLong(0xffffffffffffffffL);
	    sdff.printLength(theEnd);
	}

}
