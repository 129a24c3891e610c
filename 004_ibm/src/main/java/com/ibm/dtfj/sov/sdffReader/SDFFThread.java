package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataLocator;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerImpl;
import com.ibm.dtfj.sov.image.ImageRegisterImpl;
import com.ibm.dtfj.sov.image.ImageSectionImpl;
import com.ibm.dtfj.sov.image.ImageThreadProxy;
import com.ibm.dtfj.sov.image.NativeStackProxy;
import com.ibm.dtfj.sov.java.JavaStackProxy;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeImpl;
import com.ibm.dtfj.sov.java.imp.ReferenceVisitor;
import com.ibm.dtfj.sov.utils.FileSearcher;
import com.ibm.dtfj.sov.utils.Trace;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class SDFFThread implements ImageThreadProxy
{
	private long length;
	private long threadID;
	private int threadType;
	private long stackptr;
	private long execEnv;
	private long pc;
	private byte[] metadata;
	private long metadata_offset;
	private AddressSpaceProxy context;
	private SDFFJavaStack javaStack;
	private SDFFNativeStack nativeStack;
	private Vector registers = new Vector();
	private String platformName;
	private int processorType;
	
	/** Constructor to read a thread from an SDFF file.
	 *  @param offset where in the file is the thread CBlock
	 *  @param sdffHeaderFile is the open file containing the CBlock
	 *  @param context the AddressSpaceProxy for this image
	 *  @param theDump the dump containing this thread
	 *  @throws IOException on file access errors */
	public SDFFThread(long offset, 		// where in file should we run from
		RandomAccessFile sdffHeaderFile, 
		AddressSpaceProxy context, 
		SDFFDump theDump) throws IOException
	{
		// first, read thread header info from the thread CBlock
		//  set up references to memory dump and to JVM (use sparingly
		this.context = context;
		platformName = context.getPlatformName();
		
		long offset_in_file = offset;
		Trace.writeToTrace(" Loading SDFFThread object from file offset "+offset);
		sdffHeaderFile.seek(offset_in_file);
		// read thread CBlock length then metadata
		length = sdffHeaderFile.readLong();
		
		// The last 8 bytes of the CBlock hold the metadata length, or -1 when there is none. With
		// the CBlock at 1000 and a length of 0x100, this reads the long at 1000 + 0x100 - 8.
		sdffHeaderFile.seek(offset_in_file + length - 8); // 8 bytes from end
		metadata_offset = sdffHeaderFile.readLong();
		if (-1 != metadata_offset) // pick up metadata if present
		{
			// metadata follows: this block points to itself at end
			metadata = new byte[(int)metadata_offset];
			// The metadata sits directly in front of that trailing length. So metadata_offset
			// bytes of metadata end just where the final 8 bytes begin.
			sdffHeaderFile.seek(offset_in_file + length - 8 - metadata_offset);
			sdffHeaderFile.read(metadata);
		}			
		// Return to the fixed header after the length field. Once the 8 reserved bytes are
		// skipped, threadID is at offset + 16, followed by type, destructor offset, stack pointer,
		// pc and execenv.
		sdffHeaderFile.seek( offset_in_file + 8);
		
		// unpack the info
		sdffHeaderFile.skipBytes(8);  // alternate ID, reserved
		threadID = sdffHeaderFile.readLong();
		threadType = sdffHeaderFile.readInt();
		sdffHeaderFile.readInt();  // destructor offset in file:means nothing here so I disregard
		stackptr = sdffHeaderFile.readLong();
		pc = sdffHeaderFile.readLong();
		execEnv = sdffHeaderFile.readLong();
		
		// up to now, thread object has been emulated
		// now read from dump the sub-objects we expect
		// to find inside the thread object
		// (these objects contain high-level java objects that we never see)
		
		// now look for REGISTER sections
		Trace.writeToTrace(" Looking for REGISTER sections "+offset);
		long x = offset_in_file;
		long whereToEndSearch = offset_in_file + length;
		byte[] eyeCatcher = SdffConstants.SEGMENT_Eye_SdffRegister.getBytes();
		while (x != -1)
		{
			Trace.writeToTrace("  Looking for Register eyecatcher...");
			x = FileSearcher.findNextInFile(sdffHeaderFile, eyeCatcher, x, whereToEndSearch, 1);
			Trace.writeToTrace("  ... returned offset is x"+Long.toHexString(x));
			if (x == -1) continue; // not found: we useta know this, well, so what?
			if (x < whereToEndSearch)
			{
				// this should be found within confines of thread object
				try
				{
					// The eye-catcher sits 8 bytes into its section. The section itself, with its
					// leading length, starts at x-8.
					SDFFRegisterSet r = new SDFFRegisterSet(x-8, sdffHeaderFile);
					for (int regNo=0;regNo<r.getCount();regNo++)
					{
						// Names are stored after trimming and transforming. getRegister matches
						// these stored names exactly, including case.
						String regName = r.getName(regNo).trim();
						// these things appear to be coming up with / on the end,
						// so I'm going to trim it away
						if (context.getPlatformName().equals("aix"))
						{
							regName = ppcRegNameTransform(regName);
						}
						else if (context.getPlatformName().equals("windows"))
						{
							regName = ia32RegNameTransform(regName);
						}
						else if (context.getPlatformName().equals("linux"))
						{
							// On linux, processor code 1 uses IA32 names and code 2 uses PPC
							// names. Any other processor keeps the trimmed name as it appears in
							// the file.
							if (theDump.getProcessor() == 1)
							{
								regName = ia32RegNameTransform(regName);
							}
							else if (theDump.getProcessor() == 2)
							{
								regName = ppcRegNameTransform(regName);
							}
						}
						registers.add(new ImageRegisterImpl(regName,r.getValue(regNo)));												
					}
				}
				catch (IOException e)
				{
					registers.add(new CorruptDataImpl("IOException while determining SDFFRegisterSet "+e));
				}
				// now must find end of this section																
				try
				{
					sdffHeaderFile.seek(x-8);			
					// Reads the section length at x-8 so that the next search resumes beyond this
					// register section.
					x = x + sdffHeaderFile.readLong();
					// this is 8 wrong cos we started at x-8 (see above)
				}
				catch (IOException ioE)
				{
					System.out.println("IOException in SDFFThread");
				}
			}
		}
		// now there may be honest-to-goodness Java Stack, or there may be
		// native stack, or both
		Trace.writeToTrace(" Looking for JSTACKTR subsections "+offset);
		x = offset_in_file;
		whereToEndSearch = offset_in_file + length;
		eyeCatcher = SdffConstants.SEGMENT_Eye_SdffJstackTr.getBytes();
		x = FileSearcher.findNextInFile(sdffHeaderFile, eyeCatcher, x, whereToEndSearch, 1);
		Trace.writeToTrace("  ... returned offset is x"+Long.toHexString(x));
		// javaStack stays null unless a JSTACKTR eye-catcher is found inside this CBlock.
		if ((x != -1) && (x < whereToEndSearch))
		{
			// this should be found within the confines of thread object
			SDFFJavaStack jStack = new SDFFJavaStack(x-8, sdffHeaderFile, context);
			// this points to the real stacktrace guy further down
			javaStack = jStack;
		}  // should I tell it I'm looking for a stack, or just following a pointer?
		
		Trace.writeToTrace(" Looking for NSTACKTR subsections "+offset);
		x = offset_in_file;
		whereToEndSearch = offset_in_file + length;
		eyeCatcher = SdffConstants.SEGMENT_Eye_SdffNstackTr.getBytes();
		x = FileSearcher.findNextInFile(sdffHeaderFile, eyeCatcher, x, whereToEndSearch, 1);
		Trace.writeToTrace("  ... returned offset is x"+Long.toHexString(x));
		// nativeStack stays null unless an NSTACKTR eye-catcher is found inside this CBlock.
		if ((x != -1) && (x < whereToEndSearch))
		{
			// this should be found within the confines of thread object
			SDFFNativeStack nStack = new SDFFNativeStack(x-8, sdffHeaderFile, context);
			// this points to the real stacktrace guy further down
			nativeStack = nStack;
		}  // should I tell it I'm looking for a stack, or just following a pointer?
			
		
		// cache processor type, to check later
		processorType = theDump.getProcessor();

		
	}
	
	
	/** Transforms the registers' names from odoresde given names
	 *  to standard DTFJ names
	 * @param String regName 
	 * return String translated <code>String</code> of the
	 * 		   register name
	 */
	public String ia32RegNameTransform(String regName){
		// IA32 names are uppercased, for example "esp" becomes "ESP". Only EFL is renamed, to
		// FLAGS.
		String name = regName.toUpperCase();
		if(name.equals("EFL")){
			name = "FLAGS";
		}
		return name;
	}
	
	/** Transforms the registers' names from odoresde given names
	 *  to standard DTFJ names
	 * @param String regName 
	 * return String translated <code>String</code> of the
	 * 		   register name
	 */
	public String ppcRegNameTransform(String regName){
		//in case the name is given in lowercase
		StringBuffer regNameBuf = new StringBuffer(regName.toUpperCase());
		// Only lowercase prefixes are matched, but the buffer is already uppercased. So "gpr3"
		// becomes "R3" and "fpr12" becomes "F12".
		if (regName.startsWith("gpr")){
			regNameBuf.delete(0,2); // remove GP from GPRnn, leaving Rnn
		}
		else if (regName.startsWith("fpr")){
			regNameBuf.delete(1,3); // remove PR from FPRnn, leaving Fnn
		}
		else if (regName.equals("link")) return "LR";
		else if (regName.equals("nip")) return "IAR";
		else if (regName.equals("ccr")) return "CR";
		return regNameBuf.toString();
	}

	
	/** @return is this thread a Java thread or otherwise?
	 *  implementation is to check whether there is an execenv
	 *  address associated with the thread */
	public boolean getIsJava()
	{
		// A zero or negative execenv address counts as a non-Java thread.
		if (execEnv > 0) return true;
		return false;
	}
		
	/** @return the environment address of a java thread */
	public long getEEAddress()
	{
		return execEnv;
	}
	
	/** @return the thread ID */
	public String getID() throws CorruptDataException
	{
		return Long.toString(threadID);
	}
	
	/** @return the stack object for this thread */
	public NativeStackProxy getNativeStack()
	{
		return nativeStack;
	}
	
	/** @return a list of stack frames for this thread */
	public Iterator getStackFrames()
	{
		// A thread without an NSTACKTR section has no native frames.
		if (getNativeStack() == null)
			return new Vector().iterator();
		return getNativeStack().iterator();
	}
	
	private Long myStackBase = null;
	/** @return the start of the stack for this thread */
	public Long getStackBase() throws CorruptDataException
	{
		if (MyDataLocator==null)
			MyDataLocator = new  DataLocator(this, context);
		// The lookup only happens for a positive execenv address. A null result is not cached, so
		// a later call tries again.
		if (myStackBase == null && execEnv > 0)
		{
			try
			{
				// Each platform reads a different sys_thread field through the execenv. A platform
				// not named here leaves the base null.
				if (platformName.equals("windows"))
					myStackBase = MyDataLocator.getLong("(execenv)getEEAddress().(sys_thread)sys_thr.nt_tib.(long)StackBase|\"0\"");
				if (platformName.equals("linux"))
					myStackBase = MyDataLocator.getLong(
					 "(execenv)getEEAddress().(sys_thread)sys_thr.stack.main.(long)base|" +
					 "(execenv)getEEAddress().(sys_thread)sys_thr.stack_bottom|\"0\"");
				if (platformName.equals("aix") || platformName.equals("zos"))
					myStackBase = MyDataLocator.getLong("(execenv)getEEAddress().(sys_thread)sys_thr.(Long)stack_base|\"0\""); 
			}
			catch (MemoryAccessException e)
			{
				// Memory failures are reported as corrupt data that carries the failing pointer,
				// with the original exception as its cause.
				CorruptDataException cde = new CorruptDataException(new CorruptDataImpl(e.getPointer(),"Unable to access stack base: "+e.getMessage()));
				cde.initCause(e);
				throw cde;
			}
		}
		return myStackBase;
	}
	private Long myStackLimit = null;
	protected StructuredDataLocator MyDataLocator = null;
	/** @return the end of the stack for this thread */
	public Long getStackLimit() throws CorruptDataException
	{
		if (MyDataLocator==null)
			MyDataLocator = new  DataLocator(this, context);
		// The limit is cached the same way as the base: it is only looked up for a positive
		// execenv and stays null on unlisted platforms.
		if (myStackLimit == null && execEnv > 0)
		{
			try
			{
				if (platformName.equals("windows"))
					myStackLimit = MyDataLocator.getLong("(execenv)getEEAddress().(sys_thread)sys_thr.nt_tib.(long)StackLimit|\"0\"");
				if (platformName.equals("linux"))
					myStackLimit = MyDataLocator.getLong(
					"(execenv)getEEAddress().(sys_thread)sys_thr.stack.main.(long)top|" +
					 "(execenv)getEEAddress().(sys_thread)sys_thr.stack_top|\"0\"");
				if (platformName.equals("aix"))
					myStackLimit = MyDataLocator.getLong("(execenv)getEEAddress().(sys_thread)sys_thr.stack_limit|\"0\"");    		
				if (platformName.equals("zos"))
					myStackLimit = MyDataLocator.getLong("(execenv)getEEAddress().(sys_thread)sys_thr.saved_stack_limit|\"0\"");    							
			}
			catch (MemoryAccessException e)
			{
				CorruptDataException cde = new CorruptDataException(new CorruptDataImpl(e.getPointer(),"Unable to access stack base: "+e.getMessage()));
				cde.initCause(e);
				throw cde;
			}
		}
		return myStackLimit;
	}

	Vector stackSections = null;
	private JavaRuntimeImpl jvm;

	/** Just looks to see where stacks might be, building a
	 *  vector of whatever sections are found.  These will
	 *  later be checked to see which of them is present
	 */
	public void getVectorOfStackSections()
	{
		long stackbase = 0;
		long stackSize = 0;
		String sectionName = null;
		Vector myStackSections = new Vector();
		try
		{
			if (getStackBase() != null && 
				getStackLimit() != null)
			{
				stackbase = myStackBase;
				// The stack grows downward, so the size is base minus limit. A base of 0x20000 and
				// a limit of 0x18000 give 0x8000.
				stackSize = myStackBase - myStackLimit;
			}
		}
		catch (CorruptDataException e)
		{
			// failure to reach CE through here implies a drastically corrupted dump
			stackSections = new Vector();
			myStackSections.add(e.getCorruptData());
			stackbase = 0L;
			stackSize = 0L;			
		}
		// if the stack pointers failed, fall back to the old sneaky tricks
		// NB looking for java stacks specifically should not be required since
		// native stacks should be directly available for Java threads
		if (stackbase == 0L && stackSize == 0L
			&& (platformName.equals("windows") || platformName.equals("linux")))
		{
			if (stackptr == 0 && platformName.equals("windows"))
			{
				// it seems that on NT, the EBP points into the stack and therefore works as stackptr if direct lookup fails
				// search registers for EBP
				for (Iterator regIt = getRegisters(); regIt.hasNext();)
				{
					Object obj = regIt.next();  // do I need to cast this to ImageRegister?
					if (obj instanceof CorruptData) continue;
					ImageRegisterImpl reg = (ImageRegisterImpl)obj;
					if (reg.getName().trim().equals("EBP")) // yup - ebp might get redefined by linux mappings - must check
					{
						stackptr = reg.getValue().longValue(); // found us a stackpointer
						break;
					}
				}
			}
			for (Iterator sectionIterator=context.getImageSections(); sectionIterator.hasNext();)
			{
				ImageSectionImpl section = (ImageSectionImpl)sectionIterator.next();
				long sectionBase = section.getBaseAddress().getAddress();
				long sectionSize = section.getSize();
				// The stack pointer must lie strictly inside the section. A pointer equal to the
				// section base does not match.
				if ((sectionBase < stackptr) && (stackptr < sectionBase+sectionSize))
				{
					stackbase = sectionBase;
					stackSize = sectionSize;
					sectionName = "Native Stack section";
					break;
				}
			}
		}		
		// A section is only built when both the base and the size are nonzero. Otherwise the
		// vector stays empty.
		if ((stackbase != 0) && (stackSize != 0))
		{
			ImagePointerImpl base = new ImagePointerImpl(stackbase, context);
			myStackSections.add(new ImageSectionImpl(base,stackSize, sectionName,false,false,false, false));
		}
		stackSections = myStackSections;
	}
	
	/** @return an Iterator of ImageSectionProxy for this thread */
	public Iterator getStackSections()
	{
		// The sections are computed once on first use and reused afterwards.
		if (stackSections == null) getVectorOfStackSections();
		return stackSections.iterator();
	}
	
	/** @return Properties */
	public Properties getProperties()
	{
		return new Properties();
	}
	
	/** @return this threadID */
	public int hashCode()
	{
		// Only the low 32 bits of the thread ID are used.
		return (int)threadID;
	}
	/** check whether another thread is equal */
	public boolean equals(Object obj)
	{
		SDFFThread objProxy=null;
		if (obj instanceof SDFFThread)
		{
			objProxy = (SDFFThread)obj;
			// Equality compares the thread ID only.
			if (threadID==(objProxy).threadID)
				return true;
		}
		else 
			return false;
		return false;
	}	
	
	/** @return a Java stack for this thread */
	public JavaStackProxy  getJavaStack()
	{
		return javaStack;
	}
	
	/** @return an Iterator over Java frames of this thread */
	public Iterator getJavaFrames()
	{
		// The runtime set by setRuntime is passed to the stack before each iteration. A thread
		// without a JSTACKTR section has no Java frames.
		if (javaStack == null)
			return new Vector().iterator();
		javaStack.setRuntime(jvm);
		return javaStack.iterator();
	}
	
	/** @return Iterator over the registers of this thread */
	public Iterator getRegisters()
	{
		return registers.iterator();
	}
	
	/**
	 * @param jvm the runtime used for the Java frames
	 */
	public void setRuntime(JavaRuntimeImpl jvm) {
		this.jvm = jvm;		
	}
	
	/**
	 * @see com.ibm.dtfj.sov.image.ImageThreadProxy#getHeaproots(com.ibm.dtfj.sov.java.imp.ReferenceVisitor)
	 */
	public void getHeaproots(ReferenceVisitor visitor) 
		throws MemoryAccessException, CorruptDataException{
		visitStackSlots(visitor);
	}
	
	/** Visits every non-null slot of the current stack sections */
	public void visitStackSlots(ReferenceVisitor visitor) throws MemoryAccessException, CorruptDataException {
		// presumably we only do this if it seems to be a Java 
		// thread in Java mode?  on Windows, at least we
		// might be deprived of information if we just
		// took the first sensible-looking stack section we come
		// upon.
		long[] sections = getCurrentStackSections();
		// With no usable registers or an unhandled platform there is nothing to scan.
		if(sections == null) return;
		// scan first stack section
		visitStack(visitor, sections[0], sections[1]);
    	// scan second stack section if present
		if(sections.length == 4) {
			// A four-entry result holds a second [low, high) range, such as the RSE stack.
			visitStack(visitor, sections[2], sections[3]);
		}
	}
	
	/** Scans the stack for pointers to the heap.
	 * 
	 * @param visitor
	 * @param lowest
	 * @param highest
	 * @throws MemoryAccessException
	 */
	private void visitStack(ReferenceVisitor visitor, long lowest, long highest) 
	    throws MemoryAccessException {
    	final long wordsize = context.getWordLength().size;
    	// The scan steps one word at a time from lowest up to, but not including, highest. With
    	// 4-byte words, 0x1000..0x1010 reads 0x1000, 0x1004, 0x1008 and 0x100C.
    	for(long address=lowest;address < highest;address += wordsize){
    		long pointer;
    		try {
				pointer = context.readPointer(address);
			} catch (MemoryAccessException e) {
	    			// The rethrow keeps the original pointer and cause, and adds the slot address
	    			// and range being scanned.
	    			MemoryAccessException mae = new MemoryAccessException(e.getPointer(),"address="+Long.toHexString(address)+", lowest="+Long.toHexString(lowest)+", highest="+Long.toHexString(highest)+": "+e.toString());
	    			mae.initCause(e);
	    			throw mae;
			}
    		// Zero slots are skipped, so the visitor only sees nonzero values.
    		if(pointer != 0L) {
    			visitor.visitAddress("stack slot 0x"+Long.toHexString(address), pointer);
    		}
    	}

	}

	/**
	 * TS_RUN is tested as a bit of sr_state. TS_NEW is compared against the whole value.
	 */
	private static int TS_RUN = 0x01;
	private static int TS_NEW = 0x00;

	
	/** method to identify stack sections representing the current stack
	 */
	public long[] getCurrentStackSections() throws MemoryAccessException, CorruptDataException {
		long[] sections = null;

		// The sys_thread is reached through the execenv's sys_thr member, so execEnv must address
		// a valid execenv.
		DataObject eeDO = new DataObject(null, "execenv", context);
        eeDO.setAddress(execEnv);
    	long sysThreadAddress = eeDO.getMemberAddress("sys_thr");
        DataObject sysThreadDO = new DataObject(null, "sys_thread", context);
        sysThreadDO.setAddress(sysThreadAddress);		
    	// only aix and now windows have validated code for registers sorted here
        if (platformName.equals("aix"))
        {
			// get stack pointer R1: if data from here assume syscall
			ImageRegisterImpl reg = getRegister("R1");
			// get base and limit (information available in exec env)
			long base = getStackBase();
			// if there is no stack pointer, we have nothing to report					
			if(reg != null) {
				// we subtract 0xdc from the stack pointer
				// because the stack pointer is almost
				// certainly inside a syscall stack frame
				// and all that subtraction is happening without our
				// knowledge
				long limit = reg.getValue().longValue();
				// R1 is lowered by the syscall frame size so that the scan also covers that frame.
				// For example, a 32-bit R1 of 0x2000 gives a scan start of 0x1F24.
				if(context.getWordLength().size == 4) {  //32-bit
					limit -= 0xdcL;                       //  compensate for syscall on RS/6000
				} else {                                 //64-bit
					limit -= 0x128L;                      // same on 64-bit platform
				}				
				sections = new long[2];
				sections[0] = limit;
				sections[1] = base;
			}		
        }  // end AIX
        if (platformName.equals("windows"))
        {
			ImageRegisterImpl reg = getRegister("ESP"); // no need to subtract this - we assume stack pointer valid
			if(reg != null) {
				long base = getStackBase();
				long limit = reg.getValue().longValue();
				sections = new long[2];
				sections[0] = limit;
				sections[1] = base;
			}		        	
        }   // end WINDOWS
        if (platformName.equals("linux"))
        {
        	int sr_state = sysThreadDO.getReader().getInteger("(Integer)sr_state");
			// A running or new thread has its stack found from live registers. Any other state
			// uses the stack pointer saved in sys_thread.
			if (((sr_state & TS_RUN) != 0) || (sr_state == TS_NEW)) 
			{
				long base = sysThreadDO.getReader().getLong("stack.main.(Long)base");
				 // trying to abstract away ia32 one day
				switch (processorType)
				{
				// Processor code 1 takes ESP and code 2 takes R1, matching the register names
				// produced by the transforms in the constructor.
				case 1:
					ImageRegisterImpl reg = getRegister("ESP");
					if (reg != null) 
					{
						sections = new long[2];
						sections[0] = reg.getValue().longValue();
						sections[1] = base;
					} 					
					break;
				case 2:
					reg = getRegister("R1");
					if(reg != null) 
					{
						sections = new long[2];
						sections[0] = reg.getValue().longValue();
						sections[1] = base;
					}
					break;
				default:
					// Other processors with a bsp register get two ranges: the RSE stack from its
					// base up to bsp, then the memory stack from r12 up to base.
					ImageRegisterImpl bspreg = getRegister("bsp");
					if (bspreg != null)
					{
						ImageRegisterImpl spreg = getRegister("r12");
						long rsebase = sysThreadDO.getReader().getLong("stack.rse.(Long)base");
						if ((bspreg != null) && (spreg != null))
						{
							sections = new long[4];
							sections[0] = rsebase;
							sections[1] = bspreg.getValue().longValue();
							sections[2] = spreg.getValue().longValue();
							sections[3] = base;
						}
						// FIXME may need to check if processor _is_ s390, because the following 
						// section probably needs a little work to find the true stack on that platform
					}
					// AARGH EVIL HACK!  
					if (null != getRegister("ac15"))
					{
						// looks like the error happened in one of our internal routines for dispatching Java methods!
						// base gives the right stack pointer except at this point
						// the stack pointer is in gpr15! I shall hack in something ugly
						// that finds that and cuts off the main section just after this.

						reg = getRegister("gpr15");
						// When ac15 exists and gpr15 is found, this two-entry gpr15..base range
						// replaces any four-entry result built just above.
						if(reg != null) 
						{
							sections = new long[2];
							sections[0] = reg.getValue().longValue();
							sections[1] = base;
						}						
					}
				}
					
			} // end of running or new state case
			else
			{
				long limit = sysThreadDO.getReader().getLong("stack.main.(Long)sp");
				long base = sysThreadDO.getReader().getLong("stack.main.(Long)base");
				ImageRegisterImpl bspreg = getRegister("bsp");
				if (bspreg != null)
				{
					long rselimit = sysThreadDO.getReader().getLong("stack.rse.(Long)sp");
					long rsebase = sysThreadDO.getReader().getLong("stack.rse.(Long)base");
					// Entries are consumed as [low, high) pairs: the main stack first, then the
					// RSE stack from its base to its saved sp.
					sections = new long[4];
					sections[0] = limit;
					sections[1] = base;
					sections[2] = rsebase;
					sections[3] = rselimit;
				}
				else {
					sections = new long[2];
					sections[0] = limit;
					sections[1] = base;
				}
			} // end of else dead state

        } // end of LINUX
        	
		return sections;
	}
	

	private ImageRegisterImpl getRegister(String regname) {
		Iterator iter = registers.iterator();
				while(iter.hasNext()) {
				Object obj = iter.next();
				if (obj instanceof CorruptData) continue;
				ImageRegisterImpl reg = (ImageRegisterImpl)obj;
				// The match is exact and case-sensitive, and the first register with that name
				// wins. Callers must ask for the transformed form, such as "R1" or "ESP".
				if(reg.getName().equals(regname)) {
					return reg;
				}
			}
		return null;
	}	
}
