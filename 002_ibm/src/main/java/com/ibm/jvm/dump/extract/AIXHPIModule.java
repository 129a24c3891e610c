package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.frame.FrameTraverser;
import com.ibm.jvm.dump.frame.LoadMap;
import com.ibm.jvm.dump.sdff.DvFileReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/*
 * HPIModule describes the global data in the HPI module.
 */

class AIXHPIModule extends AIXSegment  {
	long stackBaseOffset;
	long stackSizeOffset;
	LoadMap[] maps;
	long fileOffset;
	long hpiInfo;
	long threadQueue;
	long threadNum;
	long threadNext;
	long execEnvOffset;
	long pidOffset;
	long tidOffset;
	long spOffset;
	long pfmData;
	
	/**
	 * The field 'fileOffset' stays 0 here, so populate() takes the populateNull() path unless
	 * 'fileOffset' is set first.
	 */
	AIXHPIModule(DvFileReader reader, LoadMap[] maps){
		super();
		this.maps = maps;
		this.reader = reader;
		
	}
	/*
	 *  We have to complete the segment information.
	 */
	AIXHPIModule(AIXSegment seg, long fileOffset, LoadMap [] maps){
		// The segment's name, address, size, type, reader and offset are copied over. The field
		// 'fileOffset' gives the position of the HPI structure in the dump file.
		super(seg.moduleName,seg.moduleAddress.getAddressAsLong(),seg.moduleSize,seg.moduleType,seg.reader,seg.offset);
		this.fileOffset = fileOffset;
		this.maps = maps;
	}
	/*
	 * Populate it from the reader we worked out earlier.
	 * The values read from the dump are, in order:
	 * <pre>
	 * threadQueue;
	 * threadNextOffset;
	 * execEnvOffset;
	 * stackBaseOffset;
	 * stackSizeOffset;
	 * spOffset;
	 * </pre>
	 * pidOffset, tidOffset and pfmData are set to -1.
	 */
	boolean populate()  throws IOException{
		DvUtils.trace("populate HPIModule", 0, false);

		// Check for null AIX HPI structure reference
		if (fileOffset == 0) {
			// A zero 'fileOffset' means there is no HPI structure, and every field is set to -1.
			return(populateNull());
		} else {
			((DvFileReader)reader).setPos(fileOffset);
					// The reads must stay in this order because they follow the dump layout: two
					// addresses and then four address offsets. pid, tid and pfmData are not read.
					threadQueue = ((DvFileReader)reader).readAddress();
					threadNext = ((DvFileReader)reader).readAddress();
					execEnvOffset = ((DvFileReader)reader).readAddressOffset();
					pidOffset = -1L;
					tidOffset = -1L;
					pfmData = -1L;
					stackBaseOffset = ((DvFileReader)reader).readAddressOffset();
					stackSizeOffset = ((DvFileReader)reader).readAddressOffset();
					spOffset =  ((DvFileReader)reader).readAddressOffset();
					
					// debug stuff
					DvUtils.trace("threadQueue="+Long.toHexString(threadQueue), 2,false);
					DvUtils.trace("threadNext="+Long.toHexString(threadNext), 2, false);
					DvUtils.trace("execEnvOffset="+Long.toHexString(execEnvOffset), 2,false);
					DvUtils.trace("stackBaseOffset="+Long.toHexString(stackBaseOffset), 2,false);
					DvUtils.trace("stackSizeOffset="+Long.toHexString(stackSizeOffset), 2,false);
					DvUtils.trace("spOffset="+Long.toHexString(spOffset), 2,false);
					DvUtils.trace("tidOffset="+Long.toHexString(tidOffset), 2,false);
					DvUtils.trace("pfmData="+Long.toHexString(pfmData), 2,false);
					// debug stuff end
			
			return true;
		}
	}
	/*
	 * Initialize fields when there is no HPI data
	 */
	boolean populateNull() throws IOException {
		DvUtils.trace("null populate HPIModule", 0, false);
		// -1 marks absent data. populateThread() tests 'threadQueue' against -1 to decide whether
		// to walk the queue.
		threadQueue = -1;
		threadNext = -1;
		execEnvOffset = -1;
		pidOffset = -1;
		tidOffset = -1;
		pfmData = -1L;
		stackBaseOffset = -1;
		stackSizeOffset = -1;
		spOffset = -1;
		return(true);
	}
	/*
	 * Match the HPI thread queue to the native threads and collect
	 * the Java and native stacks of every thread.
	 */
	boolean populateThread(AIXProcess p,HashMap javaStackMaps)  throws  IOException{
		DvUtils.trace("populateThread: process="+p+" reader="+reader, 0, false);
		
		AIXThread t = null;
		long thread;
		FrameTraverser fr = null;
		// The thread queue is walked only when there is HPI data. Otherwise the traverser gets -1L
		// in place of the JVM RAS value.
		if(threadQueue != -1){
			fr = new FrameTraverser((DvFileReader)reader,(p.jvmData.jvmRas),Extract.getExeName(),maps);
			// find where the thread queue starts
			((DvFileReader)reader).setAddress(threadQueue);
			// The queue head is read from threadQueue, and a zero pointer ends the list.
			thread = ((DvFileReader)reader).readAddress();
			DvUtils.trace("Thread: "+Long.toHexString(thread),2 ,false);
			while (thread != 0){
				// compute execenv and get data
				long execEnv;
				// The execenv lies inside the thread structure, so its address is computed and not
				// read.
				execEnv = thread + execEnvOffset;
				DvUtils.trace("thread="+thread+" execEnvOffset="+execEnvOffset+" execEnv="+execEnv ,1 ,false);
				DvUtils.trace("execEnv : "+Long.toHexString(execEnv),2 ,false);
				((DvFileReader)reader).setAddress(thread+stackBaseOffset);
				long stackBase = ((DvFileReader)reader).readAddress();				
				((DvFileReader)reader).setAddress(thread+stackSizeOffset);
				// Adding 1000 widens the range that getNativeThread() accepts. For example, base
				// 0x20000 and size 0x8000 give 0x83E8, so stack pointers down to 0x17C18 match.
				long stackSize = ((DvFileReader)reader).readAddress()+1000;
				DvUtils.trace("stackbase address: "+Long.toHexString(thread)
						+" value = "+Long.toHexString(stackBase),2 ,false);
				DvUtils.trace("Thread: "+Long.toHexString(thread),2 ,false);
				
				// A null result adds a new thread to the process list that carries only the
				// execenv.
				t = p.getNativeThread(stackBase,stackSize);
				if(t == null){
					DvUtils.trace("No native thread found", 2, false);
					t = new AIXThread();
					t.context.setEE(execEnv);
					p.thread.add(t);
				}
				t.attach(execEnv);
				
				// thread=thread->next
				((DvFileReader)reader).setAddress(thread + threadNext);
				thread = ((DvFileReader)reader).readAddress();
				DvUtils.trace("Thread: "+Long.toHexString(thread),2 ,false);
			} // while loop
		} else {  /* there is no HPI data */
			fr = new FrameTraverser((DvFileReader)reader,-1L,Extract.getExeName(),maps);
		}
		
		// Run down the thread list and update all the stacks (LMDATA)
		java.util.Iterator iter = p.thread.iterator();
		while(iter.hasNext())
		{
			t = (AIXThread)iter.next();
			ThreadContext tc = t.getFrameContext();
			DvUtils.trace("Getting stacks for thread0x"+Long.toHexString(t.tid), 2 ,false);
			// Only threads with a non-zero execenv get Java frames.
			if (tc.ee != 0)
				t.javaFrames = fr.getJavaFrames(tc);
			// Java frames for this thread
			
			tc.ee = t.getThreadNumber();
			t.nativeFrames = fr.getNativeFrames(tc);
		} // end of while loop
		// Run down the thread list and update all the stacks (LMDATA) done

		return true;
	} // populate thread


}
