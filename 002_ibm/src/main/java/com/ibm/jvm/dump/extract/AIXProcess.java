package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.Sdff;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/*
 * NB -CurrentThread is not generated 
 * as the native Java thread is not the same
 * as the os thread.
 * We should put the reference to the native thread
 */
class AIXProcess {
	
	/**
	 * The signal number is the index. Entry 0 is blank, and every entry is 8 characters so the
	 * written field has a fixed width.
	 */
	static final String[] sigName = {"        ","SIGHUP  ","SIGINT  ","SIGQUIT ",
		"SIGILL  ","SIGTRAP ","SIGABRT ","SIGBUS  ","SIGFPE  ","SIGKILL ",
		"SIGUSR1 ","SIGSEGV ","SIGUSR2 ","SIGPIPE ","SIGALRM ","SIGTERM ",
		"SIGSTKFL","SIGCHLD ","SIGCONT ","SIGSTOP ","SIGTSTP ","SIGTTIN ",
		"SIGTTOU ","SIGURG  ","SIGXCPU ","SIGXFSZ ","SIGVTALR","SIGPROF ",
		"SIGWINCH","SIGIO   ","SIGPWR  ","SIGSYS  "
	};
	/*
	 *  The threads known to this process.
	 */
	ArrayList thread;

	/*
	 * Index of segments containing thread structures.
	 */
	HashMap threadIndex = new HashMap();
	/*
	 * The JVM data structures.
	 */
	
	AIXHPIModule  hpiData;
	AIXJVMModule  jvmData;

	long signalNumber;
	long pid;
	String commandLine;
	String command;
	String executable;
	
	AIXEnvData environment;
	/*
	 * Loaded information held here for ordering.
	 * The loaded entries come from module information.
	 */
	AIXLoaded loaded;
	
	// Be able to map addresses to segments for stack references
	AIXMemoryMap map;
	
	/*
	 * Initialize the process -we need a pointer to where
	 * the threads are held
	 * 
	 */
	AIXProcess(ArrayList thread, ArrayList loadModule){
		// pid and signal number stay 0 unless set later.
		signalNumber = 0;
		pid = 0;
		this.loaded = new AIXLoaded(loadModule);
		this.thread = thread;		
	}
	
	void generateExecutable(String cmd, String commandLine){

		DvUtils.trace("commandLine=<"+commandLine+">", 3, false);
		this.command = cmd;
		this.commandLine = commandLine;
		// The executable is the first space-separated token. An empty or all-space command line
		// leaves 'executable' unchanged.
		StringTokenizer stringTokenizer = new StringTokenizer(commandLine," ");
		if(stringTokenizer.hasMoreTokens()){
			executable = stringTokenizer.nextToken();
		}
		
	}
		
	void setMemoryMap(AIXMemoryMap map){
		this.map = map;
	}
	
	void addThreadIndex(AIXThread t){
		try {
			// Threads are keyed by the segment holding their stack pointer. A later thread in the
			// same segment replaces the earlier one.
			AIXSegment segment = map.getSegmentContaining(t.context.getSp());
			DvUtils.trace("Index segment "+segment+" for address "+t.context.getSp(), 2, false);
			threadIndex.put(segment, t);
		} catch (RuntimeException r) { /* 
		 * The thread is not pointed to by a data segment
		 * -this should not occur, but if it does we print an
		 * error message.  The absence of thread memory is not
		 * a serious error, but may cause other errors later.
		 */
			System.err.println("JVMRAS029: Unable to match stack pointer 0x"
					+Long.toHexString(t.context.getSp())
					+" to a data segment - continuing the extract process.");
		}
	}
	/*
	 *  If there is HPI data then we need to map AIX threads to Java ones
	 *  AIX threads are obtained from the System Dump.  Although, logically
	 *  the matching of these two thread sets is part of the job of associating
	 *  the LM data with the JVM dump it is better to keep it together as it 
	 *  is one of the key job of the HPIModule which is important and unique 
	 *  to AIX.
	 */
	
	
	/*
	 * Here's where we try to do the match up by finding the first native
	 * thread whose stack pointer lies within the given base and size of
	 * a native stack.
	 */
	AIXThread getNativeThread(long base, long size){
		DvUtils.trace("getNativeThread stack base = 0x"+Long.toHexString(base)+" , stackSize ="+"0x"+Long.toHexString(size), 2,false);
		// The stack grows down from base, and both ends of the range are inclusive. The first
		// thread that matches is returned, or null if none does.
		long min = base - size;
		long max = base;
		AIXThread aT = null;
		DvUtils.trace("There are "+thread.size()+"threads in the vector",2 ,false);
		Iterator iT = thread.iterator();
		while (iT.hasNext()) {
			AIXThread candidate = (AIXThread)iT.next();
			long sp = candidate.context.getSp();
			DvUtils.trace("got a thread with SP = 0x"+Long.toHexString(sp), 2, false);
			if(sp >= min && sp <= max){
				aT = candidate;
				break;
			}
		}		
		DvUtils.trace("found - native thread "+aT, 2 ,false);
		return aT;

	}
	/*
	 * Populate the threads from the HPI data, if there is any.
	 */	
	boolean populate(HashMap javaStackMaps) throws IOException{

		if(hpiData != null){
			return hpiData.populateThread(this, javaStackMaps);
		} else {
			// Without HPI data the threads are left as they are, and success is returned.
			return true;
		}
	}

	
	/*
	 * This is what generates an offset to the process.
	 */
	void printSdff (Sdff aSdff, AIXMemoryMap map) throws IOException{
		DvUtils.trace("Printing Process", 2, false);
		long off2 = aSdff.getFilePointer();
		aSdff.writeLong(0L);
		aSdff.writeBytes("PROCESS ");
		
		aSdff.writeLong(pid);
		aSdff.writeLong(thread.size()); // tcount
			aSdff.writeLong(-1);
		aSdff.writeLong(signalNumber);
		DvUtils.trace("Signal "+signalNumber, 2 ,false);

		// 'signalNumber' must be 0 to 31, or the array index fails.
		aSdff.writeBytes(sigName[(int)signalNumber]);

			long off3 = aSdff.getFilePointer();
			loaded.printSdff(aSdff);
			aSdff.printLength(off3);
	
		Iterator oSeg;
		AIXThread aT;
		oSeg = thread.iterator();
		while (oSeg.hasNext()){
			aT = (AIXThread)oSeg.next();
			aT.printSdff(aSdff);
		}

		// The end flag follows the threads, and then the whole record length is printed.
		aSdff.writeLong(-1L);		// End flag

		aSdff.printLength(off2);
	}
	
}
