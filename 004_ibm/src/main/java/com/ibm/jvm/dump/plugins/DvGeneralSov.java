/*
 * Identifies the JVMs in a dump and walks their Java heaps for the dump viewer. When a dump is
 * identified, onDumpIdentified picks the first thread with an execenv, settles the type
 * definitions and sets up JVM hints from the Jvm that execenv points to. It then sanity checks
 * every Java thread and records each distinct JVM in the console's shared vectors. A heap scan
 * resets the static counters and walks, in order, the thread local heaps, the middleware heap, the
 * transient heap, the system heap extents and the ACS class chain, passing accepted objects to
 * processFoundObject. That method fills the names index, the allocation bitmap and the address
 * sets, and the counts that checkForKnownObject and postDisOsInfo read until the next scan.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeFile;
import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvEnvData;
import com.ibm.jvm.dump.format.DvHeap;
import com.ibm.jvm.dump.format.DvObject;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.format.ReaderProxy;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * 
 * This class does two important functions as a part of the the DVE's interaction with
 * the dump:
 * 
 * When a dump is opened, the Dve invokes this class's onDumpIdentified().  This 
 * method locates a Java thread with an execenv, establishes the format file and
 * sets up the JVM hints for the JVM found there.
 *    A Sanity Check is done on the identified JVMs and they are established in an array that
 *    can be accessed through future SETs.  During this process a "current" JVM is identified
 *    to which future calls/processing will be directed to.
 * 
 * This class is also responsible for traversing all the heaps in the dump.
 * This is requested by DVE through the heapScan() 
 *
 */
public class DvGeneralSov extends CommandPlugin {
	/**
	 * Receives the sanity check messages when onDumpIdentified passes it to sanityCheck, which
	 * clears it first; sanityCheckDisplayFailure and onDumpIdentified copy it out.
	 */
	private static Vector sanityCheckVector = new Vector();
	/**
	 * Set by infoAboutJVMs from the FULLVERSION hint of the first JVM in the list and copied to
	 * DvConsole.fullVersion.
	 */
	public  static String fullVersion;
	/**
	 * Set to the most recently constructed instance.
	 */
	private static DvGeneralSov selfRef;

	//Begin TLH
	private static StringBuffer summarySB = null;
	/**
	 * Counters for Java threads with and without a main (MH) or transient (TH) cache block;
	 * heapScan zeroes them, traverseOneTLH increments them, and traverseEveryTLH reports them.
	 */
	private static long javaThreadsWithoutTLH = 0;
	private static long javaThreadsWithTLH    = 0;
	private static long javaThreadsWithoutTHTLH = 0;
	private static long javaThreadsWithTHTLH    = 0;
	/**
	 * Object totals per heap kind, each stored once its traversal ends; they are overwritten by
	 * the next scan.
	 */
	private static int threadLocalH = 0;
	private static int middlewareH = 0;
	private static int transientH = 0;
	private static int systemH = 0;
	private static int acsH = 0;
	/**
	 * Shared address space, reassigned from the "A" entry by the TLH routines and processInflMon.
	 * traverseMiddlewareHeap, traverseTransientHeap, processFoundObject, checkAllocbit, flipEAB
	 * and getObjectLength read it, so the TLH pass must run before them in a scan.
	 */
	private static DvAddressSpace as = null;
	
	// Set this to true to force the processing to display
	// detailed output
	private static boolean verboseTLH = false;
	//
	//End TLH
	private static int ptrLength = 4;

	/**
	 * Swapped counts come from bit 0 of an object's length word; totalObjectCount grows once per
	 * processFoundObject call.
	 */
	private static long totalSwappedObjectCount = 0;
	private static long totalSwappedObjectLength = 0;
	private static long totalObjectCount = 0;
	
	//Begin CH
	private static long startOfMHeap = 0;
	/**
	 * Bounds used by the extended allocation bitmap. createEAB sets all four from hints, and
	 * traverseMiddlewareHeap also assigns endOfMHeap from CURHEAPMAX.
	 */
	private static long endOfMHeap = 0;
	private static long startOfTransHeap = 0;
	private static long endOfTransHeap = 0;
	/**
	 * Set from the dump architecture in onDumpIdentified; they select 8- or 4-byte length words
	 * and the bit order inside an ALLOCBITS byte.
	 */
	private static boolean is64bit = false;
	private static boolean isBigEndian = false;

	/**
	 * Cached window of the dump's ALLOCBITS table: allocBitsBufferSize bytes starting at table
	 * byte offset allocBitsBufferStart. A start of Long.MAX_VALUE forces the first lookup to read.
	 */
	private static byte[] allocBitsBuffer;
	private static long allocBitsBufferStart;
	private static int allocBitsBufferSize = 2048;

	/* object history array size */
	private static long storedObjAddresses[] = new long[5];
	/**
	 * storedObjAddresses is a ring of the last five object addresses and soaPosition indexes the
	 * newest entry; objectHistory prints it in warnings.
	 */
	private static int soaPosition = 0;
	
	/**
	 * Empty, so getSyntax reports no commands for this plugin.
	 */
	private static String[] commandsSupported = new String[0];	
	
	/**
	 * The only suffix this plugin claims; heapScan does nothing unless DvUtils.getSuffix() returns
	 * it.
	 */
	private static final String[] mySuffixes = {"sov"};	
	/**
	 * Caches class names keyed by the method block or class descriptor object, so each class name
	 * is read from the dump once per traversal; traverseAllHeaps replaces it at the start of every
	 * scan.
	 */
	private static HashMap classNames = new HashMap();


 	// Debugging variables
 	static long hits = 0;
 	static long misses = 0;
 	
	/**
	 * Marks the plugin as handling dump identification and caches the pointer length that the
	 * object offset arithmetic below uses.
	 */
	public DvGeneralSov() {
		hasOnDumpIdentified = true;
		selfRef = this;
		ptrLength = DvUtils.pointerLength();
	}
	
	// *****************
	// sanityCheck
	// Checks every Java thread's execenv and the JVM it belongs to
	// *****************
	
	public boolean sanityCheck(Vector info) {
		// Walks every address space, process and thread. For each Java thread it checks that the
		// execenv lies in the dump and then validates its JVM; a failure clears the result, but
		// the walk goes on so info describes every thread.
		boolean bRet = true;
		Vector jvmsInDump = DvConsole.getJvmsInDump();
		
		// Reset the jvmsInDump vector in case this is an automation run
		// where previous runs have had multiple dumps handled and 
		// failures on subsequent dumps could leave this data corrupted.
		jvmsInDump.clear();
		// The three JVM vectors are index-aligned: entry i of each describes the same JVM, so they
		// must be cleared together.
		DvConsole.getJvmsInDumpAs().clear();
		DvConsole.getJvmsInDumpThread().clear();
		
		// When called from onDumpIdentified, info is sanityCheckVector itself; clearing it keeps
		// messages from an earlier dump out of this report.
		info.clear();
		DvAddressSpace[] as_array = DvConsole.theDump.getAddressSpaces();
		int nAsid = as_array.length;
		
		for (int i=0;i < nAsid;i++) {
			String asID = as_array[i].id();
			DvProcess[] pr_array = as_array[i].getProcesses();
			for (int j=0;j < pr_array.length;j++) {
				String prID = pr_array[j].id();
				DvThread[] thread_array = pr_array[j].getThreads();
				for (int k=0;k < thread_array.length;k++) {
					String thrID = thread_array[k].id();
					StringBuffer sb = new StringBuffer();
					sb.append(" (as=");sb.append(asID);
					sb.append(" pr=");sb.append(prID);
					sb.append(" thread= ");sb.append(thrID);sb.append(") ");
					// Label used in each message, e.g. " (as=1 pr=7 thread= 12) " for thread 12 of
					// process 7 in address space 1.
					String aptID = sb.toString();
					
					if (thread_array[k].isJava()) {						
						long lAddr = thread_array[k].eeAddress().getAddressAsLong();
						DvAddress ee_addr = as_array[i].createAddress(lAddr);

						// Only an execenv readable in the dump is formatted further; otherwise the
						// thread is reported and counted as a failure.
						if (DvUtils.checkAddressInDump(ee_addr, as_array[i])) {
							sb = new StringBuffer();
							sb.append("execenv 0x");
							sb.append(Long.toHexString(lAddr));
							sb.append(aptID); 
							sb.append("is in memory");
							info.add(sb.toString());
							if (!sanityCheckJVM(info, ee_addr, as_array[i], thread_array[k]))
								bRet = false;						
						} else {
							bRet = false;
							sb = new StringBuffer();
							sb.append("execenv 0x");
							sb.append(Long.toHexString(lAddr));
							sb.append(aptID); 
							sb.append("is NOT in memory");
							info.add(sb.toString());							
						}
					}
				}
			}
		}
		// Appends the JVM summary to info and sets the JVM#n and CURRJVM values from whatever
		// sanityCheckJVM registered.
		infoAboutJVMs(info);	
		return bRet;
	}
	
	/**
	 * Formats the execenv, derives its Jvm pointer and checks it lies in the dump. A JVM not yet
	 * listed gets its eyecatchers checked and is appended, with this address space and thread, to
	 * the three aligned vectors. A repeat is only reported, so the first thread found per JVM is
	 * the one recorded.
	 */
	private static boolean sanityCheckJVM(Vector info, DvAddress ee, DvAddressSpace as, DvThread thread) {
		boolean bRet = true;
		CTypeObject ee_cTO = DvUtils.formatAddrAsType(as, ee, "execenv");
		if (ee_cTO != null) {
			long jvmP = DvUtils.jvmFromExecenv(as, ee);
			DvAddress Dv_temp = new DvAddress(jvmP);
			if (DvUtils.checkAddressInDump(Dv_temp, as)) {
				info.add("   ... and this is at a valid memory address");
				Vector jvmsInDump = DvConsole.getJvmsInDump();
				boolean foundit = false;
				// Linear search by value; the loop stops at the first match.
				for (int i = 0 ;  i < jvmsInDump.size() && !foundit; i++) {
					long yLong = ((Long)jvmsInDump.get(i)).longValue();
					if (yLong == jvmP)
						foundit = true;
				}
				if (!foundit) {
					if (!checkJVMEyeCatchers(info, Dv_temp,as))
						bRet = false;
					// The three adds must stay together so the vectors keep the same length and
					// order.
					jvmsInDump.add(new Long(jvmP));
					Vector jvmsInDumpAs= DvConsole.getJvmsInDumpAs();
					Vector jvmsInDumpThread= DvConsole.getJvmsInDumpThread();
					jvmsInDumpAs.add(as);
					jvmsInDumpThread.add(thread);
				} else {
					StringBuffer sb = new StringBuffer();
					sb.append("   ... has same jvmP as a previous one (0x");
					sb.append(Long.toHexString(jvmP));
					sb.append(")");
					info.add(sb.toString());
				}
			} else {
				bRet = false;
				// The message offers a console command that formats this thread's execenv by hand.
				long lAddr = thread.eeAddress().getAddressAsLong();
				StringBuffer sb = new StringBuffer();
				sb.append("   ... and this is NOT at a valid memory address");
				sb.append("\n");
				sb.append("   ... OR has am invalid jvmP in the execenv");
				sb.append(" (try \"for 0x");
				sb.append(Long.toHexString(lAddr));
				sb.append(" as execenv\")");
				info.add(sb.toString());
			}
		} else {
			bRet = false;
			info.add("  .... Problem formatting execenv");
		}
		return bRet;
	}

	/**
	 * Writes a failure banner and then the saved sanity check lines, so sanityCheck must have
	 * filled sanityCheckVector first.
	 */
	public static void sanityCheckDisplayFailure(Vector v) {
		v.add(
			 "\nSanity check failure.\nSanity check output follows.\n" +
                "Could be: "+
				"\n    a corrupted dump or ..."+
				"\n    mismatch between types file and dump level or ..."+
				"\n    a bad types file.\n "+				
				"\nFurther investigation suggested.\n");
		for (int i = 0;i < sanityCheckVector.size();i++) {
			v.add(sanityCheckVector.get(i));
		}
	}
	
	/**
	 * For each registered JVM it sets a value named JVM#1, JVM#2 and so on to the hex address
	 * without 0x, and prints the GC, reset GC and signal state. One JVM is labelled STANDALONE;
	 * with several, the first is CURRENT and one OTHER heading precedes the second. The first JVM
	 * then becomes CURRJVM.
	 */
	public static void infoAboutJVMs(Vector output) {
		Vector jvmsInDump = DvConsole.getJvmsInDump();
		int jvmCount = jvmsInDump.size();
		if (jvmCount > 0) {
			for (int i=0;i < jvmCount;i++) {
				String valueName = "JVM#"+String.valueOf(i+1);
				String value = Long.toHexString(((Long)jvmsInDump.get(i)).longValue());
				DvUtils.setValue(valueName,value);
				
				if (i == 0 && jvmCount == 1)
					output.add("\nSTANDALONE JVM:");
				else if (i == 0 && jvmCount > 1) 
					output.add("\nCURRENT JVM:");
				else if (i == 1)
					output.add("OTHER JVM(s):");
				
				long jvm = ((Long)jvmsInDump.get(i)).longValue();
				// The Jvm of every entry is read through the current "A" address space rather than
				// the one stored for that JVM.
				DvAddressSpace DvAs = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump,"A");
				CTypeObject CTOjvm = new CTypeObject("Jvm",new DvAddress(jvm), DvAs);
				
				output.add("  address:             0x" + Long.toHexString(jvm));
				output.add("  currently_in_GC0:    " + isInGC(CTOjvm, DvAs));
				// Reset GC state is shown only when the JVM's anchor block reports it as
				// resettable.
				if (isResettable(CTOjvm, DvAs)) {
					output.add("  performing_reset_GC: " + isInResetGC(CTOjvm, DvAs));
				}
				output.add("  signal received:     "  + signalReceived(CTOjvm, DvAs) + "\n");
			}				
			// Now set the default jvm information
			long jvm = ((Long)jvmsInDump.get(0)).longValue();
			DvUtils.setValue("CURRJVM",Long.toHexString(jvm));
			fullVersion = DvUtils.getJVMHint(jvm,"FULLVERSION");
			// When the hint holds an address such as "0x1a2b3c", the version text is read from
			// that address, up to 128 bytes.
			if (fullVersion.startsWith("0x")) {
				fullVersion = DvUtils.remove0x(fullVersion);
				fullVersion = DvUtils.getStringFromAddress(fullVersion, 128);
			}
			output.add("fullVersion: "+ fullVersion+"\n");
			DvConsole.fullVersion =fullVersion;
		}
	}
	
	
	/**
	 * Checks the four-character eyecatcher of the Jvm header and of each component hanging off its
	 * facade. A mismatch or unreadable memory makes the result false, but the loop checks every
	 * pair so info lists all results.
	 */
	private static boolean checkJVMEyeCatchers(Vector info, DvAddress jvmP, DvAddressSpace as) {
		boolean bRet = true;
		// Pairs of field name and expected eyecatcher; the first pair names the Jvm header itself
		// rather than a facade field.
		String[] complist = {"MAIN","MAIN", 
							 "lk","LOCK",
							 "dg","DIAG",
							 "st","STOR",
						     "xm","XMGT",
							 "xe","XENG",
							 "cl","CLAS",
							 "ci","CORE"};
		
		// MAIN's eyecatcher is in the Jvm header, the others are in the
		// components hanging off the facade
		CTypeObject theJVM = new CTypeObject("Jvm",jvmP,as);
		CTypeObject facade = theJVM.getField("facade");
		long temp = facade.getAddr();
		info.add("   ... has facade at 0x" + Long.toHexString(temp));

		if (DvUtils.runningSystemIsEBCDIC())
			info.add("   ... running DvConsole on an ebcdic based runtime system");
		else
			info.add("   ... running DvConsole on an ascii based runtime system");
		
		CTypeObject CTO_eyecatcher = null;
		// Steps by two over the eight pairs, so i always points at a field name and i+1 at its
		// expected text.
		for (int i=0;i < complist.length;i+=2) {
			String cbName = complist[i];
			String expectedValue = complist[i+1];

			// Convert the expected value to EBCDIC when reading such a dump on an ascii system
			if (DvDump.SYSTEM_IS_OS390 == DvConsole.theDump.getSystemType() && !DvUtils.runningSystemIsEBCDIC()) {
				String newExpected = null;
				for (int j = 0; j < expectedValue.length(); j++) {
					boolean bDone = false;
					for (int k= 0xC0; k < 0x100 && !bDone; k++) {
						String s1 = DvUtils.byteToEbcdic.substring(k,k+1);  
						if (s1.equals(expectedValue.substring(j,j+1))) {
							bDone = true;
							char[] c = new char[] {(char)k};
							String s2 = new String(c);
							if (newExpected == null) {
								newExpected = s2;
							} else {
								StringBuffer sb = new StringBuffer();
								sb.append(newExpected);
								sb.append(s2);
								newExpected = sb.toString();
							}
						}
					}					
					// A character with no match in that range is written as "." and the check
					// fails, since the converted value can no longer equal the dump bytes.
					if (!bDone) {
						bRet = false;
						StringBuffer sb = new StringBuffer();
						sb.append(newExpected);
						sb.append(".");
						newExpected = sb.toString();
					}
				}
				expectedValue	= newExpected;
			}
			
			CTypeObject CTO_component = null;
			CTypeObject CTO_header = null; 
			CTO_eyecatcher = null;
			
			
			// Pair 0 reads the header of the Jvm; every other pair reads the header of the named
			// component.
			if (i==0)
				CTO_header = theJVM.getField("header");
			else {
				CTO_component = facade.getField(cbName);
				CTO_header = CTO_component.getField("header");
			}
			CTO_eyecatcher = CTO_header.getField("eyecatcher");
						
			byte byteEyeCatcher[];
			try {
				// Reads exactly as many bytes as the expected text has characters.
				byteEyeCatcher = as.readBytes(as.createAddress(CTO_eyecatcher.getAddr()),expectedValue.length());
				String s = null;
				// A non-z/OS dump viewed on an EBCDIC runtime has ASCII bytes, so they are decoded
				// as ASCII; the default charset is used if that encoding is unavailable.
				if (DvDump.SYSTEM_IS_OS390 != DvConsole.theDump.getSystemType() && DvUtils.runningSystemIsEBCDIC()) {
					try {
						s = new String(byteEyeCatcher,"ascii");
					} catch (UnsupportedEncodingException e) {
						s = new String(byteEyeCatcher);
					}
				} else {
					s = new String(byteEyeCatcher);
				}
				if (s.equals(expectedValue)) {
					StringBuffer sb = new StringBuffer();
					sb.append("   ... ");sb.append(cbName);
					sb.append(" had expected eyecatcher (");
					// The success line shows the unconverted name from the table, while the
					// failure line below shows the converted expected value.
					sb.append(complist[i+1]);sb.append(")");
					info.add(sb.toString());
				} else {
					StringBuffer sb = new StringBuffer();
					sb.append("   ... ");sb.append(cbName);
					sb.append(" had \"");sb.append(s);
					sb.append("\" rather than the expected eyecatcher (");
					sb.append(expectedValue);sb.append(")");
					info.add(sb.toString());
					bRet = false;
				}
			}
			catch (DvAddressException DvAe) {
				bRet = false;
				info.add("   ... unable to read MAIN eyecatcher memory");
			}
		}
		return bRet;
	}
	
	/**
	 * Chooses the thread that sets the dump's ASID, PID and THREAD values, settles the type
	 * definitions, and sets up JVM hints from that thread's Jvm. It then runs the sanity check and
	 * prints the JVM summary. It returns true once the type definitions are usable, even if the
	 * Jvm itself could not be formatted; it returns early without a sanity check only when no type
	 * definitions could be established.
	 */
	public boolean onDumpIdentified(DvDump dump, Vector output, Vector sanityCheckOut, String params) {
		DvUtils.writetoTrace(new StringBuffer(" Entry to DvGeneralSov:onDumpIdentified (").append(params).append(")").toString());
		boolean bRet = false;
		// Stored statically because the heap walks run later and read them.
		is64bit = DvUtils.is64BitSystem(dump.getArchitecture());
		isBigEndian = DvUtils.isBigEndian(dump.getArchitecture());
		
		DvAddressSpace[] as = dump.getAddressSpaces();
		// Find the first thread with a non-null ee address; some threads
		// may have a null ee address and there may be no threads at all.

		int nAsid = as.length;

		boolean bGoodAPTfound = false;
		int savedas = 0;
		int savedpr = 0;
		int savedth = 0;
		
		// Every loop condition tests bGoodAPTfound, so the search stops at the first thread in any
		// process with a non-zero execenv address and records its three indexes.
		for (int xx = 0; xx < nAsid && !bGoodAPTfound; xx++) {
			DvProcess[] proc = as[xx].getProcesses();
			for (int yy = 0; yy < proc.length && !bGoodAPTfound ; yy++) {
				DvThread[] threads = proc[yy].getThreads();
				if ((threads.length != 0) ) {
					for (int zz = 0; zz < threads.length && !bGoodAPTfound; zz++) {
						if (0 != threads[zz].eeAddress().getAddressAsLong()) {
							bGoodAPTfound = true;
							savedas = xx;
							savedpr = yy;
							savedth = zz;
						}
					} //threads
				}
			} //proc
		} //asid


		if (bGoodAPTfound) {
			// this should be thread (savedas, savedpr, savedth)
			DvUtils.setValue("ASID",as[savedas].id());
			DvProcess[] proc = as[savedas].getProcesses();
			DvProcess currProc = proc[savedpr];
			DvThread[] threads = currProc.getThreads();
			DvUtils.setValue("PID",currProc.id());
			DvThread currThread = threads[savedth];
			DvUtils.setValue("THREAD",currThread.id());	
				
			as[savedas].getMemRanges();
			
			boolean javaThreadFound = false;
			// Searches only the chosen process. The first thread that DvUtils confirms has an
			// execenv replaces currThread, which may differ from the thread found above.
			for (int i = 0;i < threads.length;i++) {
				if (0 != threads[i].eeAddress().getAddressAsLong()) {
					if (DvUtils.doesThisThreadHaveAnExecenv(threads[i],as[savedas])) {
								
						// Just record the jvm from the first thread with an execenv -
						// sanity checking will pick up problems from a multi-jvmset dump
					
						javaThreadFound = true;
						currThread = threads[i];
						DvUtils.setValue("THREAD",currThread.id());
						break;
					}    
				}            
			}

			if (javaThreadFound) {
				DvUtils.setValue("DUMP",params);			
				DvEnvData envData = null;
				envData = currProc.getEnvData();
				if (envData != null) {
					// The Java version from the environment data drives the choice of format file.
					String versionInfo = envData.javaVersion();
					// This will attempt to load a suitable formatfile based on the javaversion
					DvUtils.getCtypeFile(DvConsole.theDump, versionInfo);
				} else {
					DvUtils.writetoTrace(" EnvData is null ");
				}
				boolean bOK = false;
				byte[] typedefs = dump.getCTypedefs();
	
				// Kept so the in-core typedefs can still be used if loading a named format file
				// fails.
				byte[] saved_typedefs = typedefs;

				String formatFile = DvUtils.getValue("FORMATFILE"); 
				// A FORMATFILE setting discards the in-core typedefs so that the file load below
				// is attempted.
				if ( formatFile != null ) {
					output.add(" FORMATFILE is set ,named format file will be used if it can be found!");
					typedefs = null;
				}
				bOK = true;
				// Loading fails over to the in-core typedefs when they exist; otherwise bOK stays
				// false and the method returns early below.
				if (typedefs == null) {
					bOK = DvUtils.loadFormatFile(output);
					if (!bOK) {
						output.add(" Error establishing format file");
						output.add(" Use SET FORMATFILE= command and retry");
						if (saved_typedefs != null) {
							output.add(" Incore typedefs defaulted to");
							typedefs = saved_typedefs;
							bOK = true;
						}
					}
				}

				// Whenever in-core typedefs remain in effect, the outcome is forced to success and
				// reported.
				if (typedefs != null) {
					CTypeFile c = new CTypeFile(typedefs);
					if ((c != null) & (saved_typedefs != null)) {
						bOK = true;
						output.add("Using typedefs from core...");
					}
				}
					
				// From here bRet is true; the rest only locates the Jvm and reports problems
				// through output.
				if (bOK) {
					bRet = true;
					// Now set up the jvm in use
					DvAddress ee_addr = as[savedas].createAddress(currThread.eeAddress().getAddressAsLong());
					if (DvUtils.checkAddressInDump(ee_addr,as[savedas])) {
						CTypeObject ee_cTO = DvUtils.formatAddrAsType(as[savedas], ee_addr, "execenv");
						if (ee_cTO != null) {
							CTypeObject jvmP_cTO = ee_cTO.getField("jvmP");
							if (jvmP_cTO != null) {
								// remove nulls, the @ sign and 0x to leave the hex address
								String s = jvmP_cTO.toString();

								if (s.startsWith("null ")) s = s.substring(5);
								if (s.startsWith("(null) ")) s = s.substring(7);
								s = DvUtils.removeAtSign(s);
								s = DvUtils.remove0x(s);
								DvAddress jvmAddr = null, jvmPAddr = null;
								boolean goodJvmP = true;
								
								try {
									// This is the address of the jvmP field's target as printed;
									// readPointer below dereferences it to reach the Jvm.
									jvmPAddr = as[savedas].createAddress(DvUtils.hexToLong(s));
								}
								catch (java.lang.NumberFormatException e)
								{
									goodJvmP = false;
									DvUtils.writetoTrace(new StringBuffer(" DvConsole:setTheDump -String")
											.append(" returned for jvmP_cTO is:<<")
											.append(s).append(">>").toString());
									output.add("\n jvmP addressing failure");

								}

								CTypeObject jvm_cTO = null;
								if (goodJvmP)
								{
									try
									{
										// On a read failure jvmAddr stays null, so the Jvm is not
										// formatted and "Unable to format Jvm!" follows.
										jvmAddr = as[savedas].readPointer(jvmPAddr);
									}
									catch(DvAddressException e)
									{
										if (output != null)
											output.add("\n jvmP addressing failure");
									}

									if (jvmAddr != null)
										jvm_cTO = DvUtils.formatAddrAsType(as[savedas],jvmAddr,"Jvm");
								}
					            	
								if (jvm_cTO != null) {
									// Sets up the hints (heap bases, limits, global pointers) that
									// the heap traversal methods look up later.
									DvUtils.setupJVMHints(jvm_cTO,jvmAddr.getAddressAsLong(),as[savedas]);
								} else {
									if (output != null)
										output.add(" Unable to format Jvm!");
								}
							} else {
								if (output != null)
									output.add(" Unable to get jvmP!");
							}
						}
					} else {
						DvUtils.writetoTrace(" execenv was 0");
						output.add(" execenv was 0!");
					}
				} else {
					// The only path that skips the sanity check and the JVM summary.
					output.add("  Error establishing format file");
					return bRet;
				}
			} else {
				output.add(" No ExecEnv eyeCatchers found in dump");
			}
		} else {
			// there were NO threads in the dump !!!!!
			output.add(" No Java threads found in dump");
		}
		
		// Runs even when no Java thread or Jvm was found, so the JVM vectors and CURRJVM always
		// reflect this dump.
		if (!sanityCheck(sanityCheckVector))
			sanityCheckDisplayFailure(output);
		else
			output.add("\nSanity check passed (use \"SANCHK Verbose\" for details)");
		
		// Gives the caller its own copy of the detailed sanity messages, separate from the summary
		// in output.
		if (sanityCheckVector.size() > 0) {
			for (int i = 0; i < sanityCheckVector.size();i++) {
				sanityCheckOut.add(sanityCheckVector.get(i));
			}
		}	
		
		Vector jvmsInDump = DvConsole.getJvmsInDump();
		int jvmCount = jvmsInDump.size();
		// With no JVM registered, later commands that rely on the JVM hints are likely to fail,
		// hence the warning.
		if (jvmCount == 0)
		    output.add(
				"\n    WARNING"	+
				"\n*   No jvms were uncovered in this dump   " +
				"\n*" +
				"\n*   Highly likely that futher errors will occur");
			
		if (jvmCount > 1) {
			output.add(			
				"\n******* JVM Sets detected *************" +
				"\n*" +
				"\n* " + jvmCount + " Jvms found" +
				"\n* \"SET\" will display information    " +
				"\n* on which JVM is currently targetted " +
				"\n* and what JVMs are available.        " +
				"\n* \"set jvm\" may also be useful.     " +
				"\n******* JVM Sets detected ************");
		}
		
		// The summary printed here is the same one sanityCheck already appended to the sanity
		// check messages.
		if ( jvmCount > 0 ) {
			infoAboutJVMs(output);
		} else {
			// "-1" records that no current JVM exists.
			DvUtils.setValue("CURRJVM","-1");
		}
		
		DvUtils.writetoTrace(" Exit from DvGeneralSov:onDumpIdentified");
		return bRet;
	}

	public String pluginName() {
		return "General Soverign plugin";
	}

	public String[] getSyntax() {
		return commandsSupported;
	}
	
	/**
	 * Scans only when the current suffix is "sov"; otherwise it returns false and leaves all state
	 * alone. Before scanning it clears every static counter, history and address set so one scan's
	 * results never mix with the last.
	 */
	public Boolean heapScan(DvHeap dvHeap) {
		Boolean bResult = new Boolean(true);
		String s = DvUtils.getSuffix();
		if ("sov".equals(s)) {
			// The key structures we need
			extendedAllocBits = null;
			allocBitsAddress = 0;	
			storedObjAddresses[0] = 0;
			storedObjAddresses[1] = 0;
			storedObjAddresses[2] = 0;
			storedObjAddresses[3] = 0;
			storedObjAddresses[4] = 0;
			soaPosition = 0;
			totalSwappedObjectCount = 0;
			totalSwappedObjectLength = 0;
			totalObjectCount = 0;
			systemHeapHashByAddr.clear();
			acsHeapHashByAddr.clear();
			lockedObjects = new Vector();
			totalLockedObjectCount = 0;
			totalHMObjectCount = 0;
			totalArrayObjectCount = 0;
			totalHObjectCount = 0;
			javaThreadsWithoutTLH = 0;
			javaThreadsWithTLH = 0;
			javaThreadsWithoutTHTLH = 0;
			javaThreadsWithTHTLH = 0;
			DvHeap.reset();

			boolean b = traverseAllHeaps(dvHeap);
			bResult = new Boolean(b);
		} else {
			bResult = new Boolean(false);
		}
		return bResult;
	}

	public String[] getSuffixes() {
		return mySuffixes;
	}
	
	/**
	 * Opens the names index if needed, then runs the five traversals in a fixed order and returns
	 * true whatever they find.
	 */
	private boolean traverseAllHeaps(DvHeap dvHeap) {
		DvUtils.writetoTrace("Entry:DvGeneralSov.traverseAllHeaps()");
		Object gui = null;

		if (DvObjectsCommands.namesIndexFile == null) {
			DvObjectsCommands.openNamesIndexFile();
		}
		// These locals are separate from the static counters of the same names; they are not read
		// afterwards.
		long totalObjectCount      = 0;
		long totalLockedObjectCount = 0;
		long totalSwappedObjectCount = 0;
		long totalSwappedObjectLength = 0;

		DvConsole.bHeapTraversalInprogress = true;
		// A fresh cache keeps class names from a previous dump out of this scan.
		classNames = new HashMap();
		// The TLH pass must come first because it sets the static address space that the
		// middleware and transient passes use for their hint lookups.
		traverseEveryTLH(dvHeap);
		traverseMiddlewareHeap(dvHeap);
		traverseTransientHeap(dvHeap);
		traverseSystemHeaps(dvHeap);
		traverseACSHeap(dvHeap);
		DvUtils.writetoTrace("Exit:1 DvGeneralSov.traverseAllHeaps()");
		return true;
	}

	//***************** Thread Local Heap routines *********************
	private static void traverseEveryTLH(DvHeap dvHeap) {
		// Walks the cache blocks of every Java thread in the current JVM, in process and thread
		// order, then prints the per-thread counts and stores the object total in threadLocalH.
		DvUtils.writetoTrace("Entry:DvGeneralSov.traverseEveryTLH()");
		// Walks the thread local heaps of every Java thread in the current JVM
		int objectCount  = 0;
		// Returns before any output or counting when no dump is open.
		if (DvConsole.theDump == null) {
			dvHeap.doOutput("Unable to comply as no Dump opened yet\n",true);
			return;
		}
		DvDump theDump = DvConsole.getCurrentDump();
		as = (DvAddressSpace)DvUtils.getAPT(theDump,"A");
	
		String statusText = "\nTraversing Thread Local Heaps \n"; 
		dvHeap.doOutput(statusText,true);
		
		// Stores the range of every Thread Local Heap (cache) block
		Vector ranges=new Vector();
		try {
    		
			DvProcess allProcesses[]=as.getProcesses();
    	
			for(int i=0;i<allProcesses.length;i++){
    		
				DvThread allThreads[]=allProcesses[i].getThreads(); 
	    		
				// The thread index passed down is its position within its process, so it
				// identifies a thread only within one process.
				for (int j=0;j<allThreads.length;j++){
					//Begin TLH
					if (allThreads[j].isJava()) {
						// java thread - traverse its cache blocks
						if (DvUtils.threadWithinCurrentJVM(allThreads[j])) {
							// Threads of other JVMs in a JVM set are skipped, so the counts cover
							// only the current JVM.
							objectCount += traverseOneTLH(allThreads[j],j,ranges,dvHeap);
						}
					} else {
						if (verboseTLH) {
							String sText = new StringBuffer()
							               .append("        ").append(allThreads[j])
                                           .append(" non-Java thread").toString();
							dvHeap.doOutput(sText,true);
							
						}
					}
					//End TLH
	    	       } // Loop threads
	    	} // Loop Process 
	    } catch(Exception e){
			String s = new StringBuffer()
	                   .append("*** Exception received while traversing TLH - ")
                       .append(e.getMessage()).toString();
	    	dvHeap.doOutput(	"Unable to comply as no Dump opened yet\n" ,true);
	    	e.printStackTrace();
	    }
	    // These counters are static and are reset by heapScan before each scan.
	    String stat = new  StringBuffer()
	                  .append("\n        ").append(javaThreadsWithoutTLH).append(" of ")
	                  .append(javaThreadsWithTLH+ javaThreadsWithoutTLH)
	                  .append(" java threads did not have TLH cache blocks\n")
	                  .append("        ").append(javaThreadsWithoutTHTLH)
	                  .append(" of ").append(javaThreadsWithTHTLH+javaThreadsWithoutTHTLH)
	                  .append(" java threads did not have TH-TLH cache blocks\n")	                  
	                  .append("TLH finished - ").append(objectCount)
	                  .append(" objects\n").toString();
	    dvHeap.doOutput(stat,true);
		// Only objects found in cache blocks are counted here; heap objects are counted by the
		// later passes.
		threadLocalH = objectCount;
		DvUtils.writetoTrace("Exit:2 DvGeneralSov.traverseEveryTLH()");
	} //end thread Cache Traversal

	/**
	 * Examines the main (MH) and transient (TH) allocation caches of one thread's execenv. For
	 * each, a zero cache_block counts the thread as without a block. Otherwise objects start at
	 * cache_block + cache_size and the block ends at cache_block + cache_orig_size; e.g. block
	 * 0x1000, orig size 0x800, size 0x300 gives objects from 0x1300 to 0x1800. Returns the number
	 * of objects walked.
	 */
	private static int traverseOneTLH(DvThread aThread,int thread_index,Vector ranges,DvHeap dvHeap) {
		DvUtils.writetoTrace("Entry:DvGeneralSov.traverseOneTLH()");

		int objectCount = 0;
		DvAddress Dv_temp = null;
		long cache_block_addr = 0;
		long cache_size = 0;
		long cache_orig_size = 0;
		int MH = 0;
		int TH = 1;
		long objLenMask;
		// Clears the three low flag bits and the top two bits of a length word; e.g. a 32-bit word
		// 0x00000041 gives length 0x40, with bit 0 showing the object is swapped.
		if (DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture()))
    		objLenMask = 0x3ffffffffffffff8L;
    	else
    		objLenMask = 0x3ffffff8L;
    	
		as = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump,"A"); 
		CTypeObject ee = new CTypeObject("execenv",aThread.eeAddress(),as);

		if (ee == null || as == null || aThread == null) {
			String stat = "        *** Warning: Unable to process TLH for thread - unexpected NULL variable"; 
			dvHeap.doOutput(stat,true);
			DvUtils.writetoTrace("Exit:1 DvGeneralSov.traverseOneTLH(DvThread, int, Vector)");
			return 0;
		}

		// A thread with a zero execenv address has no caches to read.
		if (aThread.eeAddress().getAddressAsLong() == 0) {
			DvUtils.writetoTrace("Exit:2 DvGeneralSov.traverseOneTLH(DvThread, int, Vector) Warning: ee address is ZERO - thread ignored.");
			return 0;
		}
		
		// Two passes: heap 0 (MH) uses alloc_cache and heap 1 (TH) uses TH_alloc_cache.
		for(int heap=MH;heap<=TH;heap++) {
			
			CTypeObject CTOtc = null;
			String THString = "";
			if (heap == MH) {
				CTOtc = ee.getField("alloc_cache.c.tc");
				THString = "MH-";
			}else {
				CTOtc = ee.getField("TH_alloc_cache.c.tc");
				THString = "TH-";
			}
			if (CTOtc == null) {
				String stat = "*** Error: Unable to get tc in DvGeneralSov.traverseOneTLH()"; 
				dvHeap.doOutput(stat,true);
			} else {
				
				CTypeObject CTO_cache_block = CTOtc.getField("cache_block");
				CTypeObject CTO_cache_size = CTOtc.getField("cache_size");
				CTypeObject CTO_cache_orig_size = CTOtc.getField("cache_orig_size");
				CTypeObject CTO_cache_busy = CTOtc.getField("cache_busy");
				
				if (CTO_cache_block == null || CTO_cache_size == null || 
					CTO_cache_orig_size == null || CTO_cache_busy == null) {
					String stat = "*** Error: Unexpected NULL variable in DvGeneralSov.traverseOneTLH()"; 
					dvHeap.doOutput(stat,true);
				}else {
					try {
						Dv_temp = as.readPointer(as.createAddress(CTO_cache_block.getAddr()));
						if (Dv_temp == null) {
							cache_block_addr = 0;
							DvUtils.trace(new StringBuffer().append("*** Unexpected event while getting cache block" +
																" for ").append(THString).append("TLH").append("\n")
																.append(" thread id is ").append(aThread.id()).append("(")
																.append(aThread.getThreadName(as)).append(")").append("\n")
																.append("The Address pointed to by the cache_block was 0.")
																.append("\nMight be worthy of further investigation")
																.toString(), 0, true);
						}else{
							cache_block_addr = Dv_temp.getAddressAsLong();
						}
					// continue moves straight to the next cache, so a missing block is counted but
					// never walked.
					if (cache_block_addr == 0) {
						if (heap==MH) {
							javaThreadsWithoutTLH=javaThreadsWithoutTLH+1;
						} else {
							javaThreadsWithoutTHTLH=javaThreadsWithoutTHTLH+1;
						}
						continue;
					} else {
						cache_size = as.readInt(as.createAddress(CTO_cache_size.getAddr()));
						cache_orig_size = as.readInt(as.createAddress(CTO_cache_orig_size.getAddr()));
						
						
						String stat = new StringBuffer().append("        ").append(THString).append("TLH cache block ")
								.append("located at 0x").append(Long.toHexString(cache_block_addr)).append(" for thread ")
								.append(aThread.id()).append(" ee=0x").append(Long.toHexString(ee.getAddr())).toString();
						dvHeap.doOutput(stat,true);
						if (heap == MH) {
							javaThreadsWithTLH += 1;
						} else {
							javaThreadsWithTHTLH += 1;
						}

						// Records the block's full range and owning thread index in the caller's
						// vector.
						Range r = new Range(cache_block_addr,cache_block_addr + cache_orig_size,thread_index);
						ranges.add(r);
					}
					} catch(Exception e) {
						String stat = new StringBuffer().append("*** Unexpected exception while getting cache block ")
								.append("for ").append(THString).append("TLH : thread id is ")
								.append(aThread.id()).append("(").append(aThread.getThreadName(as)).append(")\n")
								.append("    Exception type = ").append(e.getMessage()).toString();
						dvHeap.doOutput(stat,true);
						e.printStackTrace();
					}
					long liveObjectsInTLH = 0;
					// Equal sizes mean no object has been allocated yet; a zero cache_size puts
					// the start at the block base and is reported rather than walked.
					if (cache_orig_size == cache_size ){
						// Nothing has been allocated in this cache block yet !!!!
						if (verboseTLH) {
							String stat = new StringBuffer().append("        Nothing in ").append(THString)
							.append("TLH for Thread ").append("(").append(aThread)
							.append(")").toString();
							dvHeap.doOutput(stat,true);
						}
					}else if (0 == cache_size) {
						if (verboseTLH) {
						String stat = new StringBuffer().append("        cache_size is zero ")
						.append(THString).append("TLH for Thread ").append("(").append(aThread)
						.append(")").toString();
						dvHeap.doOutput(stat,true);
						}
					}else{
						// We need to now process each object within the cache block for
						// a thread
						if (verboseTLH) {
							String stat = new StringBuffer().append("        Objects in ").append(THString)
							.append("TLH for Thread ").append("(").append(aThread)
							.append(")").toString();
							dvHeap.doOutput(stat,true);
						}
						// Objects begin at cache_block + cache_size
						long objPointer = cache_block_addr+cache_size;
						//we should have a pointer at this memory location
						int cache_busy = 0;
						long objLen = 0;
						try{
						// cache_busy is read only to explain a skipped block in the message below.
						cache_busy = as.readInt(as.createAddress(CTO_cache_busy.getAddr()));				
						Dv_temp = as.readPointer(as.createAddress(objPointer));
						objLen = Dv_temp.getAddressAsLong();
						// Only the first object's length is checked here; the block walk re-reads
						// every length.
						objLen = objLen & objLenMask;
						}catch(DvAddressException dvAE){
							dvAE.printStackTrace();
						}
						
						if (verboseTLH) {
							String stat = new StringBuffer().append("        ").append(THString)
							.append("TLH objects begin at : 0x").append(Long.toHexString(objPointer)).toString();
							dvHeap.doOutput(stat,true);

						}
						// A zero length first object means the cache entry is not usable,
						// so the block is skipped
						if (0 != objLen){
							// After the walk the block is registered with DvHeap as a sub-heap
							// named MH- or TH- with its live object count.
							liveObjectsInTLH = traverseOneTLHCacheBlock(aThread, objPointer, cache_block_addr+cache_orig_size,THString, dvHeap);
							dvHeap.createSubHeap(cache_block_addr,cache_block_addr+cache_orig_size, THString,aThread,liveObjectsInTLH,false);
							objectCount += liveObjectsInTLH;
						}
						else
						{
							// Definitely don't want to process it, but just tell the user
							// about it - may be a dump taken while this thread was in here
							// in the middle of tlh-ing an object.
							String stat = new StringBuffer().append("      TLH starting at 0x").append(Long.toHexString(cache_block_addr))
											.append(" ignored \n     Dump may well have been taken while this thread was in process of allocating object")
											.append("\n        ").append(THString).append("TLH objects begin at : 0x")
											.append(Long.toHexString(objPointer)).toString();
							// The message depends on whether the cache_busy flag was set when the
							// dump was taken.
							if (cache_busy != 0)
								stat = stat + "\n   cache_busy flag was set (EXPECTED)";
								else
							stat = stat + "\n   cache_busy flag was NOT set (NOT EXPECTED)";
							dvHeap.doOutput(stat,true);
						}
					}
				}
			}
		}
		DvUtils.writetoTrace("Exit:3 DvGeneralSov.traverseOneTLH(DvThread, int, Vector)");
		return objectCount;
	}
		
	
	/**
	 * Walks consecutive objects from objPointer to endOfCacheBlock. Each starts with a
	 * pointer-sized length word whose masked value is its total size, and the object body follows
	 * ptrLength bytes later. The walk stops at a zero length, at an object that would pass the
	 * block end, or on an exception, and returns the count walked.
	 */
	private static int traverseOneTLHCacheBlock(DvThread aThread, long objPointer, long endOfCacheBlock,String THString, DvHeap dvHeap) {
		DvUtils.writetoTrace("Entry:DvGeneralSov.traverseOneTLHCacheBlock(DvThread,long,long,String)");

		int objectCount = 0;
		// Reset the object history
		storedObjAddresses[0] = 0;
		storedObjAddresses[1] = 0;
		storedObjAddresses[2] = 0;
		storedObjAddresses[3] = 0;
		storedObjAddresses[4] = 0;
		soaPosition = 0;
		
		DvAddress Dv_temp = null;
		as = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump,"A");		
		// The proxy is moved to each object's address in the loop before any reads.
		ReaderProxy reader = new ReaderProxy(as);
		
		long objLenMask;
		long swapMask;
		if (DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture())) {
    		objLenMask = 0x3ffffffffffffff8L;
			// Bit 0 of the length word marks a swapped object on both pointer sizes.
			swapMask = 1;
		} else {
    		objLenMask = 0x3ffffff8L;
			swapMask = 1;
		}
  	
    	try {
    		long objLen;
    		for  (;objPointer < endOfCacheBlock;objPointer += objLen) {
				reader = ReaderProxy.getProxy(reader, new DvAddress(objPointer));
    			long locknFlags = 0;
				long methods = 0;
				long obj = 0;
				objLen = 0;
				CTypeObject object = null;
				boolean bIsSwapped = false;

    			try {
				    objLen = reader.readPointer(as.createAddress(objPointer));
					if (1 == (objLen & swapMask)) {
						bIsSwapped = true;
					}
				    objLen = objLen & objLenMask;
				    // A zero length would never advance the pointer, so it ends the walk.
				    if (0 == objLen) break;
					// Example: an object at 0x17f0 with length 0x20 ends at 0x1810, past a block
					// ending at 0x1800, so it is reported and the block scan stops.
					if (objLen + objPointer > endOfCacheBlock) {
						String badObj = new StringBuffer()
							.append("\n WARNING \n")
							.append("  The object at 0x").append(Long.toHexString(objPointer)).append("\n")
							.append("   in TLH for thread ").append(aThread.id()).append("\n")
							.append("   has a length of 0x").append(Long.toHexString(objLen)).append("\n")
							.append("    ... and this takes it past the end of the cache_block (0x")
							.append(Long.toHexString(endOfCacheBlock)).append("\n")
							.append(" This may be due to heap corruption or (more likely) that the \n")
							.append("\tdump has cbeen taken in the middle of a GC cycle.\n")
							.append(objectHistory()).append("\n")
							.append(" THIS OBJECT WAS IGNORED AND SCAN OF THIS TLH TERMINATED")
							.append("\n").toString();
					     dvHeap.doOutput(badObj,true);
					     break;
					}						
    				// The object body begins after the length word, so all its fields are read
    				// relative to objPointer + ptrLength.
    				object = new CTypeObject("Hjava_lang_Object",as.createAddress(objPointer + ptrLength),as);
    				CTypeObject CTOLocknFlags = object.getField("locknflags");
    				locknFlags = reader.readPointer(as.createAddress(CTOLocknFlags.getAddr()));
    				// Only the low 32 bits of locknflags are kept, so 64-bit dumps decode the same
    				// flag layout.
    				locknFlags = locknFlags & 0xffffffffL;

    				CTypeObject CTOMethods = object.getField("methods");
    				methods = reader.readPointer(as.createAddress(CTOMethods.getAddr()));
    				CTypeObject CTOObj = object.getField("obj");
    				obj = reader.readPointer(as.createAddress(CTOObj.getAddr()));
    			} catch (DvAddressException DvAe) {
					String stat = new StringBuffer().append("*** Unexpected exception processing an object in ")
								.append(THString).append("TLH\n")
								.append("    objPointer=").append(objPointer).toString();
    				dvHeap.doOutput(stat,true);
    				DvAe.printStackTrace();
    			}
    			boolean isAnArray = false;
				// Bit 1 of locknflags marks an array; it only changes the verbose output.
				if ((locknFlags & 2) != 0) {
					isAnArray = true;
				}
    			
    			
    			DvObject o = new DvObject();
    			o.methods = methods;
    			o.obj = obj;
    			o.heapName = new StringBuffer().append(THString).append("TLH:0x")
				             .append(Long.toHexString(aThread.eeAddress().getAddressAsLong())).toString();
    			o.length = objLen;
    			o.address = object.getAddr();
    			o.locknflags = locknFlags;
				// Advances the ring index, wrapping from 4 back to 0, and stores the newest
				// length-word address there for objectHistory.
				soaPosition = soaPosition + 1;
				if (soaPosition == 5) {
					soaPosition = 0;
				}
				storedObjAddresses[soaPosition] = objPointer;
    			processData(o, dvHeap, reader);

    			if (verboseTLH) {
    				if (isAnArray) {
    					String stat = new StringBuffer().append("            Array  @ 0x").append(Long.toHexString(objPointer + ptrLength))
								.append(" (length=0x").append(Long.toHexString(objLen)).append(") - ").append(o.type)
								.append("[").append(methods).append("]").toString();
						dvHeap.doOutput(stat,true);
    				} else {
    					String stat = new StringBuffer().append("            Object @ 0x")
    								.append(Long.toHexString(objPointer + ptrLength)).append(" (length=0x")
    								.append(Long.toHexString(objLen)).append(") - ").append(o.type).toString();
						dvHeap.doOutput(stat,true);
    				}				
    			}
				if (verboseTLH) {
					String stat = new StringBuffer().append("            *** putting: ")
							.append(Long.toHexString(objPointer + ptrLength)).append(", ")
							.append(totalObjectCount).toString();
					dvHeap.doOutput(stat,true);
				}
				// The length-word address is passed with isEAB true, so the object is also marked
				// in the extended allocation bitmap.
				processFoundObject(objPointer, true, (short)0, objLen, bIsSwapped, dvHeap, reader);
    			objectCount +=1;

    			if (bIsSwapped) {
    				totalSwappedObjectCount += 1;
    				totalSwappedObjectLength += objLen;
    			}
    		}
    	} catch (Exception e) {
    		String stat = new StringBuffer().append("*** Unexpected exception received while examining items on ")
								.append(THString).append("TLH\n")
								.append("  Thread=").append(aThread)
								.append(", objectPointer=").append(objPointer)
								.append(", endOfCacheBlock=").append(endOfCacheBlock).toString();
    		dvHeap.doOutput(stat,true);
    		e.printStackTrace();
    	}
    	DvUtils.writetoTrace("Exit:1 DvGeneralSov.traverseOneTLHCacheBlock(DvThread,long,long,String)");
    	return objectCount;
	}

	/**
	 * A heap address range with the owning thread index, or -1 for system heap extents.
	 */
	private static class Range  {
		protected long start;
		protected long end;
		protected long index;

		protected Range(long start, long end, long index){
			this.start = start;
			this.end = end;
			this.index = index;
		}
	}

// Heap processing utilities

	private static void processData(DvObject o,DvHeap dvHeap, ReaderProxy reader){
		// Decodes locknflags into the DvObject's type and lock fields. An all-ones upper 24 bits
		// marks a shared class lock and, like zero, means unlocked. Otherwise bit 31 selects thin
		// layout (entry count in bits 8-15, owning thread id in bits 16-30) or inflated layout
		// (monitor index in bits 8-30). Example: 0x00050300 is thin with entry count 3 and thread
		// id 5, so lock is true.
		DvUtils.writetoTrace("Entry:DvGeneralSov.processData(ObjectDetails)");
		o.type = processTypes(o);
		o.lock = false;
		o.lkSharedClassLockFlags = false;
		long special_locknflags = o.locknflags & 0xFFFFFF00L;
		if (special_locknflags == 0xFFFFFF00L) {
			o.lkSharedClassLockFlags = true;
		}
        if (0 == o.locknflags || special_locknflags == 0xFFFFFF00L) {
			o.entryCount = 0;
			o.threadId = 0;
			o.monitorIndex = 0;
			o.inflMon = 0;
			o.lock = false;
		} else {
			// Only the fields of the chosen layout are assigned; the other layout's fields keep
			// whatever o already held.
			o.shapeBit = processShapeBit(o);
			if (0 == o.shapeBit) {
				o.entryCount = processEntryCount(o);
				o.threadId = processThreadId(o);
			} else {
				o.monitorIndex = processMonitorIndex(o);
				o.inflMon = processInflMon(o, dvHeap);
			}
        	if (0 != o.threadId || 0 != o.entryCount || 0 != o.monitorIndex)
        	    o.lock = true; 
        }
        // The name is read from the dump at o.address, which must already be the object body
        // address.
        o.objectName = processObjectName(o, dvHeap, reader);
        o.className = processClassName(o);
        DvUtils.writetoTrace("Exit:1 DvGeneralSov.processData(ObjectDetails)");
	}
	
	
	/**
	 * Records one object whose length word is at runningPos. It writes the names index until it
	 * has been built, then marks the object in the extended bitmap for alloc-checked heaps or in
	 * an address set for the others. It also counts locked, array and total objects. It returns
	 * false only when flipEAB finds the object already marked, which traverseHeap treats as a
	 * reason to stop.
	 */
	private static boolean processFoundObject(long runningPos, boolean isEAB, short heapId, long objLength, boolean bIsSwapped, DvHeap dvHeap, ReaderProxy reader) {
		DvUtils.writetoTrace("Entry:DvGeneralSov.processFoundObject: 0x "
			+ Long.toHexString(runningPos) + " : " + isEAB + " : " + objLength);
		boolean bRet = true;
		String name = "";
		
		if (!DvObjectsCommands.names_index_built) {
			// Swapped objects are indexed under the name "+IsSwapped+" instead of having a name
			// read, so "dis obj(+IsSwapped+)" can list them.
			if (!bIsSwapped) {
				name = processObjectName(runningPos + ptrLength, as, dvHeap, reader);
			} else {
				name = "+IsSwapped+";
			}
			DvObjectsCommands.namesIndexFile.write(name, runningPos, heapId, objLength);
		}


		/* Extended device for ALLOCBITS */
		if (isEAB) {
			bRet = flipEAB(runningPos);
		} else {
			// Only heap id -4, the first system extent, goes to the system set; every other id,
			// including -5 and below from later extents and -2 from the ACS chain, goes to the ACS
			// set.
			if (heapId == -4) {
				systemHeapHashByAddr.add(new Long(runningPos));
			} else {
				acsHeapHashByAddr.add(new Long(runningPos));
			}
		}


		// Check for locked objects
		long locknflags = 0;
		try {
			// locknflags is the second word after the length word: length word, methods, then
			// locknflags.
			locknflags = reader.readInt(as.createAddress(runningPos + ptrLength * 2));
		} catch (DvAddressException e) {
			DvUtils.writetoTrace("Continue:1 DvGeneralSov.processFoundObject(long,boolean,short,long) DvAddressException");
		}

		long special_locknflags = locknflags & 0xFFFFFF00L;
		// An object counts as locked when its flags are non-zero, not the shared class pattern,
		// and any of bits 11-31 is set.
		if (locknflags != 0 && special_locknflags != 0xFFFFFF00L) {
			long tLocknflags = locknflags & 0xFFFFF800L;
			if (tLocknflags != 0) {
				lockedObjects.add(new Long(runningPos));
				totalLockedObjectCount += 1;
			}
		}

		// Count arrays
		if (locknflags != 0) {
			// Bit 1 again marks an array.
			int t= (int)locknflags & 0x2;
			if (t==2) {
				totalArrayObjectCount += 1;
			}
		}

		totalObjectCount += 1;				     		

		DvUtils.writetoTrace("Exit:1 DvGeneralSov.processFoundObject(long,boolean,short,long)");
		return bRet;
	}
	
	/**
	 * Returns null when i is at or past the end of the locked object list from the last scan.
	 */
	public static Long getLockedObject(int i) {
		Long retLong = null;
		if (i < lockedObjects.size())
			retLong = (Long)lockedObjects.get(i);
		return retLong;
	}
	/**
	 * Hands out the live vector, so callers see whatever the next scan puts in it.
	 */
	public static Vector getLockedObjectsVector() {
		return lockedObjects;
	}
	
	/**
	 * Builds a description from locknflags. The low three bits give a hash or array prefix and
	 * bits 3-7 give the element type. Example: 0x12 has low bits 2 ("array ") and type 2
	 * ("class"), giving "array class", the case processObjectName looks for. The hashed counters
	 * rise on every call, not once per object.
	 */
	private static String processTypes(long theLockNFlags) {
		DvUtils.writetoTrace("Entry:DvGeneralSov.processTypes(long)");
		String theType = "";
		int t = (int)theLockNFlags & 0x7;
		switch (t) {
			case 1:
				theType = theType + "hashed ";
				totalHObjectCount += 1;
				break;
			case 2:
				theType = theType + "array ";
				break;
			case 3:
				theType = theType + "arraym ";
				totalHObjectCount += 1;
				break;
			case 4:
				theType = theType + "hashedAndMoved ";
				totalHMObjectCount += 1;
				break;
			case 6:
				theType = theType + "arrayhm ";
				totalHMObjectCount += 1;
				break;
			default:
				// Low-bit values 5 and 7 have no case and get the "!XXX! " prefix, which the
				// DvObject overload warns about.
				if (t != 0) {
					theType = theType + "!XXX! ";
				}
				break;
		}

		int type = (int)(theLockNFlags >> 3) & 0x1F;
		switch (type) {
			case 0:
				theType = theType + "normal_object";
				break;
			case 2:
				theType = theType + "class";
				break;
			case 4:
				theType = theType + "boolean";
				break;
			case 5:
				theType = theType + "char";
				break;
			case 6:
				theType = theType + "float";
				break;
			case 7:
				theType = theType + "double";
				break;
			case 8:
				theType = theType + "byte";
				break;
			case 9:
				theType = theType + "short";
				break;
			case 10:
            				theType = theType + "int";
				break;
			case 11:
            				theType = theType + "long";
				break;
			case 12:
            				theType = theType + "uintpointer";
				break;
			default:
   			    // The warning names the newest address in the object history as the object being
   			    // examined.
   			    DvUtils.trace(new StringBuffer().append("\n WARNING LockNFlags for object starting at 0x")
   			                    .append(Long.toHexString(storedObjAddresses[soaPosition])).append(" contains an unrecognised type (")
   			                    .append(type).append(")\n")
   			              .append(" Use \"dis obj(*unknown_type*)\" to find it later\n")
   			              .append(objectHistory()).append("\n").toString(), 0, true);
    			theType = theType + "unknown_type" +type;
				break;
		}
		DvUtils.writetoTrace("Exit:1 DvGeneralSov.processTypes(long)");
		return theType;
	}
	
	/**
	 * Delegates to the flag decoder and adds a warning with the object history when the low bits
	 * held an unexpected combination.
	 */
	private static String processTypes(DvObject o) {
		DvUtils.writetoTrace("Entry:DvGeneralSov.processTypes(ObjectDetails)");
		String retString = null;
		long theLockNFlags = o.locknflags;
		retString = processTypes(theLockNFlags);
		if (retString.startsWith("!XXX! ")) {
			DvUtils.trace(new StringBuffer().append("WARNING  Suspicious object encountered at 0x")
							.append(Long.toHexString(o.address)).append("\n")
							.append(objectHistory()).append("\n")
							.append(" Use \"dis mem(0x").append(Long.toHexString(o.address))
								.append(")\" to investigate\n")
								.append(" Heap possibly corrupted or in unexpected state")
								.append("\n").toString(), 0, true);
		}
		DvUtils.writetoTrace("Exit:1 DvGeneralSov.processTypes(ObjectDetails)");
		return retString;
	}

	/**
	 * Bit 31 of the 32-bit flags word.
	 */
	private static long processShapeBit(DvObject o) {
		DvUtils.writetoTrace("Entry:DvGeneralSov.processShapeBit(ObjectDetails)");
		long retValue;
		retValue = (o.locknflags >> 31) & 1;
		DvUtils.writetoTrace("Exit:2 DvGeneralSov.processShapeBit(ObjectDetails) 32bit");
		return retValue;

	}
	
	/**
	 * Bits 8-15: the entry count of a thin lock.
	 */
	private static long processEntryCount(DvObject o) {
		DvUtils.writetoTrace("Entry:DvGeneralSov.processEntryCount(ObjectDetails)");
		long retValue;
		retValue = (o.locknflags >> 8) & 0xff;
		DvUtils.writetoTrace("Exit:2 DvGeneralSov.processEntryCount(ObjectDetails)");
		return  retValue;
	}
	
	/**
	 * Bits 16-30: the owning thread id of a thin lock.
	 */
	private static long processThreadId(DvObject o) {
	    DvUtils.writetoTrace("Entry:DvGeneralSov.processThreadId(ObjectDetails)");
		long retValue;
		retValue =  (o.locknflags >> 16) & 0x7fff;
		DvUtils.writetoTrace("Exit:2 DvGeneralSov.processThreadId(ObjectDetails)");
		return  retValue;
	}

	/**
	 * Bits 8-30: the index into the inflated monitor table.
	 */
	private static long processMonitorIndex(DvObject o) {
	    DvUtils.writetoTrace("Entry:DvGeneralSov.processMonitorIndex(ObjectDetails)");
		long retValue;
		retValue = (o.locknflags >> 8) & 0x7fffff;
		DvUtils.writetoTrace("Exit:2 DvGeneralSov.processMonitorIndex(ObjectDetails)");
		return retValue;
	}

	/**
	 * Returns the inflated monitor pointer for o.monitorIndex. It reads the monitor index block
	 * from the lock global data named by LKGLOBALPTR and loads the entry at table + ptrLength *
	 * index; e.g. table 0x5000, index 3 and 4-byte pointers read 0x500C. Equal LKGLOBALPTR and
	 * DGGLOBALPTR hints, unparsable hints or unreadable memory give 0.
	 */
	private static long processInflMon(DvObject o, DvHeap dvHeap) {
	    DvUtils.writetoTrace("Entry:DvGeneralSov.processInflMon(ObjectDetails)");
		as = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump,"A");
		long lkGlPtrAddr = 0;
	    long dgGlPtrAddr = 0;
	    long inflMon = 0;
	    try {
	    lkGlPtrAddr = Long.parseLong(DvUtils.getJVMHint(as, "LKGLOBALPTR"),16);
        dgGlPtrAddr = Long.parseLong(DvUtils.getJVMHint(as, "DGGLOBALPTR"),16);
  		if (lkGlPtrAddr == dgGlPtrAddr) {
		    DvUtils.writetoTrace("Exit:1 DvGeneralSov.processInflMon(ObjectDetails) lk:dataP==dg:dataP");
			return 0;
	    }
	    long objAddr = o.address;
	        long micbAddr = DvUtils.getControlBlockField("_lkgldata",
	        										 "micb", lkGlPtrAddr, as);
	        DvUtils.getControlBlockFieldInt("monitor_index_cb_t",
	        												 "count", micbAddr, as);
			DvUtils.getControlBlockFieldInt("monitor_index_cb_t",
														"size", micbAddr, as);	        
	        long tableAddr = DvUtils.getControlBlockField("monitor_index_cb_t",
	        											  "table", micbAddr, as);
	        long inflMonAddr = tableAddr + (ptrLength * o.monitorIndex);
	        DvAddress temp = as.createAddress(inflMonAddr);
	        temp = as.readPointer(temp);
	        if (temp != null)
	        	inflMon = temp.getAddressAsLong();
	    } catch (DvAddressException e) {
	        dvHeap.doOutput("DvAddressException in processInflMon",true);
		    DvUtils.writetoTrace("Contine:1 DvGeneralSov.processInflMon(ObjectDetails) DvAddressException");
	    } catch (NumberFormatException e) {
	        dvHeap.doOutput("DvNumberFormatException in processInflMon",true);
	        dvHeap.doOutput("Possible cause by not having hints setup properly",true);
		    DvUtils.writetoTrace("Contine:2 DvGeneralSov.processInflMon(ObjectDetails) NumberFormatException");
	    }
		DvUtils.writetoTrace("Exit:1 DvGeneralSov.processInflMon(ObjectDetails)");
	    return inflMon;
	}

	/**
	 * Convenience overload that reads through a new proxy over the shared address space set by the
	 * heap walks.
	 */
	public static String processObjectName(long theObjAddress, DvAddressSpace theAs, DvHeap dvHeap) {
		return processObjectName(theObjAddress, theAs, dvHeap, new ReaderProxy(as));
	}

	/**
	 * theObjAddress is the object body address, just after the length word. A normal non-array
	 * object is named by following methods to the class descriptor's name, read as up to 256 bytes
	 * and cached per method block. Any other object, or a failed lookup, gets its type description
	 * instead. An "array class" is named "arrObj " plus its element class name.
	 */
	public static String processObjectName(long theObjAddress, DvAddressSpace theAs, DvHeap dvHeap, ReaderProxy reader) {
		DvUtils.writetoTrace("Entry:DvGeneralSov.processObjectName(long, DvAddressSpace)");
		String name = "";
		boolean object = true;

		long locknflags = 0;
		try {
			locknflags = reader.readInt(as.createAddress(theObjAddress + ptrLength));
		} catch (DvAddressException e) {
			if (dvHeap != null) {
				dvHeap.doOutput("DvAddressException in processObjectName ",true);
			}
			DvUtils.writetoTrace("Exit:1 DvGeneralSov.processObjectName(long, DvAddressSpace) DvAddressException");
			// An unreadable flags word yields the empty string.
			return name;
		}
		
		// normal object which is not an array
		if ( ((locknflags >> 3) & 0x1F) == 0 && (locknflags >> 1 & 1) == 0 ) { 

			try {
				CTypeObject myObject = new CTypeObject("Hjava_lang_Object",theObjAddress, reader);
				CTypeObject methodBlock = myObject.getField("methods").deReference();
				// use hashmap to store class names rather than searching each time
				name = (String)classNames.get(methodBlock);
				if (name == null) {
					CTypeObject classDescriptor = methodBlock.getField("classdescriptor").deReference();
					CTypeObject nameField = classDescriptor.getField("obj").getField("name").deReference();
					name = DvUtils.getStringFromBytes(theAs.readBytes(
										theAs.createAddress(nameField.getAddr()), 256));
					classNames.put(methodBlock, name);
				}
			} catch (DvAddressException e) {
				DvUtils.writetoTrace("Continue:1 DvGeneralSov.processObjectName(long, DvAddressSpace) DvAddressException");
				object = false;
			} catch(java.lang.NullPointerException eNull) {
				DvUtils.writetoTrace("Continue:2 DvGeneralSov.processObjectName(long, DvAddressSpace) NullPointerException");
				System.err.println("NullPointerException in processObjectName.  theObjAddress=0x" + Long.toHexString(theObjAddress));
				eNull.printStackTrace();
				object = false;
			}
		} else {
			object = false;
		}
		if (!object) {			
			name = processTypes(locknflags);
			if (name.equals("array class")){					
				int ptrSize = theAs.pointerSize();
				CTypeObject myObject = new CTypeObject("Hjava_lang_Object", theObjAddress, theAs);
				CTypeObject methodBlock = myObject.getField("methods");
				long nameAddress = 0;
				long classAddr = 0;
				long objAddress = 0;
				
				long arraySize = 0;
				try {
					// For arrays the methods slot holds the element count, and the element class
					// pointer sits just after the elements at body + ptrSize * (count + 2); e.g. 3
					// elements with 4-byte pointers put it 20 bytes in.
					arraySize = methodBlock.getValue(ptrSize);
					long addrOfClassAddr = theObjAddress + ptrSize * (arraySize + 2);
					classAddr = DvUtils.getPtrFromPtr(DvConsole.theDump,theAs,addrOfClassAddr);
					CTypeObject classDescriptor = new CTypeObject("Hjava_lang_Class", classAddr, reader);
					String name2 = (String)classNames.get(classDescriptor);
					if (name2 != null) {
						name = name2;	
					} else {
						CTypeObject nameField = classDescriptor.getField("obj").getField("name").deReference();
						if (nameField != null){
							name = new StringBuffer().append("arrObj ").append(DvUtils.getStringFromBytes(theAs.readBytes(
								theAs.createAddress(nameField.getAddr()), 256))).toString();
							classNames.put(classDescriptor, name);
						}
					}
				}catch( DvAddressException dvae){
					System.err.println("DvAddressException whilst figuring out  class name for array of classes !");
					System.err.println(new StringBuffer().append("Array object: 0x").append(Long.toHexString(theObjAddress)).append("\n")
								.append("   Array Size: ").append(arraySize).append("\n")
								.append("   Class of array objects Address: 0x").append(Long.toHexString(classAddr)).append("\n")
								.append("   Use \"format 0x").append(Long.toHexString(classAddr)).append(" Hjava_lang_Class ")
								.append("\" to help analyse this error").toString());
				}
			}
		}
		DvUtils.writetoTrace("Exit:2 DvGeneralSov.processObjectName(long, DvAddressSpace)");
		return name;
	}

	/**
	 * Returns a class name only for objects whose own name is java/lang/Class, compared without
	 * case; others and unreadable classes give null. The name is read from the class structure's
	 * name field, up to 256 bytes.
	 */
	public static String processClassName(DvObject o) {
		DvUtils.writetoTrace("Entry:DvGeneralSov.processClassName(ObjectDetails)");
		String name = null;
		if (o.objectName.compareToIgnoreCase("java/lang/Class") != 0) {
			DvUtils.writetoTrace("Exit:1 DvGeneralSov.processClassName(ObjectDetails)");
			return name;
		}
		long theObjAddress = o.address;
		
		DvAddressSpace theAs = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump,"A");
		
		try {
			long objAddr = DvUtils.getFieldAddress(
				theObjAddress, new String[]{"Hjava_lang_Class", "obj"}, theAs);
			long nameAddr = DvUtils.getControlBlockField("Classjava_lang_Class",
														"name", objAddr, theAs);
			name = DvUtils.getStringFromBytes(theAs.readBytes(
				theAs.createAddress(nameAddr), 256));
		} catch (DvAddressException e) {
		    DvUtils.writetoTrace("Continue:1 DvGeneralSov.processClassName(ObjectDetails) DvAddressException");
		}
		DvUtils.writetoTrace("Exit:2 DvGeneralSov.processClassName(ObjectDetails)");
		return name;
	}

	/**
	 * Names the object from o.address through the current "A" address space and the caller's
	 * reader.
	 */
	private static String processObjectName(DvObject o, DvHeap dvHeap, ReaderProxy reader) {
		DvUtils.writetoTrace("Entry:DvGeneralSov.processObjectName(ObjectDetails)");
		String name = "";
		long theObjAddress = o.address;
		DvUtils.writetoTrace("Exit:1 DvGeneralSov.processObjectName(ObjectDetails)");
		return processObjectName(theObjAddress, (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump,"A"), dvHeap, reader);
	}

	/**
	 * Walks the middleware heap from CURHEAPMIN to CURHEAPMAX with heap id -1. The name "Mid"
	 * turns on the allocation bit check, with offsets measured from MH_HEAPBASE.
	 */
	private static void traverseMiddlewareHeap(DvHeap dvHeap) {
		DvUtils.writetoTrace("Entry:DvGeneralSov.traverseMiddlewareHeap()");
		storedObjAddresses[0] = 0;
		storedObjAddresses[1] = 0;
		storedObjAddresses[2] = 0;
		storedObjAddresses[3] = 0;
		storedObjAddresses[4] = 0;
		soaPosition = 0;
		int objectCount = 0;        	
		
		String statusString = "\nTraversing the Middleware heap\n";
		dvHeap.doOutput(statusString,true);

		long curHeapMin = Long.parseLong(DvUtils.getJVMHint(as, "CURHEAPMIN"), 16);
		endOfMHeap  = Long.parseLong(DvUtils.getJVMHint(as, "CURHEAPMAX"), 16);

		objectCount = traverseHeap(curHeapMin,endOfMHeap,
								   Long.parseLong(DvUtils.getJVMHint(as, "MH_HEAPBASE"), 16), "Mid", (short)-1, dvHeap);
		middlewareH = objectCount;
		DvUtils.writetoTrace("Exit:1 DvGeneralSov.traverseMiddlewareHeap()");
	}

	/**
	 * Walks [min, max) object by object, reading each length word and stepping by its masked
	 * length. For heaps named Mid/Tra (or Middleware/Transient) an object is recorded only when
	 * its ALLOCBITS bit is set, and it is also marked in the extended bitmap. The walk stops at a
	 * zero length or when flipEAB reports a repeat; a read failure returns at once without
	 * registering a sub-heap. Returns the number of objects recorded.
	 */
	private static int traverseHeap(long min,long max, long startofHeap, String theHeapName, short heapId, DvHeap  dvHeap) {
		DvUtils.writetoTrace("Entry:DvGeneralSov.traverseHeap() - " + theHeapName);
		long percent;
		int theObjectCount = 0;
		int savedObjectCount = 0;
		storedObjAddresses[0] = 0;
		storedObjAddresses[1] = 0;
		storedObjAddresses[2] = 0;
		storedObjAddresses[3] = 0;
		storedObjAddresses[4] = 0;
		soaPosition = 0;

		String statusText=null;

		boolean allocCheck = false;
		
		int arch = DvConsole.theDump.getArchitecture();
		DvAddressSpace as = null;
		
		as = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump,"A");  
		
		// The walk needs a non-empty range whose start is in the dump; an end outside the dump is
		// only traced.
		if (DvUtils.checkAddressInDump(as.createAddress(min),as) && min != max) {
			if (!DvUtils.checkAddressInDump(as.createAddress(max),as)){
				DvUtils.writetoTrace("Continue:1 DvGeneralSov.traverseHeap() max=" + Long.toHexString(max) + " value not in heap");
			}
			long runningPos = min;
			long objAddress = 0;
			long objLength = 0;
			long methods = 0;
			long locknflags = 0;
			long obj = 0;
			ReaderProxy reader = new ReaderProxy(as);
			if (theHeapName.compareToIgnoreCase("MIDDLEWARE") == 0
					|| theHeapName.compareToIgnoreCase("TRANSIENT") == 0
					|| theHeapName.compareToIgnoreCase("MID") == 0
					|| theHeapName.compareToIgnoreCase("TRA") == 0) {
				allocCheck = true;
			}

      	    // Unaccepted entries still advance by their length, so free chunks are stepped over
      	    // without being counted.
      	    for ( runningPos = min;runningPos < max;runningPos += objLength) {
				soaPosition = soaPosition + 1;
				if (soaPosition == 5) {
					soaPosition = 0;
				}
				storedObjAddresses[soaPosition] = runningPos;
				
				long workingPos = runningPos;
				boolean bIsSwapped = false;

				try {
					reader = ReaderProxy.getProxy(reader, new DvAddress(runningPos));

					if (is64bit) {
						objLength = reader.readLong(new DvAddress(workingPos));
						if (1 == (objLength & 0x1L)) {
							bIsSwapped = true;
						}
						objLength = objLength & 0x3ffffffffffffff8L;
					} else {
						objLength = reader.readInt(new DvAddress(workingPos));
						if (1 == (objLength & 0x1L)) {
							bIsSwapped = true;
						}
						objLength = objLength & 0x3ffffff8L;
					}
				} catch (DvAddressException e) {
					statusText = "DvAddressException in traverseHeap";
					dvHeap.doOutput(statusText,true);
					DvUtils.writetoTrace("Exit:3 DvGeneralSov.traverseHeap() DvAddressException");
					return theObjectCount;
				}
				if (objLength > 0) {
				    // The alloc bit is looked up by the length word's offset from the base passed
				    // in, not from min.
				    if (!allocCheck || checkAllocbit(runningPos-startofHeap,as)) {
						boolean bGoodObject = processFoundObject(runningPos, allocCheck, heapId, objLength, bIsSwapped, dvHeap, reader);
						theObjectCount +=1;

						if (bIsSwapped) {
							totalSwappedObjectCount += 1;
							totalSwappedObjectLength += objLength;
						}
						// Setting runningPos to max ends the loop once the next length is added.
						if (!bGoodObject)
							runningPos = max;
					}
	      			// Progress every 50000 objects; e.g. min 0x1000, max 0x11000 and position
	      			// 0x9000 report 50%. The UNITTEST property leaves the time out of the line.
	      			if(theObjectCount >= savedObjectCount+50000){ 
                    	percent = ((runningPos-min)*100)/(max-min);
						statusText=null;
						if(DvUtils.getProperty("UNITTEST") == null){
							statusText = new StringBuffer().append(DvUtils.getTime())
														.append(" ").append(theObjectCount)
														.append(" objects processed...(")
														.append(percent).append("% of range scanned so far)").toString();
						}else{
							statusText = new StringBuffer().append(theObjectCount)
														.append(" objects processed...(")
														.append(percent).append("% of range scanned so far)").toString();                    		
						}
						dvHeap.doOutput(statusText,true);
						savedObjectCount = theObjectCount;
	       	        }
				} else {
					DvUtils.trace(new StringBuffer().append("WARNING Scanning has reached a point in the heap (object length@0x")
									.append(Long.toHexString(runningPos)).append(")\n")
									.append(" where the object length is 0 or less (")
									.append(Long.toHexString(objLength)).append(")\n")
									.append("This can occur because the dump has been taken in the middle\n")
									.append("of a GC cycle (common) or because the heap is corrupted (rare).\n")
									.append("Analysis of this heap will terminate at this point.\n")
									.append("If dump is in middle of GC cycle then further errors may appear later\n")
									.append(" as references may be in a \"transitional\" state.\n")
									.append(objectHistory()).append("\n").toString(), 0, true);
					runningPos = max;
				}

			} // loop through heap 
			// The sub-heap covers the whole requested range, whether or not the walk stopped
			// early.
			dvHeap.createSubHeap(min,max, theHeapName,null,theObjectCount,true);
			statusText= new StringBuffer().append(theHeapName).append(" traversal finished - ")
		    						 	  .append(theObjectCount).append(" objects").toString();
			dvHeap.doOutput(statusText,true);
			DvUtils.writetoTrace("Exit:4 DvGeneralSov.traverseHeap()");
			return theObjectCount;
	    }
		statusText = "Event traverseHeap min value not in dump";
		dvHeap.doOutput(statusText,true);
		DvUtils.writetoTrace("Exit:2 DvGeneralSov.traverseHeap() error with min=" + Long.toHexString(min) + " max=" + Long.toHexString(max) + " value");
		return theObjectCount;
	}

	/**
	 * ALLOCBITS holds one byte per 64 heap bytes and one bit per 8 bytes. Example: offset 328
	 * reads byte 5 (328 / 64) and bit 1 from the top (8 / 8), mask 0x40; a little-endian dump uses
	 * index 6, mask 0x02. A read failure leaves the byte 0, so the answer is false.
	 */
	private static boolean checkAllocbit(long distInHeap, DvAddressSpace theAs) {
		DvUtils.writetoTrace("Entry:DvObjects.checkAllocbit  (0x" + Long.toHexString(distInHeap) + ")");

		boolean bRet = false;
		int allocBitIndex = 0;
		long testValue= 0;

		byte allocTableByte = 0;
		long allocBitsByteOffset = distInHeap / 64 ;
		/*
		* The most recently read block of ALLOCBITS is kept in allocBitsBuffer
		* to limit the number of reads issued against the address space.
		*/
		if (0 == allocBitsAddress){
			// A zero hint leaves the address 0, so the next call looks the hint up again and
			// reports it.
			allocBitsAddress = DvUtils.hexToLong(DvUtils.getJVMHint(as,"ALLOCBITS"));
			allocBitsBuffer = new byte[allocBitsBufferSize];
			allocBitsBufferStart = Long.MAX_VALUE;
		}
		if (0 != allocBitsAddress) {
			try {
				// Reads a new 2048-byte window, covering 128 KiB of heap, only when the offset
				// falls outside the cached one.
				if (allocBitsByteOffset < allocBitsBufferStart ||
				    allocBitsByteOffset >= allocBitsBufferStart + allocBitsBufferSize ) {
						allocBitsBuffer = as.readBytes(theAs.createAddress(allocBitsAddress + allocBitsByteOffset), allocBitsBufferSize);
						allocBitsBufferStart = allocBitsByteOffset;
				}
				allocTableByte = allocBitsBuffer[(int) (allocBitsByteOffset - allocBitsBufferStart)];
			} catch (DvAddressException e) {
				DvUtils.trace(new StringBuffer().append("Continue:1 DvObjects.checkAllocbit ")
									.append("\n")
									.append(" DvAddressException trying to read AllocBits")
									.append("\n")
									.append(" Address = 0x").append(Long.toHexString(allocBitsAddress + allocBitsByteOffset))
									.append("\n")
									.append(" Address: ").toString(), 0, true);
			}        	
		} else {
			DvUtils.trace("Continue:2 DvObjects.checkAllocbit \n ALLOCBITS hint was 0 - suggests an error in control\n block structure or wrong types file information\n ", 0, true);
		}
                /* extract bit number (from top)*/
	    allocBitIndex = (int)(distInHeap % 64) / 8;
	    if (!isBigEndian)
		    allocBitIndex = 7 - allocBitIndex;

        if ((allocTableByte & allocBitsTestBytes[allocBitIndex]) != 0) {
    			bRet = true;
	    }
		DvUtils.writetoTrace("Exit:1 DvObjects.checkAllocbit (" + ((bRet)?"true)":"false)"));
		return bRet;
	}

	// Extended Allocation Bits Information
	private static byte[] extendedAllocBits = null;
	
	// Address of the allocation bits array in the dump
	private static long allocBitsAddress = 0;


	/**
	 * Walks the transient heap from TH_HEAPBASE to TH_HEAPLIMIT with heap id -3. Alloc bit offsets
	 * are still measured from MH_HEAPBASE, so one ALLOCBITS table serves both heaps.
	 */
	private static void traverseTransientHeap(DvHeap dvHeap) {
		DvUtils.writetoTrace("Entry:DvGeneralSov.traverseTransientHeap()");
		int objectCount = 0;   
		String statusText = "\nTraversing the transient heap \n";
		dvHeap.doOutput(statusText,true);
		
		startOfTransHeap = DvUtils.hexToLong(DvUtils.getJVMHint(as,"TH_HEAPBASE"));
		endOfTransHeap = DvUtils.hexToLong(DvUtils.getJVMHint(as,"TH_HEAPLIMIT"));	
		objectCount = traverseHeap(startOfTransHeap,endOfTransHeap,
								   DvUtils.hexToLong(DvUtils.getJVMHint(as,"MH_HEAPBASE")), "Tra", (short)-3, dvHeap);
		transientH = objectCount;
		DvUtils.writetoTrace("Exit:1 DvGeneralSov.traverseTransientHeap()");
	}

	/**
	 * Follows the system heap extents from the storage global data. The current extent runs from
	 * its base to system_heap_next; each earlier extent reached through prev runs from base to
	 * limit. The n-th extent is walked as "Sys n" with heap id -4-n, e.g. "Sys 2" uses -6.
	 */
	private static void traverseSystemHeaps(DvHeap dvHeap) {
		DvUtils.writetoTrace("Entry:DvGeneralSov.traverseSystemHeaps()");
		int objectCount = 0;   
		int heapCount = 0;
		String statusText = "Traversing the system heaps \n";
		dvHeap.doOutput(statusText,true);
			
		Vector ranges = new Vector();

        DvAddressSpace theAs =(DvAddressSpace)DvUtils.getAPT(DvConsole.theDump,"A");
        DvAddress STGlobalAddr = theAs.createAddress(DvUtils.hexToLong(DvUtils.getJVMHint(theAs, "STGLOBALPTR")));        
        DvAddress SH_extentAddr = theAs.createAddress(0L);
		
		long mh_heapbase = DvUtils.hexToLong(DvUtils.getJVMHint(theAs,"MH_HEAPBASE"));
        	
        long st_jab = DvUtils.getControlBlockField("STGlobal", "st_jab", STGlobalAddr.getAddressAsLong(), theAs);
        // start with the current extent and work down the chain
        SH_extentAddr = theAs.createAddress(DvUtils.getControlBlockField("StorageJab", "system_heap_this_extent", st_jab, theAs));

        // First handle the current extent, which ends at system_heap_next
        if ((0 != SH_extentAddr.getAddressAsLong()) && (DvUtils.checkAddressInDump(SH_extentAddr,theAs))) {
            long heapBegin = DvUtils.getControlBlockField("heap_extent_info", "base", SH_extentAddr.getAddressAsLong(), theAs);
            // The current extent is walked only up to the next free position rather than its
            // limit.
            long heapEnd = DvUtils.getControlBlockField("StorageJab", "system_heap_next", st_jab, theAs);
            Range r = new Range(heapBegin,heapEnd,-1);
            ranges.add(r);
            objectCount += traverseHeap(heapBegin,heapEnd,mh_heapbase, "Sys " + heapCount, (short) (-4-heapCount), dvHeap);
            heapCount += 1;
        }

        // Now follow the prev chain
        SH_extentAddr = theAs.createAddress(DvUtils.getControlBlockField("heap_extent_info", "prev", SH_extentAddr.getAddressAsLong(), theAs));
        // The chain ends at a zero prev pointer or at an extent outside the dump.
        while ((0 != SH_extentAddr.getAddressAsLong()) && (DvUtils.checkAddressInDump(SH_extentAddr,theAs))){
             
        	long heapBegin = DvUtils.getControlBlockField("heap_extent_info", "base", SH_extentAddr.getAddressAsLong(), theAs);
        	long heapEnd = DvUtils.getControlBlockField("heap_extent_info", "limit", SH_extentAddr.getAddressAsLong(), theAs);
        	Range r = new Range(heapBegin,heapEnd,-1);
        	ranges.add(r);
        	objectCount += traverseHeap(heapBegin,heapEnd,mh_heapbase, "Sys " + heapCount, (short)(-4-heapCount),dvHeap);
        	heapCount+=1;
        	SH_extentAddr = theAs.createAddress(DvUtils.getControlBlockField("heap_extent_info", "prev", SH_extentAddr.getAddressAsLong(), theAs));
        }

        // Sum of all extents' object counts.
        systemH = objectCount;		
		DvUtils.writetoTrace("Exit:1 DvGeneralSov.traverseSystemHeaps()");
	}

	/**
	 * Walks the chain of loaded ACS classes starting at the LOADEDACSCLASSES hint. Each entry's
	 * length word sits one pointer before its data start and is recorded with heap id -2. The next
	 * entry comes from the MirroredClassData memory_table field. The walk returns early, without
	 * storing acsH or registering the sub-heap, at the first class with a non-zero shared_class_id
	 * or on a read failure.
	 */
	private static void traverseACSHeap(DvHeap dvHeap) {
		DvUtils.writetoTrace("Entry:DvGeneralSov.traverseACSHeap()");

		DvDump theDump = DvConsole.theDump;
		int count = 0;
		long startOfACSCasses = 0;
		long objLength = 0;
		DvAddressSpace as = (DvAddressSpace)DvUtils.getAPT(theDump,"A");
		ReaderProxy reader = new ReaderProxy(as);
		int ptrSize = as.pointerSize();		
		int arch = theDump.getArchitecture();

		DvUtils.is64BitSystem(arch);
		long obj = 0;
        	
		/* Get JVM from current thread */
		DvThread t = (DvThread) DvUtils.getAPT(DvConsole.theDump,"T");
		// The JVM is taken from the current thread, not from the CURRJVM value.
		long jvmAsLong = DvUtils.jvmFromThreadId(t.id());
		  
		String hint = DvUtils.getJVMHint(jvmAsLong,"LOADEDACSCLASSES");
		if (null != hint) {
			long current_start = DvUtils.hexToLong(hint);
			startOfACSCasses = current_start;
			try {
				DvUtils.writetoTrace(new StringBuffer()
						.append("  current_start = ")
						.append(Long.toHexString(current_start)).toString());
				// get the first object - note that we have one extra step because
				// we only know the start of the data and not the start of the object
				long next_one = 0;
				if (0 != current_start) {
					// Only the start of the class data is known, so the obj field address of the
					// class is computed to reach its fields.
					next_one = DvUtils.getFieldAddress(current_start,
							new String[]{"Hjava_lang_Class", "obj"}, as);
				}
				long objOffset = next_one - current_start;
				while (0 != next_one) {
					long lenAddr = current_start - ptrSize;
					obj = next_one;
					reader = ReaderProxy.getProxy(reader, new DvAddress(obj));

					long ptrToClassId = DvUtils.getFieldAddress(obj,
						new String[]{"Classjava_lang_Class", "shared_class_id"}, as);
					int shared_class_id = as.readInt(as.createAddress(ptrToClassId));
					if (0 != shared_class_id) {
						return;
					}
					boolean bIsSwapped = false;
					try {
						if (is64bit) {
							objLength = as.readLong(as.createAddress(lenAddr));
							if (1 == (objLength & 1L)) {
								bIsSwapped = true;
							}
							objLength = objLength & 0x3ffffffffffffff8L;
						} else {
							objLength = as.readInt(as.createAddress(lenAddr));
							if (1 == (objLength & 1L)) {
								bIsSwapped = true;
							}
							objLength = objLength & 0x3ffffff8L;
						}
					} catch (DvAddressException e) {
					     String s = "DvAddressException during traverseACSHeap " + 
					                "(objLength calculation)\nACS Heap Traversal " +
					                "terminated.";
					     DvUtils.trace(s, 0, true);
						 return;
					}

					// lenAddr is the length word address, matching what processFoundObject expects
					// as runningPos.
					processFoundObject(lenAddr, false, (short)-2, objLength, bIsSwapped, dvHeap, reader);
					if (bIsSwapped) {
						totalSwappedObjectCount += 1;
						totalSwappedObjectLength += objLength;
					}
					count += 1;
					// follow the chain
					long next_one_ptr = DvUtils.getFieldAddress(obj,
						new String[]{"MirroredClassData", "memory_table"}, as);
					next_one = DvUtils.getPtrFromPtr(theDump, as, next_one_ptr);
					current_start = next_one;
					// A zero memory_table pointer ends the loop.
					if (0 != next_one) {
				    	next_one = DvUtils.getFieldAddress(next_one,
								new String[]{"Hjava_lang_Class", "obj"}, as);
					}
				}
			}		
				
			catch (DvAddressException e) {
				String s = new StringBuffer()
					.append("DvAddressException during traverseACSHeap")
					.append("\ncurrent_start: 0x")
					.append(Long.toHexString(current_start))
					.append("\nACS Heap Traversal terminated")
					.toString();
					DvUtils.trace(s, 0, true);
				return;
			}
			acsH = count;

			// Registers the ACS heap from the first class data with the number of classes walked.
			dvHeap.createSubHeap(startOfACSCasses, -1L,"ACS Heap", null,count,true);
			DvUtils.writetoTrace(new StringBuffer("Exit: DvGeneralSov.traverseACSHeap() :")
				.append(count).toString());
		}
		else
		{
			String s = "Unable to find hint for LOADEDACSCLASSES\n" +
				"Possible error in control block analysis\nACS Heap Traversal terminated";
			DvUtils.trace(s, 0,true);
		}
	}

	public static void getObjectDetails(DvObject o, DvHeap dvHeap) {
		// Convenience overload that reads through a new proxy over the shared address space.
		getObjectDetails(o, dvHeap, new ReaderProxy(as));
	}

	/**
	 * On entry o.address is the length word address; on exit it is the body address, e.g. 0x2000
	 * becomes 0x2008 on a 64-bit dump. It reads the fields through the Hjava_lang_Class layout,
	 * decodes them with processData and adds the array element count. A read failure leaves o
	 * partly filled.
	 */
	public static void getObjectDetails(DvObject o, DvHeap dvHeap, ReaderProxy reader) {
		DvUtils.writetoTrace("Entry:DvGeneralSov.getObjectDetails(long " +
							  o.address + ")");		
		long workingPos = o.address;
		try {
		    
			o.length = reader.readPointer(as.createAddress(workingPos));
			if (is64bit) {
				o.length = o.length & 0x3ffffffffffffff8L;						
			} else {
			  	o.length = o.length & 0x3ffffff8L;						
			}			
			
			workingPos += (long) as.pointerSize(); 			
			o.address = workingPos;
			
			CTypeObject javaObject = new CTypeObject("Hjava_lang_Class", new DvAddress(workingPos), reader);
			o.locknflags = javaObject.getField("locknflags").getValue() & 0xffffffffL;
			o.methods = javaObject.getField("methods").getValue();
			CTypeObject obj = javaObject.getField("obj");
			o.obj = obj.getAddr();
			o.init_thread = javaObject.getField("obj.mirrored_data.init_thread").getValue();
			processData(o, dvHeap, reader);

			o.arrayElementCount = getArrayElementCount(o.address,as);


		} catch (DvAddressException e) {
			DvUtils.writetoTrace("Continue:1 DvGeneralSov.getObjectDetails(long)");	
		}
		
				
		DvUtils.writetoTrace("Exit:1 DvGeneralSov.getObjectDetails(long)");
		return;
	}

	/**
	 * Reads the methods slot as an int, which holds the element count for arrays.
	 */
	static int getArrayElementCount(long addr, DvAddressSpace as) throws DvAddressException{
		long lenAddr = DvUtils.getFieldAddress(addr, new String[]{"Hjava_lang_Object", "methods"}, as);
		return as.readInt(as.createAddress(lenAddr));
	}

	/**
	 * Follows execenv.thread to the Java Thread object and its name object. That object's methods
	 * slot holds the character count and obj holds two-byte characters. Up to 100 characters are
	 * read and the low byte of each is kept. A zero execenv, a non-positive length or any
	 * exception returns the placeholder text.
	 */
	public String getThreadName(DvAddressSpace as, DvThread thread) {
		String threadName = " !!! Not determined !!!";
		long theThread = -1;

		if (thread.eeAddress().getAddressAsLong() == 0)
			return threadName;
			
		CTypeObject workExecenv = new CTypeObject("execenv",thread.eeAddress(),as);

		theThread = DvUtils.readPtrAsLong(workExecenv.getField("thread"),as);
		
		try {
		 // A value of -1 means no thread object could be read, so the placeholder is returned.
		 if (-1 != theThread) {
		 	DvDump theDump = DvConsole.theDump;
		 	CTypeObject theControlBlock = new CTypeObject("Hjava_lang_Thread",as.createAddress(theThread),as);
		 	CTypeObject CTO_firstField = theControlBlock.getField("obj");
		 	CTypeObject CTO_secondField = CTO_firstField.getField("name");
		 	DvAddress Dv_temp = null;
		 	Dv_temp =as.readPointer(as.createAddress(CTO_secondField.getAddr()));
		 	CTypeObject nameAsJVMObject = new CTypeObject("Hjava_lang_Object", as.createAddress(Dv_temp.getAddressAsLong()), as);					
				
			CTypeObject CTO_name_obj = nameAsJVMObject.getField("obj");
			CTypeObject CTO_name_method = nameAsJVMObject.getField("methods");
			long len = 0;
			len = as.readPointer(as.createAddress(CTO_name_method.getAddr())).getAddressAsLong();
			if (len > 0) {
			    if (len > 100)
			    	len = 100;
		    	byte[] ba = null;
		    	ba = as.readBytes(as.createAddress(CTO_name_obj.getAddr()),len * 2);

		    	// The name is held as double byte characters - keep the low byte of each

		    	byte[] ba1 = new byte[ba.length/2];
    			int inc = 0;
		    	if (isBigEndian)
  					inc = 1;

		    	// Big-endian dumps keep byte 2k+1 and little-endian dumps byte 2k; e.g. big-endian
		    	// bytes 00 61 00 62 keep 61 and 62.
		    	for (int k = 0;k < ba1.length; k++) {
		    		ba1[k] = ba[2*k+inc];
		    	}

				threadName = new String( ba1,"ascii");
				return  threadName;
		      }
		    }
		} catch (Exception e) {
		    // Just return what we have
		    DvUtils.writetoTrace(new StringBuffer()
		    		.append(" Unable to establish thread name from 0x")
		    		.append(Long.toHexString(theThread)).toString());
		    DvUtils.writetoTrace(new StringBuffer()
		    		.append(" Stack: ")
		    		.append(e.toString()).toString());
		}
		return threadName;
	}

	
	/**
	 * objAddressL is a length word address; returns the masked length, or 0 when the word cannot
	 * be read.
	 */
	public static Long getObjectLength(Long objAddressL) {
	    long objLength = 0;
	    long objAddress = objAddressL.longValue();
	    try {
			if (is64bit) {
	    			objLength = as.readLong(as.createAddress(objAddress));
	    			objLength = objLength & 0x3ffffffffffffff8L;						
			} else {
	    			   	objLength = as.readInt(as.createAddress(objAddress));
		    			objLength = objLength & 0x3ffffff8L;						
			}			
		} catch (DvAddressException e) {
		}
		return new Long(objLength);
	}
	
	/**
	 * addrL is a length word address. The body (addr + ptrLength) must be 8-byte aligned, e.g.
	 * 0x1004 with 4-byte pointers. Inside the main heap bounds the extended bitmap from the last
	 * scan decides; elsewhere the system and ACS address sets do.
	 */
	public static Boolean checkForKnownObject(Long addrL) {
		DvUtils.writetoTrace("Entry:DvGeneralSov.checkForKnownObject(long)");
		boolean bRet = false;
		long addr = addrL.longValue();
		// Sanity check the addresses
		if (0 == (addr + ptrLength) % 8) {
			// Both ends are inclusive, using the bounds createEAB or traverseMiddlewareHeap stored
			// last.
			if (addr >= startOfMHeap && addr <= endOfMHeap) {
				long test_byte = addr;
				long distInHeap = test_byte - startOfMHeap;
				test_byte = distInHeap / 64;
				int test_position = (int)(distInHeap % 64) / 8;

				// Same byte and bit layout as flipEAB, but without the little-endian reversal that
				// checkAllocbit applies.
				if ((extendedAllocBits[(int)test_byte] & allocBitsTestBytes[test_position]) != 0) {
					bRet = true;
				}
			} else {
				Long lAddr = new Long(addr);
				if (systemHeapHashByAddr.contains(lAddr) || acsHeapHashByAddr.contains(lAddr)) {
					bRet = true;
				}
			}
		}
		DvUtils.writetoTrace("Exit:1 DvGeneralSov.checkForKnownObject(long)");
		return new Boolean(bRet);
	}
	
	/* Addresses of the objects found on the system and ACS heaps */
	private static HashSet systemHeapHashByAddr = new HashSet();
	/**
	 * Filled by processFoundObject for objects outside the alloc-checked heaps;
	 * checkForKnownObject looks addresses up here.
	 */
	private static HashSet acsHeapHashByAddr= new HashSet();
	
	// Locked objects
	private static Vector lockedObjects = new Vector();
	/**
	 * Length word addresses of objects whose flags show a lock, in scan order.
	 */
	private static long totalLockedObjectCount = 0;
	
	// Processing types information
	private static long totalHMObjectCount = 0;
	/**
	 * Summed over a scan and shown by postDisOsInfo.
	 */
	private static long totalArrayObjectCount = 0;
	private static long totalHObjectCount = 0;
	
	// Extended Allocation bits test masks
	private static final byte[] allocBitsTestBytes = new byte[] {
		(byte)(0x1 << 7),
		(byte)(0x1 << 6),
		(byte)(0x1 << 5),
		(byte)(0x1 << 4),
		(byte)(0x1 << 3),
		(byte)(0x1 << 2),
		(byte)(0x1 << 1),
		(byte)(0x1 << 0)};

	/**
	 * Sizes the extended bitmap at one byte per 64 bytes from MH_HEAPBASE to TH_HEAPLIMIT, or to
	 * MH_HEAPLIMIT when the transient limit is 0. Example: base 0x10000000 and limit 0x10100000
	 * give 16384 bytes. Addresses beyond that size are reported by flipEAB.
	 */
	public static void createEAB(DvAddressSpace as) {
		DvUtils.writetoTrace("Entry:DvGeneralSov.createEAB(DvAddressSpace)");

		String mhbase = DvUtils.getJVMHint(as, "MH_HEAPBASE");
		String mhlimit = DvUtils.getJVMHint(as, "MH_HEAPLIMIT");
		String thbase = DvUtils.getJVMHint(as, "TH_HEAPBASE");
		String thlimit = DvUtils.getJVMHint(as, "TH_HEAPLIMIT");
		startOfMHeap = Long.parseLong(mhbase, 16);
		endOfMHeap = Long.parseLong(mhlimit, 16);
		startOfTransHeap = Long.parseLong(thbase, 16);
		endOfTransHeap = Long.parseLong(thlimit, 16);

		int howbig = 0;
		if (0 == endOfTransHeap) {
			howbig = (int)((endOfMHeap - startOfMHeap) / 64);
		} else {
			howbig = (int)((endOfTransHeap - startOfMHeap) / 64);
		}		

		extendedAllocBits = new byte[howbig];
		DvUtils.writetoTrace(new StringBuffer().append("Exit:1 DvGeneralSov.createEAB(DvAddressSpace)")
		                      .append(" Allocated ").append(howbig).append(" bytes for extendedAllocBits").toString());
	}

	/**
	 * Sets the bit for one object, creating the bitmap on first use. A bit already set means the
	 * same object was seen twice and returns false. An address outside the array is only reported
	 * and still returns true.
	 */
	public static boolean flipEAB(long addr) {
		DvUtils.writetoTrace("Entry:DvGeneralSov.flipEAB(long)");
		boolean bRet = true;
		if (extendedAllocBits == null) {
			createEAB(as);
		}
		long flip_byte = addr;
		long distInHeap = flip_byte - startOfMHeap;
		flip_byte = distInHeap / 64;
		int flip_position = (int)(distInHeap % 64) / 8;

		try {
			if ((extendedAllocBits[(int)flip_byte] & allocBitsTestBytes[flip_position]) == 0) {
				extendedAllocBits[(int)flip_byte] |= allocBitsTestBytes[flip_position];
				int ival = (int)extendedAllocBits[(int)flip_byte];
				if (ival < 0) ival += 256;
			} else {
				DvUtils.trace(new StringBuffer().append("Continue:2 DvGeneralSov.flipEAB(long)")
								.append(" Found extendedAllocBits inconsistency \n for: 0x")
								.append(Long.toHexString(addr)).append(" bit already on !\n")
								.append("This is suggestive of heap corruption and\n")
								.append("should be investigated\n").toString(), 0, true);
				bRet = false;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		    	DvUtils.trace(new StringBuffer().append("Continue:2 DvGeneralSov.flipEAB(long)")
								.append(" Trying to flip bit outside of array for 0x")
								.append(Long.toHexString(addr)).toString(), 0, true);
		}
		DvUtils.writetoTrace("Exit:1 DvGeneralSov.flipEAB(long)");
		return bRet;
	}

	/**
	 * Lists the stored addresses from newest to oldest, walking the ring backwards until it meets
	 * a zero entry or comes full circle. Example: after seven objects A1..A7 the index is 2 and
	 * the text reads A7 <-- A6 <-- A5 <-- A4 <-- A3.
	 */
	private static String objectHistory() {
		StringBuffer sb = new StringBuffer("\tObject History: ");
		int i = soaPosition;
		long x = storedObjAddresses[i];
		while (x != 0) {
			sb.append(" 0x");
			sb.append(Long.toHexString(x));
			i = i -1;
			if (i == -1) {
				i = 4;
			}
			if (i == soaPosition) {
				break;
			}
			x = storedObjAddresses[i];
			if (x != 0) {
				sb.append(" <--");
			}
		}
		return sb.toString();
	}

	//********************** Misc utilities needed for the Gui *******************
	
	public static Vector postDisOsInfo() {
		 // Builds the end-of-scan summary from the static counters of the last scan. It checks the
		 // GC state of the JVM reached from the current thread's execenv and explains swapped
		 // objects as compaction in progress when in GC or as multi-pinned objects when not. The
		 // GC line comes first in output, then the summary.
		 Vector output = new Vector();

		DvAddressSpace as = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump,"A");
    	DvThread as_thread = (DvThread)DvUtils.getAPT(DvConsole.theDump, "T");
	
        long thisJvm = DvUtils.jvmFromExecenv(as,as_thread.eeAddress());
		CTypeObject CTOThisJvm = new CTypeObject("Jvm",new DvAddress(thisJvm),as);  

		summarySB = new StringBuffer();
		
		// Display some summary information here for general interest.
		summarySB.append("\n\n Total number of \"Swapped\" objects         = " + totalSwappedObjectCount +
						   " (" + totalSwappedObjectLength + " bytes)\n");
		summarySB.append(" Total number of \"Locked\" objects          = " + totalLockedObjectCount + "\n");
		summarySB.append(" Total number of Hashed and Moved objects  = " + totalHMObjectCount + "\n");
		summarySB.append(" Total number of Hashed objects            = " + totalHObjectCount + "\n");
		summarySB.append(" Total number of Arrays                    = " + totalArrayObjectCount + "\n\n");

	    if (isInGC(CTOThisJvm,as)) {
			output.add("\n *** The JVM appears to be in a Garbage Collection cycle (within GC0).\n"); 
			if ( totalSwappedObjectCount != 0 ) {
				summarySB.append(" *** As various heap objects were marked as \"Swapped\" then\n" +
								   " *** its likely that heap compaction was taking place when this\n" +
								   " *** jvm was dumped. The addresses of the marked objects can be\n" +
								   " *** found using \"dis obj(+IsSwapped+)\"   \n");
			}
        } else {
			// A reset GC is reported only for a resettable JVM, and that branch adds no swapped
			// object note.
			if ( isResettable(CTOThisJvm,as) && isInResetGC(CTOThisJvm,as)) {
				output.add("\n *** The JVM appears to be in a Reset GC cycle.\n");
			} else {
				output.add("\n *** The JVM does not seem to be in Garbage Collection (not within GC0).\n");
				if (totalSwappedObjectCount != 0) {
					summarySB.append(" Various heap objects were marked as \"Swapped\".  As the JVM\n" +
									   " is not in GC, it is likely that these are in fact multi-pinned.\n" +
									   " The addresses of these objects can be found using:\n" +
									   " \"dis obj(+IsSwapped+)\" \n");
				}
			}
        }

    	output.add(getSummaryInfo());
    	
		return output;
	}

	private static String getSummaryInfo(){
	    return summarySB.toString();
	}

    /**
     * True when STGlobal.currently_in_GC0, reached through facade.st.dataP, is non-zero; any
     * failure to reach or read it gives false.
     */
    public static boolean isInGC(CTypeObject jvm,DvAddressSpace as) {
		int currentlyInGC0 = 0; 
		try {
	    	CTypeObject StData = jvm.getField("facade.st.dataP").deReference("STGlobal");
	    	CTypeObject CTOcurrentlyInGC0 = StData.getField("currently_in_GC0");
	    	long addr = CTOcurrentlyInGC0.getAddr();
	        DvAddress dva = as.createAddress(addr);
		    currentlyInGC0 = as.readInt(dva);	
		} catch (Exception e) {
	    	return false;
		}
		if (currentlyInGC0 == 0) {
	    	return false;
		}
		return true;
   	}
	
    /**
     * True when STGlobal.performing_reset_GC is non-zero; any failure gives false.
     */
    public static boolean isInResetGC(CTypeObject jvm,DvAddressSpace as) {
		int performingResetGC = 0; 
		try {
	    	CTypeObject StData = jvm.getField("facade.st.dataP").deReference("STGlobal");
	    	CTypeObject CTOperformingResetGC = StData.getField("performing_reset_GC");
	    	long addr = CTOperformingResetGC.getAddr();
	        DvAddress dva = as.createAddress(addr);
		    performingResetGC = as.readInt(dva);	
		} catch (Exception e) {
	    	return false;
		}
		if (performingResetGC == 0) {
	    	return false;
		}
		return true;
	}	

    /**
     * Returns DgData.signalNumber, reached through facade.dg.dataP, or -1 when it cannot be read.
     */
    public static int signalReceived(CTypeObject jvm,DvAddressSpace as) {
		int signalNumber = -1; 
		try {
	    	CTypeObject dgData = jvm.getField("facade.dg.dataP").deReference("DgData");
	    	CTypeObject CTOSignalNumber = dgData.getField("signalNumber");
	    	long addr = CTOSignalNumber.getAddr();
	        DvAddress dva = as.createAddress(addr);
		    signalNumber = as.readInt(dva);	
		} catch (Exception e) {
	    	return -1;
		}
		return signalNumber;
	}	
    
    /**
     * True when the anchor block's xm.resettable is non-zero; any failure gives false.
     */
    public static boolean isResettable(CTypeObject jvm,DvAddressSpace as) {
		int resettable = -1; 
		try {
	    	CTypeObject CTOjab = jvm.getField("jab").deReference("JvmSetAnchorBlock");
	    	CTypeObject CTOresettable = CTOjab.getField("xm.resettable");
	    	long addr = CTOresettable.getAddr();
	        DvAddress dva = as.createAddress(addr);
		    resettable = as.readInt(dva);	
		} catch (Exception e) {
	    	return false;
		}
		if (resettable == 0) {
	    	return false;
		}
		return true;
	}

}
