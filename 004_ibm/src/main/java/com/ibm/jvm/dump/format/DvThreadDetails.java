/*
 * Builds and keeps, in static tables, one record per Java thread found in the dump's "A" address
 * space, so other formatting code can look a thread up by exec-env address, sys_thr address,
 * thread ident or list position, and record monitor and deadlock state on it. processThreads walks
 * every thread of every process, reads each Java thread's exec env and the thread_ident held in
 * its flc structure, and files a ThreadDetails record in a list and three hash tables. The static
 * accessors take records as plain Object and cast them back; most trace a failure and return a
 * fixed default. Key lookups need processThreads to have run first, since the tables stay null
 * until then.
 */
package com.ibm.jvm.dump.format;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Class implementing java thread information.
 *
 * For some types of dump, thread information needs to be determined
 * - Java stack trace information
 * - deadlock info
 */

public class DvThreadDetails {

    /* All threads keyed by addr to sysThr object */
    private static Hashtable threadsBySysthr;
    /* All threads keyed by thread ident. */
    private static Hashtable threadsById;
    /* All threads keyed by addr of exec env. */
    private static Hashtable threadsByEe;
    /**
     * Doubles as the "already done" flag: processThreads returns at once while this list is
     * non-empty.
     */
    private static Vector threadList = new Vector();

    /**
     * Shared by processThreads and the ThreadDetails constructor, which reads sys_thread fields
     * through it; it is set both by the instance constructor and by processThreads.
     */
    private static DvAddressSpace as = null;

    public static DvThreadDetails that = null;

    /** Class constructor */
    public DvThreadDetails() {
	that = this;
	as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");
    }

    /**
     * Collects the details of all Java threads in the dump, once.
     */
    public static void processThreads() {

	DvUtils.writetoTrace("Entry:DvThreadDetails.processThreads");

	// If an earlier call stored no records, a later call scans the dump again.
	if (threadList.size() != 0) return;

	DvDump theDump = DvConsole.theDump;

	as = (DvAddressSpace) DvUtils.getAPT(theDump, "A");
	DvAddress Dv_temp = null;

	DvProcess[] allProcesses = as.getProcesses();
	for (int i = 0; i < allProcesses.length; i++) {
		
	    DvThread[] allThreads = allProcesses[i].getThreads(); 
	    // The tables are created only on the first process and sized from its thread count;
	    // Hashtable grows, so threads of later processes still fit. With no processes at all, the
	    // tables stay null.
	    if (i == 0) {
	    threadsBySysthr = new Hashtable(allThreads.length);  // sized to
	    threadsById     = new Hashtable(allThreads.length);  // number of
	    threadsByEe     = new Hashtable(allThreads.length);  // threads
	    }
	    for (int j = 0; j < allThreads.length; j++) {
						
		if (allThreads[j].isJava()) {
		
		    /* Now create filled execenv. */
		    CTypeObject ee = new CTypeObject("execenv", 
						  allThreads[j].eeAddress(), 
						  as);
		    // This returns rather than continues, so it ends the whole scan; records made so far
		    // stay, and because threadList is then non-empty, later calls will not retry.
		    if (ee == null || as == null || allThreads[j] == null) {
			DvUtils.writetoTrace
			    ("Exit:1 DvThreadDetails.processThreads unexpected NULL variable");
			return;
		    }

		    // A Java thread whose exec-env address is zero also ends the scan for all remaining
		    // threads and processes.
		    if (allThreads[j].eeAddress().getAddressAsLong() == 0) {
			DvUtils.writetoTrace("Exit 2: DvThreadDetails.processThreads");
			return;
		    }

		    /* The thread ident is read through the flc structure in the */
		    /* lk_thread_local field of the exec env.                    */

		    CTypeObject CTOtc = null;
		    CTypeObject CTO_thread_ident = null;

		    /* Now the flc structure. */
		    CTOtc = ee.getField("lk_thread_local.lk.flc");

		    // A missing thread_ident field skips only this thread, through the continue below.
		    CTO_thread_ident = CTOtc.getField("thread_ident");

		    if (CTO_thread_ident == null) {
			DvUtils.writetoTrace(
			    "Warning: DvThreadDetails.processThreads unexpected NULL variable");

			continue;
		    }

		    long thread_ident_addr;
		    Dv_temp = null;
		    try {
			// Reads the pointer stored at the thread_ident field's address; a failed read is
			// traced and leaves Dv_temp null.
			Dv_temp = as.readPointer(as.createAddress(
					CTO_thread_ident.getAddr()));
		    } catch (DvAddressException e) {
			DvUtils.writetoTrace
			    ("Warning:2 DvThreadDetails.processThreads() "+
					"DvAddressException getThreadName");
		    }

		    if (Dv_temp != null)
			thread_ident_addr = Dv_temp.getAddressAsLong();
		    else {
			// Zero here means no record is made for this thread, by the check below.
			thread_ident_addr = 0;
			DvUtils.trace
			    ("*** Unexpected event in " +
			     "DvThreadDetails.processThreads() " + 
			     "\n for thread "        +
			     allThreads[j].id() + 
			     "(" + allThreads[j].getThreadName(as) + ")" +
			     "\nMight be worthy of further investigation", 
			     0, true);
		    }

		    if (thread_ident_addr != 0) {
			String threadName;
			threadName = threadName = 
			    allThreads[j].getThreadName(as);
			CTypeObject CTO_systhr = ee.getField("sys_thr");

			// The ident is the pointer value shifted right 16 bits, e.g. 0x12340000 becomes
			// 0x1234, and that shifted value becomes the threadsById key "1234".
			ThreadDetails theThread = new ThreadDetails(thread_ident_addr >>16,
								    threadName ,
								    ee.getAddr(),
								    CTO_systhr.getAddr(),
								    allThreads[j].id());

			threadList.add(theThread);

			long sysThr = CTO_systhr.getAddr();
			// Keys are Long.toHexString output, lowercase with no "0x", so callers must build keys
			// the same way. A duplicate key replaces the earlier entry in that table, while
			// threadList keeps both records.
			threadsBySysthr.put(Long.toHexString(sysThr),theThread);
			threadsById.put(Long.toHexString(theThread.thread_ident),
					theThread);
			threadsByEe.put(Long.toHexString(theThread.getEE()),theThread);
		    }
		}   /* isJava */
		else 
		    DvUtils.writetoTrace(
			"Warning:DvThreadDetails.processThreads non-Java thread");
	    }  /* threads */
        } /*all allProcesses [i] */
	DvUtils.writetoTrace("Warning: DvThreadDetails.processThreads unexpected exception");
    } /* processThreads */

    /**
     * Returns null when no record has the key.
     */
    public static Object getThreadDetailsById(String s) {
	Object x = threadsById.get(s);
	return x;
    }

    public static Object getThreadDetailsByEe(String s) {
	Object x = threadsByEe.get(s);
	return x;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for i outside 0 to getThreadCount() - 1.
     */
    public static Object getThreadDetailsByPosition(int i) {
	Object x = threadList.get(i);
	return x;
    }

    public static Object getThreadDetailsBySysthr(String s) {
	Object x = threadsBySysthr.get(s);
	return x;
    }

    /**
     * Unlike the wrappers below, a wrong argument type is not caught here, so the
     * ClassCastException reaches the caller.
     */
    public static void addBlockingThread(Object refObject, Object ownerObj) {
	((ThreadDetails)refObject).addBlockingThread((ThreadDetails)ownerObj);
    }

    public static String getThreadID(Object refObject) {

	String s = " -unknown-";
	try {
	    // A null thread id gives the text "0xnull". On any exception the default " -unknown-" is
	    // returned with its leading space.
	    s = DvUtils.rJustify("0x"+((ThreadDetails)refObject).getThreadID(),10);
	    s = s.trim();
	} catch (Exception e) {
	    handleException("getThreadID",refObject,e);
	}
	return s;
    }

    public static long getThreadIdent(Object refObject) {
	// Each wrapper's default is what callers see after a failure: -1 for ident, sys_thr and exec
	// env, 0 for monitor addresses, false, " -unknown-", or 4 for the deadlock count.
	long l = -1;
	try {
	    l = ((ThreadDetails)refObject).getThreadIdent();
	} catch (Exception e) {
	    handleException("getThreadIdent",refObject,e);
	}
	return l;
    }

    public static long getWaitMon(Object refObject) {
	long l = 0;
	try {
	    l = ((ThreadDetails)refObject).getWaitMon();
	} catch (Exception e) {
	    handleException("getWaitMon",refObject,e);
	}
	return l;
    }

    public static void addWaitMon(Object refObject, long monitor) {
	try {
	    ((ThreadDetails)refObject).addWaitMon(monitor);
	} catch (Exception e) {
	    handleException("addWaitMon",refObject,e);
	}
    }

    public static long getSysThr(Object refObject) {
	long l = -1;
	try {
	    l = ((ThreadDetails)refObject).getSysThr();
	} catch (Exception e) {
	    handleException("getSysThr",refObject,e);
	}
	return l;
    }

    public static long getEnterMon(Object refObject) {
	long l = 0;
	try {
	    l = ((ThreadDetails)refObject).getEnterMon();
	} catch (Exception e) {
	    handleException("getEnterMon",refObject,e);
	}
	return l;
    }

    public static long getEE(Object refObject) {
	long l = -1;
	try {
	    l = ((ThreadDetails)refObject).getEE();
	} catch (Exception e) {
	    handleException("getEE",refObject,e);
	}
	return l;
    }

    public static void incDeadlocked(Object refObject) {
	try {
	    ((ThreadDetails)refObject).incDeadlocked();
	} catch (Exception e) {
	    handleException("incDeadlocked",refObject,e);
	}
    }

    public static void decDeadlocked(Object refObject) {
	try {
	    ((ThreadDetails)refObject).decDeadlocked();
	} catch (Exception e) {
	    handleException("decDeadlocked",refObject,e);
	}
    }

    public static Object getBlockingThread(Object refObject) {
	Object retObj = null;
	try {
	    retObj = ((ThreadDetails)refObject).getBlockingThread();
	} catch (Exception e) {
	    handleException("getBlockingThread",refObject,e);
	}
	return retObj;
    }

    public static int getDeadlocked(Object refObject) {
	int i = 4;
	try {
	    i = ((ThreadDetails)refObject).getDeadlocked();
	} catch (Exception e) {
	    handleException("getDeadlocked",refObject,e);
	}
	return i;
    }

    public static boolean getProcessed(Object refObject) {
	boolean b = false;
	try {
	    b = ((ThreadDetails)refObject).getProcessed();
	} catch (Exception e) {
	    handleException("getProcessed",refObject,e);
	}
	return b;
    }

    public static void setProcessed(Object refObject, boolean b) {
	try {
	    ((ThreadDetails)refObject).setProcessed(b);
	} catch (Exception e) {
	    handleException("setProcessed",refObject,e);
	}
    }

    public static String getThreadName(Object refObject) {

	String s = " -unknown-";
	try {
	    s = ((ThreadDetails)refObject).getThreadName();
	} catch (Exception e) {
	    handleException("getThreadName",refObject,e);
	}
	return s;
    }

    /**
     * Counts only threads that got a record, that is, Java threads with a non-zero ident.
     */
    public static int getThreadCount() {
	return threadList.size();
    }

    /**
     * The record is returned to the caller but is not put in threadList or any table, so the
     * lookups will not find it.
     */
    public static Object createThreadDetails(long threadIdent, 
					     String threadName, 
					     long execEnv,
					     long sysThr,
					     String threadID
					     ) {
	ThreadDetails td = new ThreadDetails(threadIdent, threadName, execEnv, sysThr, threadID);
	return td;
    }

    /**
     * refObject is printed through ThreadDetails.toString, giving its name and exec-env address in
     * hex.
     */
    private static void handleException(String s,Object refObject,Exception e) {
	DvUtils.trace("*** Exception in "+s+" for"+refObject,0,true);
	DvUtils.trace(" Stack: "+e.toString(),0,true);
    }

    /**
     * Internal class
     */
    private static class ThreadDetails {
	/* Handy for fetching thread id. */
	private long thread_ident = 0;
	/* Java thread name. */
	private String thread_name = null;

	/* EXEC_ENV object */       
	private long execenv = 0;
	/* sys_thr object */           
	private long sys_thr = 0;
	/* we need the thread ID in hex,    */
	/* so it is kept as a String.       */
	private String thread_ID = null;

	/**
	 * monEnterAddr is filled once by the constructor; monWaitAddr is set only through addWaitMon.
	 */
	private long monEnterAddr = 0;
	private long monWaitAddr  = 0;
	private Vector monitorsOwned = new Vector();

	private ThreadDetails blockingThread = null;
	private boolean processed = false;
	/**
	 * Raised and lowered by incDeadlocked and decDeadlocked with no bounds, so it can go negative.
	 */
	private int deadlocked          = 0;

	/** Class constructor */
	public ThreadDetails(long threadIdent, 
			     String threadName, 
			     long execEnv,
			     long sysThr,
			     String threadID
			     ) {
	    thread_ident = threadIdent;
	    thread_name = threadName;
	    execenv = execEnv;
	    sys_thr = sysThr;
	    thread_ID = threadID;

	    // The system type chooses the sys_thread field name: type 1 reads enter_monitor, types 2
	    // and 3 read mon_enter, and any other type leaves the address at 0. A zero sysThr skips
	    // the read in every case.
	    switch (DvConsole.theDump.getSystemType()) {
		case 1:
		    if (sysThr != 0) {
			monEnterAddr = DvUtils.getControlBlockField("sys_thread", "enter_monitor", sysThr, as);
		    }
		    break;
		case 2:
		case 3:
		    if (sysThr != 0) {
			monEnterAddr = DvUtils.getControlBlockField("sys_thread", "mon_enter", sysThr, as);
		    }
		    break;
		default:
		    break;
	    }
	}

	/** Creates the details of a thread from its sys_thr address and name */
	public ThreadDetails(long sysThr, String threadName) {
	    // Records made this way have no ident or exec env, and a null thread id that getThreadID
	    // may fill in later.
	    this(0, threadName, 0, sysThr, null);
	}

	public long getThreadIdent()              { return thread_ident; }
	public String getThreadName()             { return thread_name; }
	public long getEE()                        { return execenv; }
	public long getSysThr()                    { return sys_thr; }
	public long getEnterMon()                  { return monEnterAddr;}

	public long getWaitMon() {return monWaitAddr;}
	public void addWaitMon(long monitor)   {
	    monWaitAddr = monitor;
	}

	public String getThreadID()     { 
	    // Fills the id lazily: when it is unknown and sys_thr is non-zero, the record filed under
	    // the same sys_thr key is asked for its id, which is copied here. With no match, null is
	    // returned.
	    if ((null == thread_ID) && 
		(0L != sys_thr)) {
		/* try to fill the thread id from the sys_thr struct, it may already */
		/* have been found */
		ThreadDetails thread = (ThreadDetails)threadsBySysthr.get(Long.toHexString(sys_thr));
		if (null != thread) {
		    thread_ID = thread.getThreadID();
		    return thread_ID;
		}
	    }
	    return thread_ID; 
	}

	public void addBlockingThread(ThreadDetails owner) { blockingThread = owner; }
	public ThreadDetails getBlockingThread() { return blockingThread; }

	public void incDeadlocked() {deadlocked += 1; }
	public void decDeadlocked() {deadlocked -= 1; }
	public int getDeadlocked()         { return deadlocked; }

	public boolean getProcessed()      { return processed; }
	public void setProcessed(boolean b) {processed = b;}
	/**
	 * Used by the exception traces to name the record.
	 */
	public String toString()           { return "thread name " + thread_name + " execenv " + Long.toHexString(execenv);}
    }
}
