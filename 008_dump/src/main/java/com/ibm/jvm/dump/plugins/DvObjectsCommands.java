/*
 * Provides the object and lock commands for a loaded JVM dump: it walks the heaps once, records
 * each object it accepts, and answers later display requests from that record. traverseAllHeaps
 * walks the thread-local caches, the middleware and transient heaps, the system heap extents and
 * the ACS class chain. It passes each object to processFoundObject, which fills the names index,
 * the extendedAllocBits bitmap or an address set, and the locked-object list. Display commands
 * parse paramString, decode objects through getObjectDetails and processData, and write to the
 * static theOutput buffer that returnControl flushes; the "javacore" variants return tagged lines
 * instead. The static state persists until reset clears it.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressIndexFile;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvNamesIndexFile;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Almost all plugin state is static, so every instance sees the same traversal results. The
 * inherited theDump, paramString and cpr supply the open dump, the argument text of the current
 * command and the object whose output method prints results.
 */
public class DvObjectsCommands extends CommandPlugin{
 				
	/**
	 * Shared buffer of pending output lines and objects. Most methods append to it, and
	 * returnControl, showObjects or a traversal step hand it to cpr.output and clear it, so
	 * anything left here appears with the next flush.
	 */
	private static Vector theOutput = new Vector();
	private static final String oSeperator = "\n============================================";
	/**
	 * Set by traverseAllHeaps and cleared by reset. Every command checks it so the heap walk
	 * happens once per dump, and checkForKnownObject, establishHeapName and whatIs depend on the
	 * data that walk leaves behind.
	 */
	private static boolean heapsTraversed = false;
	/**
	 * Makes the unknown-system-type error print only once while the monitor tables are walked;
	 * returnControl and reset clear it so the next command can report it again.
	 */
	private static boolean unknownSystem = false;
	
	/**Running total of number of objects recognised by the command*/
	private static int totalObjectCount;
	
	/**Running total of number of objects recognised by 
	 *the command with a lock on them*/
	private static int totalLockedObjectCount;
	
	/** At each heap/cache where objects are processed an entry goes in 
	 * this array for the heap/cache. This will allow an association 
	 * between an object at an address and the heap/cache where processed*/
	private static long [][] rangeArray;
	/** Count of number of objects processed on the Middleware Heap*/
	private static int middlewareH;
	/** Count of number of objects processed on the Transient Heap*/
	private static int transientH;
	/** Count of number of objects processed on all System Heaps*/
	private static int systemH;
	/** Count of number of objects processed on the ACS Classes Heap*/
	private static int acsH;
	/** Count of number of objects processed on 
	 * ThreadLocal Heaps belonging to java threads*/
	static int threadLocalH;
	
	/** This is the length of a pointer, added to the object address to 
	 * ensure that it is read at the right address */
	private static int ptrLength;
	
	/** Is the architecture running on 64 or 32 bits*/
	private static boolean is64bit;
	/** Is the architecture running Big or
	 * Little Endian (there are no mixed Endian cases*/
	private static boolean isBigEndian;
	/** The bools have the starting address of the ALLOCBITS as parsed 
	 * from the dump */
	private static long allocBitsAddress = 0;
	/** A test array used to determine where an object has been allocated */
	private static final byte[] allocBitsTestBytes = {
		(byte) 0x80, (byte) 0x40, (byte) 0x20, (byte) 0x10, (byte) 0x08,
		(byte) 0x04, (byte) 0x02, (byte) 0x01 
	};
	/**
	 * Fixed at false here. When true, the TLH walk also lists non-Java threads, each object found
	 * and each empty cache.
	 */
	private static boolean verboseTLH = false;
	
	/*-------- for using index file ...........*/
	private static DvAddressIndexFile addressIndexFile;
	/**
	 * Index from class names to object addresses, opened or created by openNamesIndexFile on the
	 * first traversal. The display commands look instances up here rather than rescanning the
	 * heaps.
	 */
	private static DvNamesIndexFile namesIndexFile;
	
	/**
	 * traverseAllHeaps sets both flags true. names_index_built also becomes true when an existing
	 * names index opens read-only, and processFoundObject then stops writing names into it.
	 */
	private static boolean address_index_built = false;
	private static boolean names_index_built = false;
	
	/**
	 * Per-traversal counts of Java threads with and without a TLH or TH-TLH cache block. Unlike
	 * most state these are instance fields; traverseEveryTLH zeroes them and prints them in its
	 * summary lines.
	 */
	private int javaThreadsWithoutTLH;
	private int javaThreadsWithTLH;
	private int javaThreadsWithoutTHTLH;
	private int javaThreadsWithTHTLH;
	
	/**
	 * Bitmap over the middleware heap range with one bit per 8-byte slot, built lazily by
	 * createEAB on the first flipEAB call. A set bit marks the length-word address of an object
	 * the traversal accepted.
	 */
	private static byte[] extendedAllocBits = null;
	private static byte[] lockedAllocBits = null;
	/**
	 * Middleware bounds from the MH_HEAPBASE and MH_HEAPLIMIT hints, set by createEAB. They stay 0
	 * until the first flipEAB call, so range tests against them match nothing before then.
	 */
	private static long startOfMHeap = 0;
	private static long endOfMHeap = 0;
	/**
	 * Transient heap bounds from the TH_HEAPBASE and TH_HEAPLIMIT hints, set when
	 * traverseTransientHeap runs. establishHeapName treats the end as exclusive, whatIs as
	 * inclusive.
	 */
	private static long startOfTransHeap = 0;
	private static long endOfTransHeap = 0;
	
	/**
	 * Length-word addresses, held as Long, of objects recorded without the bitmap.
	 * processFoundObject puts heap id -4 in the system set and every other such id in the ACS set,
	 * and checkForKnownObject consults both sets outside the middleware range.
	 */
	private static HashSet systemHeapHashByAddr = new HashSet();
	private static HashSet acsHeapHashByAddr = new HashSet();
	/**
	 * Length-word addresses, held as Long, of objects whose locknflags word passed the lock test
	 * in processFoundObject, kept in the order found. displayJavaObjMonDump and
	 * displayLockedObjects read this list.
	 */
	private static Vector lockedObjects = new Vector();
	
	/**Allows other plugins access to the current instance of 
	 * the object plugin created when it's commands were run*/
	public static DvObjectsCommands that;
	
	/**
	 * Each entry is a comma-separated list that ends with the name of the method in this class
	 * that handles the command; getSyntax hands the array out unchanged.
	 */
	private static String[] commandsSupported = {
		"DISPLAY,DIS,OBJECT,obj,displayObjects",
		"DISPLAY,DIS,LOCK,loc,displayLocks",
		"DISPLAY,DIS,LOCKSUMMARY,ls,displayLockSummary",
		"DISPLAY,DIS,LOCKEDOBJECTS,lo,displayLockedObjects",
		"DISPLAY,DIS,OBJECTSUMMARY,os,displayObjectSummary"
	};

	/**
	 * Address space of the current dump, reassigned by most methods before use. Some methods
	 * shadow it with a local of the same name, and helpers such as processFoundObject and
	 * getObjectDetails read whichever value was assigned last.
	 */
	private static DvAddressSpace as;
	
	/**
	 * Stores the newest instance in the static field that, which lkDumpRoutine and
	 * getCurrentInstance rely on; until an instance is built, that is null.
	 */
	public DvObjectsCommands(){
		that = this;
	}
	
	public String[] getSyntax(){
		return commandsSupported;
	}
	
	public String pluginName(){
		return "Object commands Plugin";
	}
	
	/** Clears the state built up by a heap traversal */
	public void reset(){
		// Pending output is flushed before the state is wiped so that messages from the last
		// command are not lost. Heap data, counters and ptrLength are then cleared, which forces
		// the next command to traverse again. The names index file and its flags are left as they
		// are.
		DvUtils.trace("Entry:DvObjectsCommands.reset", 0, false);
		
		// Output what's in the Output Vector file
		cpr.output(theOutput);
		theOutput.clear();
		
		// Reset all the variables.
		heapsTraversed = false;
		unknownSystem = false;
		rangeArray = null;
		allocBitsAddress = 0;
		extendedAllocBits = null;
		lockedAllocBits = null;
		startOfMHeap = 0;
		endOfMHeap = 0;
		startOfTransHeap = 0;
		endOfTransHeap = 0;
		systemHeapHashByAddr.clear();
		acsHeapHashByAddr.clear();
		lockedObjects.clear();
		
		totalObjectCount = 0;
		totalLockedObjectCount = 0;
		middlewareH = 0;
		transientH = 0;
		systemH = 0;
		acsH = 0;
		threadLocalH = 0;
		
		ptrLength = 0;
		
		DvUtils.trace("Exit:1 DvObjectsCommands.reset",0,false);
	}
	
	
	// Commands required
	
	/** Displays object contents:\n\n
	 * Displays all object information possible: memory information 
	 * and field information. You can specify one or more object, either by
	 * name or address. You can specify filter strings for object names and 
	 * you can use wildcards along with these, using operators such as 
	 * !not, *start and end*\n\n
	 * dis obj\nDisplays a summary of the objects on the heaps\n\n
	 * dis obj 0x31ad93c0\nDisplays contents and details of the object 
	 * at address 0x31ad93c0\n\n
	 * dis obj BooleanChild\nDisplays all objects called BooleanChild
	 * found in the dump\n\n
	 * dis obj *Boolean\nDisplays all objects found in the dump whose 
	 * names end with "Boolean"\n\n
	 * dis obj *Boolean,java/*\nDisplays all objects whose names end 
	 * with "Boolean" and those that begin with "java/'"*/
	public void displayObjects(){
		DvUtils.trace("Entry:DvObjectsCommands.displayObjects",0,false);
		boolean wildcard = false;
		String str;
		Vector objNameFilter = new Vector();
		DvAddress address;
		long longAddress;
	

		// Check to see if there's a dump actually loaded
		if( null == theDump ){
			theOutput.add("Unable to comply as no Dump opened yet\n");
			returnControl();
			DvUtils.trace("Exit:1 DvObjectsCommands.displayObjects",0,false);
			return;
		}
		
		// Pointer size, word size and byte order are taken from the dump before any parsing,
		// because the ptrLength adjustment and every word read during the traversal depend on
		// them.
		initPtrLength();
		is64bit = DvUtils.is64BitSystem(theDump.getArchitecture());
		isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());
		
		// Initialise as for use in this method
		as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");

		// No options specified
		if( null == paramString ){
			// With no argument the command falls back to the summary, which runs the traversal
			// itself if needed.
			displayObjectSummary();
			returnControl();
			DvUtils.trace("Exit:2 DvObjectsCommands.displayObjects",0,false);
			return;
		}
		
		// An option has been specified
		if( null != paramString ){
			// An argument of the form 0x<hex> is handled as an object address, and anything else
			// falls through to name parsing. A lone "0" makes charAt(1) throw
			// StringIndexOutOfBoundsException, which ends the command quietly.
			try{
				// Check if a memory address has been specified 
				if( '0' == paramString.charAt(0) )
				{
					if( 'x' == paramString.charAt(1) 
					 || 'X' == paramString.charAt(1) )
					{
						// The two-character prefix is dropped before parsing, so "0x31ad93c0"
						// parses to 0x31ad93c0. Non-hex digits raise NumberFormatException, which
						// ends the command with no message.
						longAddress = Long.parseLong(paramString.substring(2), 16);
						
						// Check if the address reported back is valid
						address = as.createAddress(longAddress);
						if(!DvUtils.checkAddressInDump(address, as))
						{
							theOutput.add("Not a valid address");
							returnControl();
							DvUtils.trace("Exit: 3DvObjectsCommands.displayObjects",0,false);
							return;
						}
						
						// The traversal must run before checkForKnownObject, because the answer
						// comes from the bitmap and address sets it fills. The user gives the
						// object address, so ptrLength is subtracted to reach its length word: on
						// 32-bit, 0x31ad93c0 is checked as 0x31ad93bc.
						if( false == heapsTraversed )
							traverseAllHeaps();
						
						//	check to see if address points to a known object address
						 if (true == checkForKnownObject(longAddress-ptrLength))
								showObjects(getObjectDetails(longAddress-ptrLength));
						 else
							 theOutput.add(	"@ 0x"+Long.toHexString(longAddress)+
									 		" not the start of an object in the heap");
						
						returnControl();
						DvUtils.trace("Exit:4 DvObjectsCommands.displayObjects",0,false);
						return;
					}
				}
			}catch(NumberFormatException NFEx){// The address specified is not in hex
				returnControl();
				DvUtils.trace("Exit:5 DvObjectsCommands.displayObjects The address is not valid hex",0,false);
				return;
			}catch(StringIndexOutOfBoundsException SIOBEx){
				returnControl();
				DvUtils.trace("Exit:6 DvObjectsCommands.displayObjects noStringIndexOutOfBoundsException:The address is not valid",0,false);
				return;
			}
			// object name(s) must must start with a letter
			if( true == Character.isDigit( paramString.charAt(0) ) ){
				// A name that begins with a digit, such as "1abc", is rejected here without a
				// message; hex addresses were already handled by the branch above.
				returnControl();
				DvUtils.trace("Exit:7 DvObjectsCommands.displayObjects Object names must start with letter",0,false);
				return;
			 }else{
				StringTokenizer st = new StringTokenizer(paramString, ",");
				while(st.hasMoreTokens())
				{
					str = st.nextToken().trim();
					// Look to see if a wildcard(s) have been specified
					// in the name string
					if(str.startsWith("*") 
					|| str.endsWith("*") 
					|| str.startsWith("!"))
					{
						wildcard = true;
					}
					objNameFilter.add(str);
				}
			}
		}

		// Reached only for name requests; the index lookups below need the names index that the
		// traversal opens.
		if( false == heapsTraversed )
			traverseAllHeaps();
		
		// Check to see if names given or wildcard used
		if( 	( objNameFilter.size() > 0 ) 
			&&	 ( false == wildcard ) )
		{
			/* No wildcards, so use the index file immediately 
			 * for each class named */
			for( int i = 0; i < objNameFilter.size(); i++ )
			{
				// Exact names are looked up directly in the index; a name with no instances
				// returns null and is skipped without a message.
				String searchName = (String)objNameFilter.get(i);
				long[] addresses = namesIndexFile.getInstancesForClass(searchName);

				if( null != addresses )
				{
					for( int j = 0; j < addresses.length; j++ )
						showObjects( getObjectDetails(addresses[j]) );
				}
			}	
		}else{// filter the known class names with the wildcard(s)
			
			// With wildcards, or with an empty filter list, every known class name is tested.
			// DvUtils.filtrate matches each name against the whole filter list, and an empty list
			// admits every name.
			Vector objKnownNames = namesIndexFile.getAllClassNames();

			for( int i = 0; i < objKnownNames.size(); i++ )
			{
				String objName = (String)objKnownNames.get(i);
				
				boolean allow = true;
				if( 0 != objNameFilter.size() )
				{
					allow = DvUtils.filtrate( objName, objNameFilter);
				}
				
				if( true == allow ){	
					long[] addresses = namesIndexFile.getInstancesForClass(objName);
					if( null != addresses )
					{
						for( int j = 0; j < addresses.length; j++ )
							showObjects( getObjectDetails(addresses[j]) );
					}
				}
			}
		}
		
		// Return control over to the user
		returnControl();
		DvUtils.trace("Exit:8 DvObjectsCommands.displayObjects",0,false);
	}
	
	/**
	 * Prints the per-heap object counts gathered by the traversal, the index summary and the
	 * locked-object count. The counts come from static fields, so they reflect the most recent
	 * traversal; traverseAllHeaps runs first if none has happened.
	 */
	public void displayObjectSummary(){
		DvUtils.trace("Entry:DvObjectsCommands.displayObjectSummary",0,false);
		
		if( null == theDump ){
			theOutput.add("Unable to comply as no Dump opened yet\n");
			returnControl();
			DvUtils.trace("Exit:1 DvObjectsCommands.displayObjectSummary no Dump opened yet",0,false);
			return;
		}
		
		initPtrLength();
		is64bit = DvUtils.is64BitSystem(theDump.getArchitecture());
		isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());
		
		// Initialise as for use in this method
		as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");
		
		
		// Traverse the heap
		if( false == heapsTraversed )
			traverseAllHeaps();
		
		theOutput.add("\n objects Summary\n ===============\n");
		theOutput.add(" Number of objects found via Thread Local Heap   = "+
					threadLocalH);
		theOutput.add(" Number of objects found via Middleware Heap     = "+
					middlewareH);
		theOutput.add(" Number of objects found via Transient Heap      = "+
					transientH);
		theOutput.add(" Number of objects found via System Heap         = "+
					systemH);
		theOutput.add(" Number of objects found via ACS Classes Heap    = "+
					acsH+"\n\n");
		theOutput.add(" Total number of objects found via all Heaps     = "+
					totalObjectCount+"\n\n");
		// The per-class breakdown text comes from the names index itself, not from counts kept in
		// this class.
		theOutput.add(namesIndexFile.summary());
		theOutput.add("\n Number of Locked objects  = "+totalLockedObjectCount+"\n");
		returnControl();
		DvUtils.trace("Exit:2 DvObjectsCommands.displayObjectSummary",0,false);
	}
	
	public void displayLocks(){
		// Shows lock details for objects chosen as in displayObjects. It sets ptrLength and
		// is64bit from the dump first.
		DvUtils.trace("Entry:DvObjectsCommands.displayLocks",0,false);
		boolean wildcard = false;
		DvAddress address;
		long longAddress;
		String str;
		Vector objNameFilter = new Vector();
		
		if( null == theDump ){
			theOutput.add("Unable to comply as no Dump opened yet\n");
			returnControl();
			DvUtils.trace("Exit:1 DvObjectsCommands.displayLocks",0,false);
			return;
		}
		
		initPtrLength();
		is64bit = DvUtils.is64BitSystem(theDump.getArchitecture());
		isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());

		// Initialise as for use in this method
		as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");

		// Argument handling mirrors displayObjects: a 0x address shows that single object, a lone
		// "0" or bad hex ends quietly, and names are split on commas with the same wildcard test.
		// The address form shows full contents through showObjects rather than lock details.
		if( null != paramString ){// Parameter string
			try{
				// Check if a memory address has been specified
				if( '0' == paramString.charAt(0) ){
					if( 'x' == paramString.charAt(1) 
					 || 'X' == paramString.charAt(1) ){
						
						longAddress = Long.parseLong(paramString.substring(2), 16);
						
						// Check if the address reported back is valid
						address=as.createAddress(longAddress);
						if(!DvUtils.checkAddressInDump(address,as))
						{
							theOutput.add("Not a valid address");
							returnControl();
							DvUtils.trace("Exit:2 DvObjectsCommands.displayLocks",0,false);
							return;
						}
						//	if the heaps have not been traversed, the ranges of addresses
						//	will not have been added and will cause error
						if( false == heapsTraversed )
							traverseAllHeaps();
						
						//	check to see if address points to a known object address
						 if (true == checkForKnownObject(longAddress-ptrLength))
								showObjects(getObjectDetails(longAddress-ptrLength));
						 else
							 theOutput.add("@ 0x"+Long.toHexString(longAddress)
							  +" not the start of an object in the heap");
						returnControl();
						DvUtils.trace("Exit:3 DvObjectsCommands.displayLocks",0,false);
						return;
					}
				}
			}catch(NumberFormatException NFEx){// The address specified is not in hex
				returnControl();
				DvUtils.trace("Exit:4 DvObjectsCommands.displayLocks The address is not valid hex",0,false);
				return;
			}catch(StringIndexOutOfBoundsException SIOBEx){
				returnControl();
				DvUtils.trace("Exit:5 DvObjectsCommands.displayLocks StringIndexOutOfBoundsException:The address is not valid",0,false);
				return;
			}
			// object name(s) must must start with a letter
			if( true == Character.isDigit( paramString.charAt(0) ) ){
				returnControl();
				DvUtils.trace("Exit:6 DvObjectsCommands.displayLocks Object names must start with letter",0,false);
				return;
			}else{
				StringTokenizer st = new StringTokenizer(paramString, ",");
				while(st.hasMoreTokens()){
					str = st.nextToken().trim();
					if(str.startsWith("*") 
					|| str.endsWith("*") 
					|| str.startsWith("!")){
						wildcard = true;
					}
					objNameFilter.add(str);
				}
			}
		}
		
		// Initialise as for use in this method
		as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");

		if( false == heapsTraversed )
			traverseAllHeaps();

		//	check to see if names given.. no wildcards used
		if( 0 < objNameFilter.size() && 
				false == wildcard ){
			// This uses the same selection as displayObjects, but each instance goes to showLocks,
			// which prints the lock state and, for inflated locks, the monitor control blocks.
			for(int i = 0; i < objNameFilter.size(); i++){
				String searchName = (String)objNameFilter.get(i);
				long[] addresses = namesIndexFile.getInstancesForClass(searchName);
				if( null != addresses ){
					for(int j = 0; j < addresses.length; j++){
							showLocks( getObjectDetails(addresses[j]) );
					}
				}
			}	
		}else{	
			Vector objKnownNames = namesIndexFile.getAllClassNames();
			
			for( int i = 0; i < objKnownNames.size(); i++ ){
				String objName = (String)objKnownNames.get(i);
				boolean allow = true;
				if( 0 != objNameFilter.size() ){
					allow = DvUtils.filtrate( objName, objNameFilter);
				}
				if( true == allow ){	
					long[] addresses = namesIndexFile.getInstancesForClass(objName);
					if( null != addresses ){
						for(int j = 0; j < addresses.length; j++){
							showLocks( getObjectDetails(addresses[j]) );
						}
					}
				}
			}
		}
		// Return control over to the user
		returnControl();
		DvUtils.trace("Exit:7 DvObjectsCommands.displayLocks",0,false);
	}
	
	/**
	 * Builds the lock report in a fixed order: the locking global data pointer, the monitor pool
	 * figures, the inflated monitor table, the registered system monitors, the flat-lock thread
	 * idents and the locked objects. The steps that dereference the locking globals run only when
	 * checkLKGLOBALPTR returns 1.
	 */
	public void displayLockSummary(){
		DvUtils.trace("Entry:DvObjectsCommands.displayLockSummary",0,false);
	
		if( null == theDump ){
			theOutput.add("Unable to comply as no Dump opened yet\n");
			returnControl();
			DvUtils.trace("Exit:1 DvObjectsCommands.displayLockSummary",0,false);
			return;
		}
		
		initPtrLength();
		is64bit = DvUtils.is64BitSystem(theDump.getArchitecture());
		isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());

		if( false == heapsTraversed )
			traverseAllHeaps();
		
		
		theOutput.add("");
		theOutput.add("");
		theOutput.add("LOCKING INFORMATION:");
		theOutput.add("");
		
		// When the two hints are equal, no separate locking global data is taken to exist, so the
		// format hint and the two table walks are skipped. checkLKGLOBALPTR re-reads both hints on
		// each call.
		if (1 == checkLKGLOBALPTR()){
			// this is to get lk:dataP
			long datp = Long.parseLong(
							DvUtils.getJVMHint(as, "LKGLOBALPTR"), 16);
			theOutput.add("To view the locking global data:");
			theOutput.add("format 0x"+Long.toHexString(datp)+" as _lkgldata");
			theOutput.add("");
		}else{
			DvUtils.trace("Continue:1 DvObjectsCommands.displayLockSummary No locking global pointer displayMonitorPoolDump(\"dis ls\")", 0, false);
		}

		// The pool figures printed here are fixed text, not values read from the dump.
		displayMonitorPoolInfo("dis ls");
		
		if (1 == checkLKGLOBALPTR())
			displayMonitorPoolDump("dis ls");
		else DvUtils.trace("Continue:2 DvObjectsCommands.displayLockSummary No locking global pointer displayMonitorPoolDump(\"dis ls\")", 0, false);

		if (1 == checkLKGLOBALPTR())
			displaySysMonitorDump("dis ls");
		else DvUtils.trace("Continue:3 DvObjectsCommands.displayLockSummary No locking global pointer displaySysMonitorDump(\"dis ls\")", 0, false);
		
		// On normal completion displayThreadIdent ends with returnControl, so the report gathered
		// so far is printed there, and the object monitor lines follow with the final flush.
		displayThreadIdent("dis ls");
		displayJavaObjMonDump("dis ls");
	
		returnControl();
		DvUtils.trace("Exit:2 DvObjectsCommands.displayLockSummary",0,false);
	}
	
	/** Test a dump to determine if it has a locking global pointer
	 * @return 1 if the LKGLOBALPTR hint differs from the DGGLOBALPTR hint
	 * 		 0 if both hints hold the same value*/
	private int checkLKGLOBALPTR(){
		DvUtils.trace("Entry:DvObjectsCommands.checkLKGLOBALPTR",0,false);
		// Initialise as for use in this method
		as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");
		
		if ( Long.parseLong(DvUtils.getJVMHint(as, "LKGLOBALPTR"),16)	==
			 Long.parseLong(DvUtils.getJVMHint(as, "DGGLOBALPTR"),16) )	{
			DvUtils.trace("Exit:1 DvObjectsCommands.checkLKGLOBALPTR",0,false);
			return 0;
		}
		DvUtils.trace("Exit:2 DvObjectsCommands.checkLKGLOBALPTR",0,false);
		return 1;
	}
	
	/**
	 * The lock-report helpers split output the same way. With command "javacore" they return a
	 * vector of tag-line then text-line pairs; otherwise they write plain text to theOutput and
	 * return an empty vector. Every value here is a constant.
	 */
	private Vector displayMonitorPoolInfo(String command){
		DvUtils.trace("Entry:DvObjectsCommands.displayMonitorPoolInfo",0,false);
		Vector theOutputString = new Vector();
		boolean genCoDump = false;

		if ((true == command.equals(new String("javacore")))) genCoDump = true;
		if (genCoDump) {
			theOutputString.addElement("1LKPOOLINFO");
			theOutputString.addElement("Monitor pool info:");
			theOutputString.addElement("2LKPOOLINIT");
			theOutputString.addElement("  Initial monitor count: 32");
			theOutputString.addElement("2LKPOOLEXPNUM");
			theOutputString.addElement("  Minumum number of free moniors before expansion: 5");
			theOutputString.addElement("2LKPOOLEXPBY");
			theOutputString.addElement("  Pool will next be expanded by: <unknown>");
			theOutputString.addElement("2LKPOOLTOTAL");
			theOutputString.addElement("  Current total number of free monitors: <unknown>");
			theOutputString.addElement("2LKPOOLFREE");
			theOutputString.addElement("  Current number of free monitors: <unknown>");
			theOutputString.addElement("NULL");
			theOutputString.addElement("");
		}else{	
			theOutput.add("");
			theOutput.add("Monitor pool info:");
			theOutput.add("  Initial monitor count: 32");
			theOutput.add("  Minumum number of free moniors before expansion: 5");
			theOutput.add("  Pool will next be expanded by: <unknown>");
			theOutput.add("  Current total number of free monitors: <unknown>");
			theOutput.add("  Current number of free monitors: <unknown>");
			theOutput.add("");
		}
		DvUtils.trace("Exit:1 DvObjectsCommands.displayMonitorPoolInfo",0,false);
		return theOutputString;
	}
	
	/**
	 * Walks the inflated monitor table. The LKGLOBALPTR hint gives _lkgldata, whose micb field
	 * points to a monitor_index_cb_t that holds the table address and the entry count. Slot 0 must
	 * be zero; each later slot points to an infl_mon whose _sysmon gives the system monitor, and
	 * only monitors in use are passed to monitorDumpInfo.
	 */
	private Vector displayMonitorPoolDump(String command){
		DvUtils.trace("Entry:DvObjectsCommands.displayMonitorPoolDump",0,false);
		Vector theOutputString = new Vector();
		boolean genCoDump = false;
		if ((true == command.equals(new String("javacore"))))
			genCoDump = true;
		if (genCoDump) {
			theOutputString.addElement("1LKMONPOOLDUMP");
			theOutputString.addElement("Monitor Pool Dump (flat & inflated object-monitors):");
		}else{	
			theOutput.add("");
			theOutput.add("Monitor Pool Dump (flat & inflated object-monitors):");
		}

		// Initialise as for use in this method
		as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");
		
		// this is to get lk:dataP
		long datp = Long.parseLong(DvUtils.getJVMHint(as, "LKGLOBALPTR"),16);
		//	this is the monitor_index_cb_t
		long inflMon = getControlBlockField("_lkgldata", 
											"micb", 
											datp,
											as);
	
		//	the table of inflated monitors
		long micp = getControlBlockField("monitor_index_cb_t",
								 		"table",
								 		inflMon,
								 		as);
		
		if( false == genCoDump ){
			theOutput.add(" Information is from a table of inflated monitors:");
			theOutput.add(" format 0x"+Long.toHexString(inflMon)+" as "
								+"monitor_index_cb_t");
			theOutput.add("");
		}
		
		//	find out how many monitors there are
		long mc = getControlBlockField("monitor_index_cb_t",
										"count",
										inflMon,
										as);
		//	get the address of the first monitor pointer
		long micptr = 0;
		long infl_mon = 0;
		// i counts the table slots already read; it starts at 1 because slot 0 is read before the
		// loop.
		int i = 1;
		
		// Table slots are pointer-sized, so both the read width and the step of micp follow the
		// dump's word size.
		if (DvUtils.is64BitSystem(theDump.getArchitecture())){
			try{
				micptr = as.readLong(as.createAddress(micp));	
			}catch(DvAddressException DvAddEx){
				DvUtils.trace("Continue:1 displayMonitorPoolDump(String) DvAddressException", 0, false);
			}
			micp+=8;// add the length of a long
		}else{
			try{
				micptr = as.readInt(as.createAddress(micp));	
			}catch(DvAddressException DvAddEx){
				DvUtils.trace("Continue:2 displayMonitorPoolDump(String) DvAddressException", 0, false);
			}

			micp+=4;// add the length of an int
		}
		
		// The first entry of the table is expected to be 00000000
		if(!(0 == micptr)){
			// A non-zero first slot is treated as a bad table and the walk stops; in javacore mode
			// only the heading and error lines are returned.
			if (genCoDump){
				theOutputString.addElement("");
				theOutputString.addElement("Monitor Pool Dump " +
						"Error The first element in the infl_mon table is not " +
						"0x00000000");	
			}else{	
				theOutput.add("Monitor Pool Dump " +
						"Error The first element in the infl_mon table is not " +
						"0x00000000");
			}
			DvUtils.trace("Exit:1 DvObjectsCommands.displayMonitorPoolDump",0,false);
			return theOutputString;
		}
	
		// The loop runs count-1 times: with a count of 4, slots 1, 2 and 3 are read, and the loop
		// stops when i reaches 4.
		while( mc - i > 0 ){
			if (DvUtils.is64BitSystem(theDump.getArchitecture())){
				try{
					micptr = as.readLong(as.createAddress(micp));
				}catch(DvAddressException DvAddEx){
					DvUtils.trace("Continue:3 displayMonitorPoolDump(String) DvAddressException", 0, false);
				}
				
				i++;
				micp+=8;// add the length of a long
			
			}else{
				try{
					micptr = as.readInt(as.createAddress(micp));	
				}catch(DvAddressException DvAddEx){
					DvUtils.trace("Continue:4 displayMonitorPoolDump(String) DvAddressException", 0, false);
				}
				
				i++;
				micp+=4;// add the length of an int
			}

			infl_mon = getControlBlockField("infl_mon",
											"_sysmon",
											micptr,
											as);
 
			// The layout of sys_mon depends on the system type
			int sysType = theDump.getSystemType();
			// The sys_mon field names depend on the system type. Type 1 has separate waiter
			// fields, and types 2 to 4 keep waiters in an mwait_queue. Any other value, including
			// -1, only reports the unknown type, once.
			switch(sysType)
			{	
				
				case -1:
					if(false == unknownSystem){
						unknownSystem = true;
						if (genCoDump){
							theOutputString.addElement("NULL");
							theOutputString.addElement("Error SYSTEM IS UNKNOWN (" + sysType + ")");
						}else{
							theOutput.add("Error SYSTEM IS UNKNOWN (" + sysType + ")");
						}
					}
					break; // Unknown
				case 1:
				{
					long atomic_count = getControlBlockField("sys_mon",
															"atomic_count",
															infl_mon,
															as);
					long waiter_count = getControlBlockField("sys_mon",
															"waiter_count",
															infl_mon,
															as);
					long owner = getControlBlockField("sys_mon",
															"monitor_owner",
															infl_mon,
															as);
					long mwait_queue = getControlBlockField("sys_mon",
															"monitor_waiter",
															infl_mon,
															as);
					// skip monitors which are not in use
					if (DvUtils.is64BitSystem(theDump.getArchitecture())){
						// A type-1 monitor is idle when atomic_count is -1 and it records no
						// waiter count, owner or waiter; such entries are skipped.
						if (atomic_count == -1 && waiter_count == 0
								&& owner == 0 && mwait_queue == 0)
							break;
					}else{
						// The int cast makes a 32-bit value of 0xFFFFFFFF compare equal to -1,
						// whether it was read back as 4294967295 or as -1.
						if ((int)atomic_count == -1 && waiter_count == 0
								&& owner == 0 && mwait_queue == 0)
							break;
					}
					// The table slot micptr is passed as the infl_mon address and the _sysmon
					// pointer as the sys_mon address. The returned vector is empty unless the dump
					// is in javacore mode.
					theOutputString.addAll(monitorDumpInfo(command, 
						micptr,
						infl_mon,
						owner,
						mwait_queue));
					break;
				}
				
				case 2:
				case 3:
				case 4:
				{
					long owner = getControlBlockField("sys_mon",
												"monitor_owner",
												infl_mon,
												as);
					long mwait_count = getControlBlockField("sys_mon",
													"mwait_queue",
													"count",
													infl_mon,
													as);
					long mwaiting = getControlBlockField("sys_mon",
													"mwait_queue",
													"head",
													infl_mon,
													as);
					// The head is a monitor_waiter; its waiting_thread is the sys_thread.
					if( 0 != mwaiting )
						mwaiting = getControlBlockField("monitor_waiter",
													"waiting_thread",
													mwaiting,
													as);
					
					// A monitor is reported when it has an owner or a non-zero mwait_queue count;
					// only the first queued waiter is passed on.
					if( 0 != owner || 0 != mwait_count )
								theOutputString.addAll(monitorDumpInfo( command, 
									micptr, 
									infl_mon,
									owner,
									mwaiting) );
					break;
				}
				default:
					if(false==unknownSystem){
						unknownSystem = true;
						if (genCoDump){							
							theOutputString.addElement("NULL");
							theOutputString.addElement("Error SYSTEM IS UNKNOWN (" + sysType + ")");
						}else{	
							theOutput.add("Error SYSTEM IS UNKNOWN (" + sysType + ")");
						}
					}
					break;
			}	
		}
		if (genCoDump){							
			theOutputString.addElement("NULL");
			theOutputString.addElement("");
		}else{	
			theOutput.add("");	
		}
		DvUtils.trace("Exit:1 DvObjectsCommands.displayMonitorPoolDump",0,false);
		return theOutputString;
	}
	
	/**
	 * Formats one in-use inflated monitor. The infl_mon's object field gives the locked object,
	 * which is shown with its name if the traversal recorded it. The owner is resolved to a Java
	 * thread name by comparing it with each thread's execenv sys_thr field address, and the single
	 * waiter passed in is resolved the same way; addresses that match no thread print as <unknown
	 * thread>.
	 */
	private Vector monitorDumpInfo(String command,
								   long infl_mon,
								   long sys_mon,
								   long owner,
								   long mwaiting) 
	{
		DvUtils.trace("Entry:DvObjectsCommands.monitorDumpInfo(String,long,long,long,long)",0,false);
		Vector theOutputString = new Vector();
		boolean genCoDump = false;
	
		if ((true == command.equals(new String("javacore")))) 
			genCoDump = true;
		
		if(genCoDump) {
			theOutputString.addElement("2LKMONINUSE");
			theOutputString.addElement("  sys_mon_t:0x"+
									Long.toHexString(sys_mon)+
									" infl_mon_t: 0x"+
									Long.toHexString(infl_mon));
		}else{	
			theOutput.add("  sys_mon_t:0x"+
						Long.toHexString(sys_mon)+
						" infl_mon_t: 0x"+
						Long.toHexString(infl_mon));
		}

		
		// object field - address of the locked object.
		long object = getControlBlockField("infl_mon",
										"object",
										infl_mon,
										as);
		// infl_mon.object holds the object address, so ptrLength is subtracted to reach the length
		// word that checkForKnownObject and getObjectDetails expect; on 32-bit, 0x40001004 is
		// looked up as 0x40001000.
		if( true == checkForKnownObject(object-ptrLength) )
		{
			ObjectDetails od = getObjectDetails(object-ptrLength);
			// The prefix shows the object address and that address plus 8; an object at 0x40001004
			// prints as "@40001004/4000100c:".
			String preString = "    "+
							   od.objectName+
							   "@"+
							   Long.toHexString(od.address)+
							   "/"+
							   Long.toHexString(od.address + 8)+":";
			String tempString = preString;
			boolean found = false;
		
			// The owner must be non-zero and inside the dump before the threads are searched.
			// Otherwise the object's own locknflags decide between a flat lock and an unowned
			// inflated monitor.
			if(	true == DvUtils.checkAddressInDump(as.createAddress(owner), as) 
			 && 0 != owner )// must have an owner
			{
				tempString += " owner ";
				// Get a list of all of the threads
				Vector threadsVec = getThreads();
				// getThreads rebuilds the thread list for each monitor. Each match appends a name,
				// so an owner address that matched two threads would list both.
				for(int i = 0; i < threadsVec.size(); i++){
					DvThread thread = (DvThread)threadsVec.elementAt(i);
					CTypeObject eeCbo = new CTypeObject("execenv", 
														thread.eeAddress(), 
														as);
					CTypeObject sysThrCbo = eeCbo.getField("sys_thr");
					long threadAddress = sysThrCbo.getAddr();
					
					if( owner == threadAddress ){
						found = true;
						try{
							tempString += "\""+getThreadName(thread, as)+
										"\" (0x"+
										Long.toHexString(owner)+
										") ";
						}catch(DvAddressException DvAddEx){
							DvUtils.trace("Continue:1 DvObjectsCommands.monitorDumpInfo(String,long,long,long,long) DvAddressException when getting Thread Name", 0, false);
						}
					}
				}
				
				if(false == found)
					tempString += "<unknown thread> (0x"+
									Long.toHexString(owner)+
									")";
				
				// entry_count is read with getControlBlockField, so the value printed is the
				// pointer-sized word stored in that field.
				long entry_count = getControlBlockField("sys_mon",
														"entry_count",
														sys_mon,
														as);
				tempString += "entry count "+entry_count;
			}
			else{
				// Determine whether the monitor is a flat monitor or not
				if( od.lock && 0 == od.shapeBit )
				{
					// A flat lock shows the thread ident and entry count that processData decoded
					// from locknflags, replacing the owner text built so far.
					tempString =	preString+
									" flat locked by thread ident "+
									od.threadId+
									", entry count "+
									od.entryCount+
									" ";
				}else{// otherwise it's an unowned inflated monitor
					tempString +=  " <unowned>";
				}
			}
			
			if(	genCoDump) {
				theOutputString.addElement("3LKMONOBJECT");
				theOutputString.addElement(tempString);
			}else{	
				theOutput.add(tempString);
			}

			//	check waiting list
			found = false;
			// Only the one waiter passed in is listed: the head of the wait queue for type 2 to 4
			// systems, or the monitor_waiter field for type 1.
			if (		true == DvUtils.checkAddressInDump(as.createAddress(mwaiting),as) 
				&& 0 != mwaiting )// must have a waiting thread
			{
				if(	genCoDump){
					theOutputString.addElement("3LKNOTIFYQ");
					theOutputString.addElement("       Waiting to be notified:");
				}else{	
					theOutput.add("                 Waiting to be notified:");
				}
				// Get a list of all of the threads
				Vector threadsVec = getThreads();
				for(int i = 0; i < threadsVec.size(); i++){
					DvThread thread = (DvThread)threadsVec.elementAt(i);
					CTypeObject eeCbo = new CTypeObject("execenv", 
														thread.eeAddress(), 
														as);
					CTypeObject sysThrCbo = eeCbo.getField("sys_thr");
					
					long threadAddress = sysThrCbo.getAddr();
					if( mwaiting == threadAddress ){
						found = true;
						try{
							if(	genCoDump){
								theOutputString.addElement("3LKWAITNOTIFY");
								theOutputString.addElement("          "+
										"\""+getThreadName(thread, as)+
											"\" (0x"+
											Long.toHexString(threadAddress)+
											")");
							}else{	
								theOutput.add("                    "+
										"\""+getThreadName(thread, as)+
											"\" (0x"+
											Long.toHexString(threadAddress)+
											")");
							}
						}catch(DvAddressException DvAddEx){
							DvUtils.trace("Continue:2 DvObjectsCommands.monitorDumpInfo(String,long,long,long,long) DvAddressException when getting Thread Name", 0, false);
						}
					}
				}
				
				if(false == found){
					if(	genCoDump){
						theOutputString.addElement("3LKWAITNOTIFY");
						theOutputString.addElement("                 "+
										"<unknown thread> (0x"+
										Long.toHexString(mwaiting)+
										")");
					}else{
						theOutput.add("                 "+
									"<unknown thread> (0x"+
									Long.toHexString(mwaiting)+
									")");
					}
				}
			}
		}else{
			
			// When the traversal did not record the object, only its presumed length-word address
			// is printed, and in javacore mode it goes under the 3LKWAITNOTIFY tag.
			if(	genCoDump){
				theOutputString.addElement("3LKWAITNOTIFY");
				theOutputString.addElement("    unknown object at: 0x"+Long.toHexString(object-ptrLength));
			}else{		
				theOutput.add("    unknown object at: 0x"+Long.toHexString(object-ptrLength));
			}
		}

		if(!genCoDump) theOutput.add("");
		
		DvUtils.trace("Exit:1 DvObjectsCommands.monitorDumpInfo(String,long,long,long,long)",0,false);
		return theOutputString;
	}
	
	/**
	 * Walks the chain of registered system monitors. _lkgldata.reg holds a pointer to the first
	 * reg_mon, and each reg_mon gives its name, its sys_mon (mid) and the next entry. For each
	 * monitor it prints the owner thread and entry count, or <unowned>, followed by every thread
	 * on the waiter chain. The walk ends at the first next pointer that falls outside the dump.
	 */
	private Vector displaySysMonitorDump(String command){
		DvUtils.trace("Entry:DvObjectsCommands.displaySysMonitorDump",0,false);
		long mw = 0;
		long reg_mon = 0;
		String name = "";
		long temp = 0;
		// for java core dumps
		Vector theOutputString = new Vector();
		boolean genCoDump = false;
	
		if ((true == command.equals(new String("javacore"))))   
			genCoDump = true;
	
		as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");
			
		try{	
			reg_mon = getControlBlockField("_lkgldata",
											"reg",
											Long.parseLong(DvUtils.getJVMHint(as, "LKGLOBALPTR"), 16),
											as);
			// get the first monitor in the registry chain by dereferencing
			// _lkgldata->reg
			if (DvUtils.is64BitSystem(theDump.getArchitecture())){
				// reg_mon is the address of the registry pointer, so one more pointer-sized read
				// gives the first reg_mon. A failed read ends the method before any heading is
				// written.
				mw = as.readLong(as.createAddress(reg_mon));
			}else{
				mw = as.readInt(as.createAddress(reg_mon));
			}
		}catch(DvAddressException DvAddEx){
			DvUtils.trace("Exit:1 DvObjectsCommands.displaySysMonitorDump DvAddressException in displaySysMonitorDump Unable to get the first reg_mon",0,false);
			return theOutputString;
		}
		
		if (genCoDump){
			theOutputString.addElement("1LKREGMONDUMP");
			theOutputString.addElement("JVM System Monitor Dump (registered monitors): ");
		}else{	
			theOutput.add("");
			theOutput.add("JVM System Monitor Dump (registered monitors): ");
		}
		
		if( !genCoDump ){
			theOutput.add(" Pointer to first registry monitor (0x"+
						Long.toHexString(reg_mon)+
						" remember Endianness!!");	
			theOutput.add(" display memory(0x"+
						Long.toHexString(reg_mon)+
						")");
			theOutput.add("");
			theOutput.add(" First registry monitor at:");
		}
		
		// keep going until you get to the end of the chain
		while( true == DvUtils.checkAddressInDump(as.createAddress(mw),as) ){
			String tempString = "";
			
			long name_ptr = getControlBlockField("reg_mon",
												"name",
												mw,
												as);
			try{
				// The name is read as up to 256 bytes and turned into a string by
				// DvUtils.getStringFromBytes; if the read fails, name keeps the text of the
				// previous monitor.
				name = DvUtils.getStringFromBytes(as.readBytes(as.createAddress(name_ptr), 256L));
			}catch(DvAddressException DvAddEx){
				DvUtils.trace("Exit:2 DvObjectsCommands.displaySysMonitorDump DvAddressException nameValue", 0, false);
			}
			tempString += "    "+name;//initialise Temp string
			
			long mid = getControlBlockField("reg_mon",
											"mid",
											mw,
											as);
			// The owner is read from the sys_mon reached through mid, not from the reg_mon itself.
			long owner = getControlBlockField("sys_mon",
												"monitor_owner",
												mid,
												as);
			// get the waiter, its location depends on the system type
			long waiter = 0;
			
			int sysType = theDump.getSystemType();
			switch(sysType)
			{	
				case -1:
					if (false == unknownSystem){
						unknownSystem = true;
						if (genCoDump) {
							theOutputString.addElement("NULL");
							theOutputString.addElement("Error SYSTEM IS UNKNOWN (" + sysType + ")");
						}else{	
							theOutput.add("Error SYSTEM IS UNKNOWN (" + sysType + ")");
						}
					}
					break;
				case 1:
					waiter = getControlBlockField("sys_mon",
													"monitor_waiter",
													mid,
													as);
					break;
				case 2:
				case 3:
				case 4:
					waiter = getControlBlockField("sys_mon",
													"mwait_queue",
													"head",
													mid,
													as);
					break;
				default:
					if (false == unknownSystem){
						unknownSystem = true;
						if (genCoDump) {
							theOutputString.addElement("NULL");
							theOutputString.addElement("Error SYSTEM IS UNKNOWN (" + sysType + ")");
						}else{	
							theOutput.add("Error SYSTEM IS UNKNOWN (" + sysType + ")");
						}
					}
					break; // Unknown
			}
			
			// Owner matching uses the same sys_thr comparison as monitorDumpInfo, but the brackets
			// show mid, the sys_mon address, rather than the thread address.
			if( true == DvUtils.checkAddressInDump(as.createAddress(owner),as) && 0 != owner)
			{
				boolean found = false;
				
				// Get a list of all of the threads
				Vector threadlist=getThreads();
				for(int j = 0; j < threadlist.size(); j++){
					DvThread thread=(DvThread)threadlist.elementAt(j);
					CTypeObject eeCbo = new CTypeObject("execenv", thread.eeAddress(), as);
					
					CTypeObject sysThrCbo = eeCbo.getField("sys_thr");
					long threadAddress = sysThrCbo.getAddr();
					
					if( owner == threadAddress ){
						found = true;
						try {
							tempString +=":owner "+"\""+getThreadName(thread,as)+"\" (0x"+Long.toHexString(mid)+")";
						}catch(DvAddressException DvAddEx){
							DvUtils.trace("Continue:1 DvObjectsCommands.displaySysMonitorDump(String) DvAddressException getThreadName", 0, false);
						}
					}
				}
				
				//	string if no matches
				if(false == found)	tempString +="<unknown thread> (0x"+Long.toHexString(mid)+")";
				
				//work out entry count
				long entry_count = getControlBlockField("sys_mon",
														"entry_count",
														mid,
														as);
				// the entry count holds the address of the field,
				// so the value at that address is output
				temp = 0;
				if(	true == DvUtils.checkAddressInDump(as.createAddress(entry_count),as) ){
					// temp stays 0 when the entry-count address is not readable.
					try{
						if(DvUtils.is64BitSystem(theDump.getArchitecture()))	temp = as.readLong(as.createAddress(entry_count));
						else temp = as.readInt(as.createAddress(entry_count));
							
					}catch(DvAddressException DvAddEx){
						DvUtils.trace("Exit:3 DvObjectsCommands.displaySysMonitorDump DvAddressException entryCountValue", 0, false);
					}
				}

				if (genCoDump){
					String s = "2LKREGMON";
					theOutputString.addElement(s);
					theOutputString.addElement(tempString+", entry count "+temp);
				}else{	
					theOutput.add(tempString+", entry count "+temp);
					theOutput.add("  format 0x"+Long.toHexString(mw)+" as reg_mon");
					theOutput.add("");
				}
			}else{// There's no registered monitor owner
				if (genCoDump){
					String s = "2LKREGMON";
					theOutputString.addElement(s);
					theOutputString.addElement("    "+name+": <unowned>");
				}else{
					theOutput.add("    "+name+": <unowned>");
					theOutput.add("  format 0x"+Long.toHexString(mw)+" as reg_mon");
					theOutput.add("");
				}
			}
			
			// print out the waiters
			if( true == DvUtils.checkAddressInDump(as.createAddress(waiter),as) ){
				if (genCoDump) {
					theOutputString.addElement("3LKNOTIFYQ");
					theOutputString.addElement("       Waiting to be notified:");
				} else{
					theOutput.add("                 Waiting to be notified:");
				}
				// Waiters form a chain through sys_thread.next_waiter. Each link is compared with
				// every Java thread, and the walk stops when a link is 0. A waiter that matches no
				// thread is passed over without a line.
				Vector threadlist=getThreads();
				// follow the chain of waiters
				while( 0 != waiter ){	
					for(int j = 0; j < threadlist.size(); j++){
						DvThread thread=(DvThread)threadlist.elementAt(j);
						CTypeObject eeCbo = new CTypeObject("execenv", thread.eeAddress(), as);
						CTypeObject sysThrCbo = eeCbo.getField("sys_thr");
						long threadAddress = sysThrCbo.getAddr();
							if( waiter == threadAddress ){
								try {
									if (genCoDump){
										String s = "3LKWAITNOTIFY";
										theOutputString.addElement(s);
										theOutputString.addElement("          \""+getThreadName(thread,as)+"\" (0x"+Long.toHexString(threadAddress)+")");
									}else {	
										theOutput.add("                    \""+getThreadName(thread,as)+"\" (0x"+Long.toHexString(threadAddress)+")");
									}
								}catch(DvAddressException DvAddEx){
									DvUtils.trace("Exit:4 DvObjectsCommands.displaySysMonitorDump DvAddressException getThreadName", 0, false);
								}
							}
						}
					// move on to the next waiter
					waiter = getControlBlockField("sys_thread","next_waiter",waiter,as);
				}
			}
			// The next reg_mon comes from the next field of the current one; once that address
			// falls outside the dump, the outer loop ends.
			if(!genCoDump) theOutput.add("");
			// move on to the next registered monitor
			mw = getControlBlockField("reg_mon","next",mw,as);
		}
		
		if (genCoDump){							
			theOutputString.addElement("NULL");
			theOutputString.addElement("");
		}else{
			theOutput.add("");
		}
		DvUtils.trace("Exit:5 DvObjectsCommands.displaySysMonitorDump",0,false);
		
		return theOutputString;
	}
	
	/**
	 * Lists the flat-lock thread ident of each Java thread. The ident word sits at execenv
	 * lk_thread_local.lk.flc.thread_ident, and threads whose word is zero are left out. A Java
	 * thread with a zero execenv address ends the whole listing early, returning what has been
	 * gathered so far.
	 */
	private Vector  displayThreadIdent(String theString){
		DvUtils.trace("Entry:DvObjectsCommands.displayThreadIdent",0,false);
		// for java core dumps
		Vector theOutputString = new Vector();
		boolean genCoDump = false;

		if ((true == theString.equals(new String("javacore")))) genCoDump = true;
		if (genCoDump) {
			theOutputString.addElement("1LKFLATMONDUMP");
			theOutputString.addElement("Thread identifiers (as used in flat monitors)");
		}else{	
			theOutput.add("");
			theOutput.add("Thread identifiers (as used in flat monitors)");
			theOutput.add("");
			}
		as = (DvAddressSpace)DvUtils.getAPT(DvConsole.getCurrentDump(), "A");

		DvThread thr = null;
		DvAddress identAddress = null;
		// Threads are taken process by process from the address space fetched through
		// DvConsole.getCurrentDump() rather than through theDump.
		DvProcess proc[] = as.getProcesses();
		for (int i=0;i<proc.length;i++){
			// Retrieves threads for current process
			DvThread threads[]=proc[i].getThreads();
			for (int count=0;count<threads.length;count++){
				thr=threads[count];
				if (thr.isJava()) {
					CTypeObject ee = new CTypeObject("execenv", thr.eeAddress(), as);
					if(ee == null || as == null || thr == null){
						DvUtils.trace("Exit:1 DvObjectsCommands.displayThreadIdent unexpected NULL variable",0,false);
						return theOutputString;
					}
				
					if( 0 == thr.eeAddress().getAddressAsLong() )
					{
						DvUtils.trace("Exit:2 DvObjectsCommands.displayThreadIdent",0,false);
						return theOutputString;
					}
						
					CTypeObject tmpCBO = ee.getField("lk_thread_local.lk.flc");
					
					// search CBO for a 'thread_ident' field
					CTypeObject thread_ident = tmpCBO.getField("thread_ident");
						if(null == thread_ident){
							DvUtils.trace("Continue:1 DvObjectsCommands.displayThreadIdent unexpected NULL variable",0,false);
						}else{
							identAddress = null;
							try{
								// thread_ident is read as a pointer-sized word at the field's
								// address. A failed read leaves identAddress null, which counts as
								// 0 below.
								identAddress = as.readPointer(as.createAddress(thread_ident.getAddr()));
							}catch(DvAddressException DvAddEx){
								DvUtils.trace("Continue:2 DvObjectsCommands.displayThreadIdent(String) DvAddressException getThreadName", 0, false);
							}
							
							long value = (null == identAddress) ? 0 : identAddress.getAddressAsLong();
							// a value of 0 means no ident for this ee
							if (value != 0)
							{
								String ThreadName="";
								try{
									// get the name of the thread
									ThreadName=getThreadName(thr,as);
								}catch(DvAddressException DvAddEx){
									DvUtils.trace("Continue:3 DvObjectsCommands.displayThreadIdent(String) DvAddressException getThreadName", 0, false);
								}
								
								CTypeObject sysThr = ee.getField("sys_thr");
							
								// The printed ident is the word shifted right by 16 bits, so
								// 0x00050000 prints as ident 0x5.
								long mw_ident = value >> 16;
								// append information pieces to outputString
								if (genCoDump) {
									theOutputString.addElement("2LKFLATMON");
									theOutputString.addElement("    ident 0x"+Long.toHexString(mw_ident)+" \""+ThreadName+"\" (0x"+Long.toHexString(sysThr.getAddr())+") ee 0x"+Long.toHexString(ee.getAddr()));
								}else {	
									theOutput.add("    ident 0x"+
											Long.toHexString(mw_ident)+" \""+ThreadName+"\"");
											theOutput.add("        format 0x"+Long.toHexString(sysThr.getAddr())+" as sys_thr"+"\t\tformat 0x"+Long.toHexString(ee.getAddr())+" as execenv");
								}
								if( !genCoDump ){
									theOutput.add("");
								}
							}
					}
				}else{	DvUtils.trace("Continue:4 DvObjectsCommands.displayThreadIdent non-Java thread",0,false);}
			}
		} 
		if (genCoDump){
			theOutputString.addElement("NULL");
			theOutputString.addElement("");
		}else{	
			theOutput.add("");		
		}
		returnControl();
		DvUtils.trace("Exit:3 DvObjectsCommands.displayThreadIdent unexpected exception",0,false);
		return theOutputString;
	}
	
	/**
	 * Reports each object in lockedObjects, in the order the traversal found them. An object with
	 * shape bit 0 is shown as a flat lock with its thread ident and entry count; otherwise it is
	 * shown as inflated, with the infl_mon taken from the monitor table. Both forms use the
	 * 2LKINFLATEDMON tag in javacore mode, and this helper adds no closing NULL line.
	 */
	private Vector displayJavaObjMonDump(String theString){
		DvUtils.trace("Entry:DvObjectsCommands.displayJavaObjMonDump(String)",0,false);
		boolean genCoDump = false;
		// the vector storing everything to be written to the core file
		Vector theOutputString = new Vector();
		
		if ((true == theString.equals(new String("javacore"))))
				genCoDump = true;
	
		if (genCoDump){
			theOutputString.addElement("1LKOBJMONDUMP");
			theOutputString.addElement("Java Object Monitor Dump (flat & inflated object-monitors):");
		}else{	
			theOutput.add("");
			theOutput.add("Java Object Monitor Dump (flat & inflated object-monitors):");
		}	
	
		// Get the number of locked objects
		int locks = lockedObjects.size();
		
		
		for( int i = 0; i < locks; i++ )
		{
			
			// The entries are length-word addresses, which is what getObjectDetails takes;
			// od.address is the object address, one pointer further on.
			long address = ((Long)lockedObjects.get(i)).longValue();
			ObjectDetails od = getObjectDetails(address);
			if(0 == od.shapeBit )
			{
					if (genCoDump) {
						theOutputString.addElement("2LKINFLATEDMON");
						theOutputString.addElement("    "+
					    			   			  od.objectName+
							   			  "@"+
							   			  Long.toHexString(od.address)+
							   			  "/"+
							   			  Long.toHexString(od.address + 8));
					}else{	
						theOutput.add("    "+
								      od.objectName+
								  	  "@"+
									  Long.toHexString(od.address)+
									  "/"+
									  Long.toHexString(od.address + 8));
					}
					if (genCoDump){
						theOutputString.addElement("3LKINFLDETAILS");
						theOutputString.addElement("        locknflags "+
								      Long.toHexString(od.locknflags)+
								  	  " flat locked by thread ident "+
									  od.threadId+", entry count "+od.entryCount);
					}else{	
						theOutput.add("        locknflags "+
								      Long.toHexString(od.locknflags)+
								  	  " flat locked by thread ident "+
									  od.threadId+", entry count "+od.entryCount);
						theOutput.add("");
					}
			}else{
					if (genCoDump) {
						theOutputString.addElement("2LKINFLATEDMON");
						theOutputString.addElement("    "+
					    			   			  od.objectName+
							   			  "@"+
							   			  Long.toHexString(od.address)+
							   			  "/"+
							   			  Long.toHexString(od.address + 8));
						theOutputString.addElement("3LKINFLDETAILS");
						theOutputString.addElement("        locknflags "+
											  Long.toHexString(od.locknflags)+
											  " Monitor inflated infl_mon 0x"+
											  Long.toHexString(od.inflMon));
					}else{	
						theOutput.add("    "+
					    			      od.objectName+
							   			  "@"+
							   			  Long.toHexString(od.address)+
							   			  "/"+
							   			  Long.toHexString(od.address + 8));
						theOutput.add("        locknflags "+
											  Long.toHexString(od.locknflags)+
											  " Monitor inflated infl_mon 0x"+
											  Long.toHexString(od.inflMon));
						theOutput.add("");
					}
					
				}
			}
		DvUtils.trace("Exit:1 DvObjectsCommands.displayJavaObjMonDump(String)",0,false);
		return theOutputString;
	}
	
	
	/* 
	 *	Collects the java threads of every process in the current dump
	 */
	private Vector getThreads(){
		// Collects the Java threads of every process in the current console dump; non-Java threads
		// are only traced. Any exception ends the scan and returns what was gathered so far, which
		// may be an empty vector.
		DvUtils.trace("Entry:DvObjectsCommands.getThreads",0,false);
		// Initialise as for use in this method
		as = (DvAddressSpace)DvUtils.getAPT(DvConsole.getCurrentDump(), "A");

		Vector threads=new Vector();
		
		try{
			DvProcess[] processes = as.getProcesses();
			for (int i = 0;i < processes.length;i++){
				//Retrieves threads for current process
				DvThread[] tds = processes[i].getThreads();
					for (int j=0;j<tds.length;j++){
						if (tds[j].isJava()){
							threads.addElement(tds[j]);
						}else{
							DvUtils.trace("Continue:1 DvObjectsCommands.getThreads non-Java thread",0,false);
						}
					}
			} 
		}catch(Exception Ex){
			DvUtils.trace("Exit:1 DvObjectsCommands.getThreads unexpected exception",0,false);
		}
		DvUtils.trace("Exit:2 DvObjectsCommands.getThreads",0,false);
		return threads;
	}
	
	/**
	 * Reads execenv.thread from the thread's execenv to get the java.lang.Thread object and
	 * delegates to the address form. An address failure is rethrown as a new DvAddressException
	 * with a fixed message.
	 */
	private String getThreadName(DvThread thr, DvAddressSpace as) throws DvAddressException{
		DvUtils.trace("Entry:DvObjectsCommands.getThreadName(DvThread, DvAddressSpace)",0,false);
		String name = "";
		long threadObjectAddress = getControlBlockField("execenv", "thread", thr.eeAddress().getAddressAsLong(), as);
		
		try{
			name = getThreadName(threadObjectAddress,as);
			
		}catch(DvAddressException DvAddEx){
			throw new DvAddressException("DvAddressException in getThreadName");
		}
		DvUtils.trace("Exit:1 DvObjectsCommands.getThreadName(DvThread, DvAddressSpace)",0,false);
		return name;
	}
	
	/**
	 * Decodes a Java thread's name. Hjava_lang_Thread.obj.name points to a character array object;
	 * its methods slot is read as the character count, and its obj field marks where the two-byte
	 * characters begin. A zero count or any failed read raises DvAddressException, which the
	 * callers catch before moving on.
	 */
	private String getThreadName(long threadAddress, DvAddressSpace as) throws DvAddressException{
		DvUtils.trace("Entry:DvObjectsCommands.getThreadName(long, DvAddressSpace)",0,false);
		
		long nameAddress = getControlBlockField("Hjava_lang_Thread",
												"obj",
												"name",
												threadAddress,
												as);
		
		CTypeObject nameObject = new CTypeObject("Hjava_lang_Object",
											   	   as.createAddress(nameAddress),
											   	   as);

		CTypeObject objCb = nameObject.getField("obj");
		CTypeObject methodsCb = nameObject.getField("methods");
		long nameLength = 0;
		
		try{
			// For this array object the count sits in the slot that the type calls methods; it is
			// read as a 4-byte int on both word sizes.
			nameLength = as.readInt(as.createAddress(methodsCb.getAddr()));
		}catch(DvAddressException DvAddEx){
			DvUtils.trace("Exit:1 DvObjectsCommands.getThreadName(long, DvAddressSpace) throw(DvAddressException in getThreadName)",0,false);
			throw new DvAddressException("DvAddressException in getThreadName");
		}
		String name = "";
		if( 0 < nameLength )
		{	
			byte[] nv;
			
			try{
				// the name is held as two byte characters
				nv = as.readBytes(as.createAddress(objCb.getAddr()),nameLength*2);
			}catch(DvAddressException DvAddEx){
				DvUtils.trace("Exit:2 DvObjectsCommands.getThreadName(long, DvAddressSpace) throw(DvAddressException in getThreadName)",0,false);
				throw new DvAddressException("DvAddressException in getThreadName");
			}

			// Only one byte of each two-byte character is kept: the even byte on little-endian
			// dumps and the odd byte on big-endian dumps. So "ab" stored little-endian as 61 00 62
			// 00 yields 61 62.
			byte[] res = new byte[nv.length/2];
			
			for(int i = 0; i < res.length; i++){
				if(false == DvUtils.isBigEndian(theDump.getArchitecture())){
					res[i] = nv[2*i];
				} else {
					res[i] = nv[2*i+1];
				}
	 		}
			try {
				// The kept bytes are decoded as ASCII; if that charset were refused, name would
				// stay empty and the empty string would be returned.
				name = new String(res, "ASCII");
			}catch (UnsupportedEncodingException UEEx) {
				DvUtils.writetoTrace("DvObjectsCommands:getThreadName - UnsupportedEncodingException");
			}
			DvUtils.trace("Exit:4 DvObjectsCommands.getThreadName(long, DvAddressSpace)",0,false);
			return name;
		}
		DvUtils.trace("Exit:3 DvObjectsCommands.getThreadName(long, DvAddressSpace) throw(DvAddressException in getThreadName)",0,false);
		throw new DvAddressException("DvAddressException in getThreadName");
	}
	
	/**
	 * Returns the pointer-sized value stored in one field of a C structure in the dump.
	 * CTypeObject gives the field's address, and readPointer reads the value there. A failed read
	 * adds a message, flushes output through returnControl and yields 0, so callers see 0 both for
	 * a null field and for a failure.
	 */
	private long getControlBlockField(String type,
									  String name,
									  long address,
									  DvAddressSpace as){
		DvUtils.trace("Entry:DvObjectsCommands.getControlBlockField",0,false);
		CTypeObject cto = new CTypeObject(type,as.createAddress(address),as);
		cto = cto.getField(name);
		long value = cto.getAddr();
		DvAddress fieldValueAddr = null;
 
		try{
			fieldValueAddr = as.readPointer(as.createAddress(value));
		}catch(DvAddressException DvAddEx){
			theOutput.add("DvAddressException in getControlBlockField");
			DvUtils.trace("Exit:1 DvObjectsCommands.getControlBlockField",0,false);
			returnControl();
		}
		DvUtils.trace("Exit:2 DvObjectsCommands.getControlBlockField",0,false);
		return (null == fieldValueAddr) ? 0 : fieldValueAddr.getAddressAsLong();
	}

	/**
	 * Works like the form above but steps through a nested field first; type sys_mon with names
	 * mwait_queue and count reads sys_mon.mwait_queue.count.
	 */
	private long getControlBlockField(String type,
									  String name,
									  String secondLevelName,
									  long address,
									  DvAddressSpace as){
		DvUtils.trace("Entry:DvObjectsCommands.getControlBlockField",0,false);
		CTypeObject cto = new CTypeObject(type,as.createAddress(address),as);
		cto = cto.getField(name);
		cto = cto.getField(secondLevelName);
		long value = cto.getAddr();
		DvAddress fieldValueAddr = null;
 
		try{
			fieldValueAddr = as.readPointer(as.createAddress(value));
		}catch(DvAddressException DvAddEx){
			theOutput.add("DvAddressException in getControlBlockField");
			DvUtils.trace("Exit:1 DvObjectsCommands.getControlBlockField",0,false);
			returnControl();
		}
		DvUtils.trace("Exit:2 DvObjectsCommands.getControlBlockField",0,false);
		return (null == fieldValueAddr) ? 0 : fieldValueAddr.getAddressAsLong();
	}
	
	// Methods to implement other toolkit functionality 
	
	public boolean 	displayObject(long x) throws DvAddressException{
		// Programmatic form of dis obj 0x<x>. x is an object address, failures are thrown rather
		// than printed, and the result is false even when the object is shown. It does not call
		// initPtrLength, so ptrLength and is64bit keep the values set by the last command that
		// did.
		DvUtils.trace("Entry:DvObjectsCommands.displayObject(long)",0,false);

		if( null == theDump ){
			returnControl();
			DvUtils.trace("Exit:1 DvObjectsCommands.displayObject(long) throw(Unable to comply as no Dump opened yet)",0,false);
			throw new DvAddressException("Unable to comply as no Dump opened yet");
		}
		
		as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");
		
		if( false == heapsTraversed )
			traverseAllHeaps();
				
		DvAddress address=as.createAddress(x);
		if(!DvUtils.checkAddressInDump(address,as))
		{
			returnControl();
			DvUtils.trace("Exit:2 DvObjectsCommands.displayObject(long) throw(Unable to comply as not a valid address)",0,false);
			throw new DvAddressException("Unable to comply as not a valid address");
		}
		
		if( true == checkForKnownObject(x-ptrLength)){
			showObjects(getObjectDetails(x-ptrLength));
		}else{
			theOutput.add("@ 0x"+Long.toHexString(x)+" not the start of an object in the heap");
		}
		
		returnControl();
		DvUtils.trace("Exit:3 DvObjectsCommands.displayObject(long)",0,false);
		return false;
	}
	
	/**
	 * Shows only the first instance of class str and returns true when one exists. str goes
	 * straight to the index lookup, with no wildcard handling in this method.
	 */
	public boolean 	displayObject(String str) throws DvAddressException{
		DvUtils.trace("Entry:DvObjectsCommands.displayObject(String)",0,false);
		if( null == theDump ){
			returnControl();
			throw new DvAddressException("Unable to comply as no Dump opened yet");
		}
		
		as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");
		
		if( false == heapsTraversed )
			traverseAllHeaps();
			
		long addresses[] = namesIndexFile.getInstancesForClass(str);
		
		// only the first instance found is shown
		if( null != addresses && 0 < addresses.length ){
			showObjects(getObjectDetails(addresses[0]));
			returnControl();
			DvUtils.trace("Exit:1 DvObjectsCommands.displayObject(String)",0,false);
			return true;
		}
		
		returnControl();
		DvUtils.trace("Exit:2 DvObjectsCommands.displayObject(String)",0,false);
		return false;
	}
	
	/**
	 * Works like displayLocks, but considers only objects in lockedObjects: names are matched
	 * against each locked object's decoded objectName rather than looked up in the index. Each
	 * name re-decodes every locked object with getObjectDetails, so the work grows with names
	 * times locked objects. The address form prints "Object is not locked" when processData found
	 * no lock field set.
	 */
	public void 	displayLockedObjects(){
		DvUtils.trace("Entry:DvObjectsCommands.displayLockedObjects()",0,false);
		boolean wildcard = false;
		DvAddress address;
		long longAddress;
		String str;
		Vector objNameFilter = new Vector();
		
		if( null == theDump ){
			theOutput.add("Unable to comply as no Dump opened yet\n");
			returnControl();
			DvUtils.trace("Exit:1 DvObjectsCommands.displayLockedObjects()",0,false);
			return;
		}
		
		initPtrLength();
		is64bit = DvUtils.is64BitSystem(theDump.getArchitecture());
		isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());

		// Initialise as for use in this method
		as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");

		if( null != paramString ){// Parameter string
			try{
				// Check if a memory address has been specified
				
				if( '0' == paramString.charAt(0) ){
					
					if( 'x' == paramString.charAt(1) 
					 || 'X' == paramString.charAt(1) )
					{
						longAddress = Long.parseLong(paramString.substring(2), 16);
						
						// Check if the address reported back is valid
						address=as.createAddress(longAddress);
						if(!DvUtils.checkAddressInDump(address,as))
						{
							theOutput.add("Not a valid address");
							returnControl();
							DvUtils.trace("Exit:2 DvObjectsCommands.displayLockedObjects()",0,false);
							return;
						}
						
						//	if the heaps have not been traversed, the ranges of addresses
						//	will not have been added and will cause error
						if( false == heapsTraversed )
							traverseAllHeaps();
						
						//	check to see if address points to a known object address
						 if (true == checkForKnownObject(longAddress-ptrLength)){
							 	ObjectDetails od = getObjectDetails(longAddress-ptrLength);
						 		if( true == od.lock ){
						 			showLocks(od);
						 		}else theOutput.add("Object is not locked");
						 }else{
							 theOutput.add("@ 0x"+Long.toHexString(longAddress)+
									" not the start of an object in the heap");
						 }
						returnControl();
						DvUtils.trace("Exit:3 DvObjectsCommands.displayLockedObjects()",0,false);
						return;
					}
				}
			}catch(NumberFormatException NFEx){
				// The address specified is not in hex
				theOutput.add("The address is not valid hex");
				returnControl();
				DvUtils.trace("Exit:4 DvObjectsCommands.displayLockedObjects() the address is not valid hex",0,false);
				return;
			}catch(StringIndexOutOfBoundsException SIOBEx){
				theOutput.add("The address is not valid          StringIndexOutOfBoundsException:");
				returnControl();
				DvUtils.trace("Exit:5 DvObjectsCommands.displayLockedObjects() StringIndexOutOfBoundsException: The address is not valid",0,false);
				return;
			}

			// object name(s) must must start with a letter
			if( true == Character.isDigit( paramString.charAt(0) ) ){
				theOutput.add("Object names must start with letter");
				returnControl();
				DvUtils.trace("Exit:6 DvObjectsCommands.displayLockedObjects() Object names must start with letter",0,false);
				return;
			 }else{
				StringTokenizer st = new StringTokenizer(paramString, ",");
				while(st.hasMoreTokens()){
					str = st.nextToken().trim();
					if(str.startsWith("*") 
					|| str.endsWith("*") 
					|| str.startsWith("!"))
					{
						wildcard = true;
					}
					objNameFilter.add(str);
				}
			}
		}
		
		// Initialise as for use in this method
		as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");

			if( false == heapsTraversed )
				traverseAllHeaps();

			//	check to see if names given.. no wildcards used
			if( 0 < objNameFilter.size() && 
				false == wildcard )
			{
				for(int i = 0; i < objNameFilter.size(); i++){
					String searchName = (String)objNameFilter.get(i);
					
					for(int j = 0; j < lockedObjects.size(); j++){
						ObjectDetails od = getObjectDetails(((Long)lockedObjects.get(j)).longValue());
						if(searchName.equals(od.objectName)){
							showLocks(od);
						}
					}
				}	
			}else{
			
				
				Vector objKnownNames = namesIndexFile.getAllClassNames();
				
				for( int i = 0; i < objKnownNames.size(); i++ )
				{
					String objName = (String)objKnownNames.get(i);
			
					boolean allow = true;
					if( 0 != objNameFilter.size() )
					{
						allow = DvUtils.filtrate( objName, objNameFilter);
					}
					
						if( true == allow ){	
							for(int j = 0; j < lockedObjects.size(); j++){
								ObjectDetails od = getObjectDetails(((Long)lockedObjects.get(j)).longValue());
				  				if(objName.equals(od.objectName)){
									showLocks(od);
				  				}
							}
					}
				}
				}
		// Return control over to the user
		returnControl();
		DvUtils.trace("Exit:7 DvObjectsCommands.displayLockedObjects()",0,false);
	}
	
	/**
	 * Builds the locking section of a javacore from the instance stored in that, joining the
	 * helper vectors in the same order displayLockSummary prints them. It needs that to be set. It
	 * does not traverse the heaps, so the object monitor part lists only locked objects from an
	 * earlier traversal.
	 */
	public static Vector lkDumpRoutine(){
		DvUtils.trace("Entry:DvObjectsCommands.lkDumpRoutine()",0,false);
		
		// the vector storing everything to be written to the core file
		Vector theOutputString = new Vector();
		
		DvObjectsCommands objCmds = getCurrentInstance();
		
			theOutputString.addAll(
				objCmds.displayMonitorPoolInfo("javacore"));
		
			if (1 == objCmds.checkLKGLOBALPTR())
				theOutputString.addAll(
					objCmds.displayMonitorPoolDump("javacore"));
			else DvUtils.trace("Continue:1 DvObjectsCommands.lkDumpRoutine() No locking global pointer displayMonitorPoolDump(\"dis ls\")", 0, false);

			if (1 == objCmds.checkLKGLOBALPTR())
				theOutputString.addAll(
					objCmds.displaySysMonitorDump("javacore"));
			else DvUtils.trace("Continue:2 DvObjectsCommands.lkDumpRoutine() No locking global pointer displaySysMonitorDump(\"dis ls\")", 0, false);

			theOutputString.addAll(
				objCmds.displayThreadIdent("javacore"));
			theOutputString.addAll(
				objCmds.displayJavaObjMonDump("javacore"));

		DvUtils.trace("Exit:1 DvObjectsCommands.lkDumpRoutine()",0,false);
		return theOutputString;
	}
	
	/**
	 * Prints one object: a separator, the ObjectDetails as rendered by its toString, then the
	 * field values from DvClassCommands.getInstanceValues, which also receives theOutput. Output
	 * is flushed after each object, so long listings appear as they are produced.
	 */
	private void 	showObjects(ObjectDetails details){
		DvUtils.trace("Entry:DvObjectsCommands.showObjects(ObjectDetails)",0,false);
		theOutput.add(oSeperator);
		theOutput.add(details);
		
		if(null!=details)
			theOutput.add(
				DvClassCommands.getInstanceValues(
					details.address,
					details.objectName,
					theDump,
					theOutput));
		else theOutput.add(" ---- Null or invalid object ---- ");
		cpr.output(theOutput);
		theOutput.clear();
		DvUtils.trace("Exit:1 DvObjectsCommands.showObjects(ObjectDetails)",0,false);
	}
	
	/**
	 * Picks the text from lock and shapeBit. A set lock with shape bit 0 is flat and shows entry
	 * count and thread ident; a set lock with a non-zero shape bit is inflated and shows its
	 * monitor index, followed by showMonitor. Anything else prints only address, name and type.
	 * These lines go out with the caller's later flush.
	 */
	private void 	showLocks(ObjectDetails details){
		DvUtils.trace("Entry:DvObjectsCommands.showLocks(ObjectDetails)",0,false);
		String className = "";
		if( null != details.className )	className = details.className;
		if((details.lock)&&(0 == details.shapeBit)){// lock is a flat lock
			theOutput.add(	"\n"+details.objectName+
							" @ 0x"+
							Long.toHexString(details.address)+
							" \n"+
							className+
							"          type:"+
							details.type+
							" (Flat) Entry Count: "+
							details.entryCount+
							" Thread Id: "+
							details.threadId); 
		}else if( details.lock ){// lock is inflated
			theOutput.add(	"\n"+details.objectName+
							" @ 0x"+
							Long.toHexString(details.address)+
							" \n"+
							className+
							"          type:"+
							details.type+
							" (Inflated) Monitor Index: "+
							details.monitorIndex);
			showMonitor(details);
		}else{
			theOutput.add(	"@ 0x"+Long.toHexString(details.address)+
							" (" +
							details.objectName+
							") "+className+
							"          type:"+
							details.type);
		}
		DvUtils.trace("Exit:1 DvObjectsCommands.showLocks(ObjectDetails)",0,false);
	}
	
	// Shows the infl_mon and its sys_mon for an inflated lock
	private void 	showMonitor( ObjectDetails details){
		DvUtils.trace("Entry:DvObjectsCommands.showMonitor(ObjectDetails)",0,false);
		// Initialise as for use in this method
		as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");
		
		// When the locking and global data hints are equal, there is no separate infl_mon table to
		// read, so nothing is printed; returnControl still flushes the lines already queued.
		if ( Long.parseLong(DvUtils.getJVMHint(as, "LKGLOBALPTR"),16)	==
			 Long.parseLong(DvUtils.getJVMHint(as, "DGGLOBALPTR"),16) ){
			returnControl();
			DvUtils.trace("Exit:1 DvObjectsCommands.showMonitor(ObjectDetails) no lk dataP in facade",0,false);
			return;
		}

		CTypeObject infl_monCb;
		CTypeObject sysMonCb;
		try{
			// DvUtils.formatAddrAsType formats the infl_mon, which is queued as an object; its
			// _sysmon pointer is then followed and that sys_mon is queued the same way.
			infl_monCb = 
				DvUtils.formatAddrAsType(
					as,
					as.createAddress(details.inflMon),
					"infl_mon");
			
			theOutput.add(infl_monCb);
			
			
			long address = 
				getControlBlockField(
					"infl_mon",
					"_sysmon",
					details.inflMon,
					as);
			
			sysMonCb = 
				DvUtils.formatAddrAsType(
					as,
					as.createAddress(address),
					"sys_mon");
			
			theOutput.add("_sysmon");
			theOutput.add(sysMonCb);
			}catch(NumberFormatException NFEx) 
			{
				returnControl();
				DvUtils.trace("Exit:2 DvObjectsCommands.showMonitor(ObjectDetails) Possible problem with hints",0,false);
				return;
			}
	}

	// This method cycles through population of memory ranges over which objects can be created
	private void 	traverseAllHeaps(){
		// Runs the full walk once per dump and zeroes the overall totals before it. The order
		// matters: traverseEveryTLH creates rangeArray from the TLH blocks, and
		// traverseSystemHeaps later merges the system extents into it and sorts it by start
		// address, which establishHeapName relies on.
		DvUtils.trace("Entry:DvObjectsCommands.traverseAllHeaps()",0,false);
		
		// The names index is opened before any object is processed, because processFoundObject
		// writes to it unless an existing index was opened.
		if(null == namesIndexFile)
			openNamesIndexFile();
		
		// Initialise the totalObjects count
		totalObjectCount=0;
		totalLockedObjectCount=0;
		
		// 	Traverse the Thread Local Heaps, then the Middleware,
		//	Transient, System and ACS heaps
		traverseEveryTLH();
		traverseMiddlewareHeap();
		traverseTransientHeap();
		traverseSystemHeaps();
		traverseACSHeap();
		
		heapsTraversed = true;
		names_index_built = true;
		address_index_built = true;
		DvUtils.trace("Exit:1 DvObjectsCommands.traverseAllHeaps()",0,false);
	}
		
	/**
	 * Walks the middleware heap between the CURHEAPMIN and CURHEAPMAX hints. The heap name "Mid"
	 * turns on alloc-bit checking in traverseHeap, and id -1 tags its objects in the names index.
	 */
	private void 	traverseMiddlewareHeap(){
		DvUtils.trace("Entry:DvObjectsCommands.traverseMiddlewareHeap()",0,false);
		int theCount = 0;
		theOutput.add("Traversing the Middleware heap\n");
		cpr.output(theOutput);
		theOutput.clear();
		
		// Get the addresses bounding the middleware heap
		long curHeapMin = Long.parseLong(DvUtils.getJVMHint(as, "CURHEAPMIN"),16);
		long curHeapMax = Long.parseLong(DvUtils.getJVMHint(as, "CURHEAPMAX"),16);
		
		//	Establish the Middleware heap baseAddress
		long baseAddress = Long.parseLong(DvUtils.getJVMHint(as, "MH_HEAPBASE"),16);
		// Alloc-bit offsets are measured from MH_HEAPBASE, so a slot at CURHEAPMIN + 0x40 tests
		// the bit for offset (CURHEAPMIN - MH_HEAPBASE) + 0x40.
		theCount = traverseHeap(curHeapMin, curHeapMax, baseAddress, "Mid", (short)-1);
		middlewareH = theCount;
		DvUtils.trace("Exit:1 DvObjectsCommands.traverseMiddlewareHeap()",0,false);
	}
	
	/**
	 * Walks from TH_HEAPBASE to TH_HEAPLIMIT under heap name "Tra" and id -3, storing the bounds
	 * in the static fields that establishHeapName and whatIs test later. Its alloc-bit offsets are
	 * also measured from MH_HEAPBASE, so both heaps index one alloc-bit table.
	 */
	private void 	traverseTransientHeap(){
		DvUtils.trace("Entry:DvObjectsCommands.traverseTransientHeap()",0,false);
		int theCount = 0;
		theOutput.add("Traversing the transient heap \n");
		cpr.output(theOutput);
		theOutput.clear();
		
		startOfTransHeap = DvUtils.hexToLong(DvUtils.getJVMHint(as, "TH_HEAPBASE"));
		endOfTransHeap = DvUtils.hexToLong(DvUtils.getJVMHint(as, "TH_HEAPLIMIT"));
		
		// Establish the Middleware heap baseAddress
		long baseAddress = DvUtils.hexToLong(DvUtils.getJVMHint(as, "MH_HEAPBASE"));
		theCount = traverseHeap(startOfTransHeap, endOfTransHeap, baseAddress, "Tra", (short)-3);
		transientH = theCount;
		DvUtils.trace("Exit:1 DvObjectsCommands.traverseTransientHeap()",0,false);
	}

	/**
	 * Walks every system heap extent: the current extent from its base up to the value in
	 * system_heap_next, then each earlier extent reached through prev, from base to limit. Extents
	 * get ids -4, -5 and so on and are recorded without alloc bits. All ranges, including the TLH
	 * ranges already in rangeArray, are sorted by start address and written back to rangeArray,
	 * with -1 marking system rows.
	 */
	private void 	traverseSystemHeaps(){
		DvUtils.trace("Entry:DvObjectsCommands.traverseSystemHeaps()",0,false);
		int theCount = 0;
		int sysHeapIndex = 0;
		theOutput.add("Traversing the system heaps \n");
		cpr.output(theOutput);
		theOutput.clear();
		//	the ranges are collected here and re-ordered
		//	into rangeArray afterwards
		Vector tmpRanges = new Vector();
		
		// The TLH ranges from traverseEveryTLH are copied in first so that the rebuilt rangeArray
		// holds both kinds.
		if( null != rangeArray ){// There are range elements to include ...
			for( int i = 0; i < rangeArray.length; i++ ){
				tmpRanges.add( 	new Range(	rangeArray[i][0], 
						rangeArray[i][1], 
						rangeArray[i][2]) );
			}
		}

		// Get a list of the system heaps going through the storage globals with
		// the middleware heap base address
		DvAddressSpace as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");
		
		long datp = DvUtils.hexToLong(DvUtils.getJVMHint(as, "STGLOBALPTR"));
		DvAddress G = as.createAddress(datp);
		long mhb = DvUtils.hexToLong(DvUtils.getJVMHint(as, "MH_HEAPBASE"));
		// The conditional always yields "STGlobal", so this reads STGlobal.st_jab from the
		// structure at the STGLOBALPTR hint, giving the StorageJab used below.
		long gc_globaldata = getControlBlockField("StorageJab".equals("") ? "" : "STGlobal", "st_jab", G.getAddressAsLong(), as);
		
		long lastAddressOfFirstBlock=0;
		DvAddress systemHeapThis = as.createAddress(
			getControlBlockField(
				"StorageJab", 
				"system_heap_this_extent", 
				gc_globaldata,
				as));
			
		// When the current extent lies outside the dump its walk is skipped, but the prev chain
		// below is still followed from it.
		if( true == DvUtils.checkAddressInDump(systemHeapThis, as) )
		{
			long systemHeapBase = 
				getControlBlockField(
					"heap_extent_info",
					"base",
					systemHeapThis.getAddressAsLong(),
					as);
			
			// The current extent is walked from its base up to the address held in
			// system_heap_next, not up to a limit field.
			lastAddressOfFirstBlock = 
				getControlBlockField(
					"StorageJab",
					"system_heap_next",
					gc_globaldata,
					as);
			
			tmpRanges.add( 	new Range(	systemHeapBase, 
										lastAddressOfFirstBlock, 
										-1) );
			
			// The first extent walked gets id -4 and the name "Sys 0"; each later one lowers the
			// id by one, so the third is -6, "Sys 2".
			theCount += traverseHeap(	systemHeapBase, 
										lastAddressOfFirstBlock, 
										mhb, 
										"Sys "+sysHeapIndex,
										(short)(-4 - sysHeapIndex) );
			sysHeapIndex++;
		}
			
		// walk back through the previous extents
		long systemHeapLast = 
			getControlBlockField(
				"heap_extent_info",
				"prev",
				systemHeapThis.getAddressAsLong(),
				as);
		
		DvAddress systemHeapLastAddress = as.createAddress(systemHeapLast);
		// The prev chain is followed until an extent address falls outside the dump.
		while( true == DvUtils.checkAddressInDump(systemHeapLastAddress,as) ){
			long baseOfSysHeap = 
			getControlBlockField(
				"heap_extent_info",
				"base",
				systemHeapLastAddress.getAddressAsLong(),
				as);

			long limitOfSysHeap = 
			getControlBlockField(
				"heap_extent_info",
				"limit",
				systemHeapLastAddress.getAddressAsLong(),
				as);
				
			tmpRanges.add( new Range( 	baseOfSysHeap, 
										limitOfSysHeap, 
										-1) );
			theCount += traverseHeap(	baseOfSysHeap, 
										limitOfSysHeap, 
										mhb, 
										"Sys "+sysHeapIndex,
										(short)(-4 - sysHeapIndex) );
			sysHeapIndex++;
			long tmp = 	getControlBlockField(
							"heap_extent_info",
							"prev",
							systemHeapLastAddress.getAddressAsLong(),
							as);
			systemHeapLastAddress=as.createAddress(tmp);
		}
		
		// sortRanges returns indexes in start-address order, so starts 0x300, 0x100 and 0x200 give
		// the order 1, 2, 0. With no ranges it returns null and rangeArray keeps its previous
		// value.
		int[] order = sortRanges(tmpRanges);
		if( null != order ){
			int length = tmpRanges.size();
			rangeArray = new long[length][3];
			for( int i = 0; i < length; i++ ){
				Range r = (Range)tmpRanges.get(order[i]);
				rangeArray[i][0] = r.start;
				rangeArray[i][1] = r.end;
				rangeArray[i][2] = r.index;
			}
		}
		systemH = theCount;
		DvUtils.trace("Exit:1 DvObjectsCommands.traverseSystemHeaps()",0,false);
	}
		
	//====================================================================
	//	This has not been fully tested to determine if it is working properly
	//====================================================================
	private void 	traverseACSHeap(){
		// Walks the ACS classes as a chain rather than a heap range. Starting at the
		// LOADEDACSCLASSES hint, each class object is recorded with id -2 and the next one is
		// found through mirror data. A zero shared_class_id follows mirrored_data.mirrored_table;
		// otherwise the class_mirrors slot for that id, in the thread returned for "T", leads to a
		// class whose mirrored_data.memory_table is used. The walk stops when the next address
		// leaves the dump, a read fails or there is no thread.
		DvUtils.trace("Entry:DvObjectsCommands.traverseACSHeap()",0,false);
		DvAddress currentAddress;
		
		DvAddressSpace as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");
		DvThread ee = (DvThread)DvUtils.getAPT(theDump, "T");
		int lastObjectCountPrint = 0;
		// This local count shadows the static totalObjectCount. ACS objects add to the overall
		// total only through processFoundObject, and this count becomes acsH.
		int totalObjectCount = 0;
		theOutput.add("Traversing the ACS heaps \n");
		cpr.output(theOutput);
		theOutput.clear();
		DvAddress ClassObjAddress = as.createAddress(DvUtils.hexToLong(DvUtils.getJVMHint(as, "LOADEDACSCLASSES")));
		
		// A zero hint means there are no ACS classes; the method returns early, leaving acsH at
		// its earlier value.
		if( 0L == ClassObjAddress.getAddressAsLong() )
		{
			theOutput.add("No ACSClasses");
			returnControl();
			DvUtils.trace("Exit:1 DvObjectsCommands.traverseACSHeap() No ACSClasses",0,false);
			return;
		}
		
		theOutput.add("The ACS Classes Traverser has not been fully tested and may break after this point");		
	
		currentAddress = ClassObjAddress;
		while( true == DvUtils.checkAddressInDump(currentAddress,as) )
		{
				DvAddressSpace theAS = (DvAddressSpace)DvUtils.getAPT(theDump, "A");
				long objectAddress = currentAddress.getAddressAsLong();
				long len;
				
				try{
					// The length word is read and masked as in traverseHeap, but here it only
					// feeds processFoundObject and does not advance the walk.
					if(is64bit)
						len = theAS.readLong(theAS.createAddress(objectAddress)) & 0x3ffffffffffffff8L;
					else
						len = theAS.readInt(theAS.createAddress(objectAddress)) & 0x3ffffff8L;
				}catch(DvAddressException DvAddEx){
					returnControl();
					DvUtils.trace("Exit:2 DvObjectsCommands.traverseACSHeap() DvAddressException",0,false);
					return;
				}
				
				processFoundObject(objectAddress, false, (short)-2, len);
				totalObjectCount++;
				
				// Progress is printed each time the count passes another 5000 objects.
				if( totalObjectCount >= lastObjectCountPrint + 5000 ){
					cpr.output("\t"+DvUtils.getTime()+" "+totalObjectCount+" objects processed...");
					lastObjectCountPrint = totalObjectCount;
				}
			
				try{
					long java_lang_Obj = 
						DvUtils.getFieldAddress(
							currentAddress.getAddressAsLong(),
							new String[]{"Hjava_lang_Class","obj"},
							as);
					
					long shared_class_id = 
						getControlBlockField(
							"Classjava_lang_Class",
							"shared_class_id",
							java_lang_Obj,
							as);
					
					if( 0 == shared_class_id )
					{	// the next class is found through the mirrored table
							long field_address = getControlBlockField(
									"Classjava_lang_Class",
									"mirrored_data", 
									java_lang_Obj, 
									as);
							long table = getControlBlockField(
									"Classjava_lang_Class",
									"mirrored_table",
									field_address,
									as);
							
							currentAddress = theAS.createAddress(table);
							continue;
					}
					// the next class is found through the thread's class mirrors
					if (null != ee) 
					{
						long class_mirrors = getControlBlockField("ClThreadLocalData", 
																  "class_mirrors", 
																  DvUtils.getFieldAddress(ee.eeAddress().getAddressAsLong(), new String[] {"execenv","cl_thread_local"}, as),
																   as);
						long mirror_slot = 0;
						// The mirror slot is class_mirrors plus one pointer per id, so base 0x5000
						// with id 3 gives 0x5018 on 64-bit and 0x500C on 32-bit.
						if(DvUtils.is64BitSystem(theDump.getArchitecture())) mirror_slot = class_mirrors+8*shared_class_id;
						else mirror_slot = class_mirrors+4*shared_class_id;
						
						long clas=DvUtils.getFieldAddress(mirror_slot,new String[]{"Hjava_lang_Class","obj"},as);
						long field_address = getControlBlockField("Classjava_lang_Class",
															   "mirrored_data", 
															   clas, 
															   as);
						long table = getControlBlockField(
															  "Classjava_lang_Class",
															  "memory_table", 
															  field_address,
															  as);
						currentAddress = theAS.createAddress(table);
						continue;
					}
					theOutput.add("thread is null");
					// the next class can't be found, stop here
					break;
				}catch(DvAddressException DvAddEx){
					DvUtils.trace("Continue:1 DvObjectsCommands.traverseACSHeap() DvAddressException",0,false);
					break;
				}
		}
		acsH = totalObjectCount;
		DvUtils.trace("Exit:3 DvObjectsCommands.traverseACSHeap()",0,false);
	}
	
	/**
	 * Walks a contiguous heap by length words. Each object begins with a pointer-sized word whose
	 * masked value is the step to the next object; the walk starts at heapStart and stops at
	 * heapEnd, at a zero length or at a failed read. For the middleware and transient names an
	 * object is recorded only when its alloc bit is set; for other names every step is recorded.
	 * Returns the number of objects recorded.
	 */
	private int 	traverseHeap(long heapStart, long heapEnd, long heapBase, String heapName, short heapId){
		DvUtils.trace("Entry:DvObjectsCommands.traverseHeap()",0,false);
		int theCount = 0;
		int lastObjectCountPrint = 0;
		boolean useAllocBits = false;
		
		if( null == theDump ){
			theOutput.add("Unable to comply - no dump accessed");
			returnControl();
			DvUtils.trace("Exit:1 DvObjectsCommands.traverseHeap() no dump accessed",0,false);
			return theCount;
		}
		
		DvAddressSpace as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");
		// A heapEnd outside the dump is only traced; the walk still runs and ends on a failed read
		// if it gets that far.
		if( DvUtils.checkAddressInDump(as.createAddress(heapStart), as) && heapStart != heapEnd ){
			if( !DvUtils.checkAddressInDump(as.createAddress(heapEnd), as) ){
				DvUtils.trace("Continue:1 DvObjectsCommands.traverseHeap() max="+Long.toHexString(heapEnd)+" value not in heap",0,false);
			}
			
			// objects on the middleware and transient heaps are confirmed with the alloc bits
			if( 0 == heapName.compareToIgnoreCase("MIDDLEWARE") 
			 || 0 == heapName.compareToIgnoreCase("TRANSIENT")
			 || 0 == heapName.compareToIgnoreCase("MID")
			 || 0 == heapName.compareToIgnoreCase("TRA") ){
				useAllocBits = true;
			}
			
			long objectLength;
			// objectLength is masked before it is used as the step; getObjectDetails and
			// traverseACSHeap apply the same mask.
			for( long objectAddress = heapStart; objectAddress < heapEnd; objectAddress += objectLength ){
				try{
					if(is64bit)
						objectLength = as.readLong(as.createAddress(objectAddress)) & 0x3ffffffffffffff8L;
					else
						objectLength = as.readInt(as.createAddress(objectAddress)) & 0x3ffffff8L;
				}catch(DvAddressException DvAddEx){
					theOutput.add("DvAddressException in traverseHeap");
					returnControl();
					DvUtils.trace("Exit:3 DvObjectsCommands.traverseHeap() DvAddressException",0,false);
					return theCount;
				}
				// A zero length word cannot be stepped over, so the walk ends here.
				if( 0 == objectLength )
					break;
				
				// Slots whose alloc bit is clear are not recorded, but the walk still steps over
				// them by their length word.
				if( !useAllocBits || checkAllocbit(objectAddress - heapBase, as) ){
					processFoundObject(objectAddress, useAllocBits, heapId, objectLength);
					theCount++;
				}
				
				if( theCount >= lastObjectCountPrint + 5000 ){
					cpr.output("\t"+DvUtils.getTime()+" "+theCount+" objects processed...");
					lastObjectCountPrint = theCount;
				}
			}
			cpr.output(theOutput);
			theOutput.clear();
			cpr.output("\t"+heapName+" traversal finished - "+theCount+" objects");
			returnControl();
			DvUtils.trace("Exit:4 DvObjectsCommands.traverseHeap()",0,false);
			return theCount;
		}
		
		// Reached when heapStart lies outside the dump or equals heapEnd, in which case 0 is
		// returned.
		theOutput.add("Event traverseHeap min value not in dump");
		returnControl();
		DvUtils.trace("Exit:2 DvObjectsCommands.traverseHeap() error with min="+Long.toHexString(heapStart)+
				" max="+Long.toHexString(heapEnd)+" value",0,false);
		return theCount;
	}
	
	/**
	 * Walks the TLH and TH-TLH cache blocks of every Java thread in every process, collecting the
	 * range of each block, then replaces rangeArray with those ranges in thread order. An
	 * exception ends the scan and is reported, but the ranges and counts gathered before it are
	 * kept.
	 */
	private void 	traverseEveryTLH(){
		DvUtils.trace("Entry:DvObjectsCommands.traverseEveryTLH()",0,false);
		int theCount = 0;
		javaThreadsWithoutTLH = 0;
		javaThreadsWithTLH = 0;
		javaThreadsWithoutTHTLH = 0;
		javaThreadsWithTHTLH = 0;
		
		if( theDump == null ){
			theOutput.add("Unable to comply as no Dump opened yet\n");
			returnControl();
			DvUtils.trace("Exit:1 DvObjectsCommands.traverseEveryTLH()",0,false);
			return;
		}
		
		as = (DvAddressSpace)DvUtils.getAPT(DvConsole.getCurrentDump(), "A");
		theOutput.add("\nTraversing Thread Local Heaps \n");
		cpr.output(theOutput);
		theOutput.clear();
		
		Vector tlhRanges = new Vector();
		try{
			DvProcess[] processes = as.getProcesses();
			for( int i = 0; i < processes.length; i++ ){
				DvThread[] threads = processes[i].getThreads();
				for( int j = 0; j < threads.length; j++ ){
					if( threads[j].isJava() ){
						// j is the thread's index within its own process's thread array;
						// establishHeapName and whatIs later use it to index the thread array of
						// the process returned for "P".
						theCount += traverseOneTLH(threads[j], j, tlhRanges);
					}else if( verboseTLH ){
						theOutput.add("        "+threads[j]+" non-Java thread");
					}
				}
			}
		}catch(Exception Ex){
			theOutput.add("*** Exception received while traversing TLH - "+Ex.getMessage());
			cpr.output(theOutput);
			theOutput.clear();
			Ex.printStackTrace();
		}
		
		int size = tlhRanges.size();
		if( size != 0 ){
			// Each row holds a start, an end and an index: the thread index for the TLH rows built
			// here, or -1 for system rows added later. When no block was found, the previous
			// rangeArray stays.
			rangeArray = new long[size][3];
			for( int i = 0; i < size; i++ ){
				Range r = (Range)tlhRanges.get(i);
				rangeArray[i][0] = r.start;
				rangeArray[i][1] = r.end;
				rangeArray[i][2] = r.index;
			}
		}
		
		theOutput.add("        "+javaThreadsWithoutTLH+" of "+
				(javaThreadsWithTLH+javaThreadsWithoutTLH)+
				" java threads did not have TLH cache blocks");
		theOutput.add("        "+javaThreadsWithoutTHTLH+" of "+
				(javaThreadsWithTHTLH+javaThreadsWithoutTHTLH)+
				" java threads did not have TH-TLH cache blocks");
		theOutput.add("        TLH finished - "+theCount+" objects\n");
		cpr.output(theOutput);
		theOutput.clear();
		threadLocalH = theCount;
		DvUtils.trace("Exit:2 DvObjectsCommands.traverseEveryTLH()",0,false);
	}
	
	/**
	 * Handles one thread's two allocation caches, read from execenv alloc_cache.c.tc and
	 * TH_alloc_cache.c.tc. A cache with a zero cache_block is counted as absent. Otherwise the
	 * whole block is added as a range and, when cache_size differs from cache_orig_size, the used
	 * part is walked.
	 */
	private int 	traverseOneTLH(DvThread thread, int threadIndex, Vector tlhRanges){
		DvUtils.trace("Entry:DvObjectsCommands.traverseOneTLH()",0,false);
		int theCount = 0;
		long cacheBlock = 0;
		long cacheSize = 0;
		long cacheOrigSize = 0;
		
		as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");
		CTypeObject ee = new CTypeObject("execenv", thread.eeAddress(), as);
		if( ee != null && as != null && thread != null ){
			// A zero execenv address means there is no execenv to read, so the thread is skipped
			// with a count of 0 and its caches are not tallied.
			if( thread.eeAddress().getAddressAsLong() == 0 ){
				DvUtils.trace("Exit:2 DvObjectsCommands.traverseOneTLH(DvThread, int, Vector) Warning: ee address is ZERO - thread ignored.",0,false);
				return 0;
			}
			
			// the first pass covers the TLH, the second the TH-TLH
			for( int pass = 0; pass <= 1; pass++ ){
				CTypeObject tc;
				String prefix;
				if( pass == 0 ){
					tc = ee.getField("alloc_cache.c.tc");
					prefix = "";
				}else{
					tc = ee.getField("TH_alloc_cache.c.tc");
					prefix = "TH-";
				}
				
				if( tc == null ){
					theOutput.add("*** Error: Unable to get tc in DvObjectsCommands.traverseOneTLH()");
					cpr.output(theOutput);
					theOutput.clear();
				}else{
					CTypeObject blockCb = tc.getField("cache_block");
					CTypeObject sizeCb = tc.getField("cache_size");
					CTypeObject origSizeCb = tc.getField("cache_orig_size");
					if( blockCb != null && sizeCb != null && origSizeCb != null ){
						try{
							cacheBlock = as.readPointer(as.createAddress(blockCb.getAddr())).getAddressAsLong();
							if( cacheBlock == 0 ){
								if( pass == 0 )
									javaThreadsWithoutTLH++;
								else
									javaThreadsWithoutTHTLH++;
								continue;
							}
							theOutput.add("        "+prefix+
									"TLH cache block located for thread with execenv=0x"+
									Long.toHexString(ee.getAddr()));
							if( pass == 0 )
								javaThreadsWithTLH++;
							else
								javaThreadsWithTHTLH++;
							cacheSize = as.readInt(as.createAddress(sizeCb.getAddr()));
							cacheOrigSize = as.readInt(as.createAddress(origSizeCb.getAddr()));
							// The range covers the whole original block, used or not; a block at
							// 0x8000 with an original size of 0x1000 gives 0x8000 to 0x9000.
							tlhRanges.add(new Range(cacheBlock, cacheBlock+cacheOrigSize, threadIndex));
						}catch(DvAddressException DvAddEx){
							theOutput.add("*** Unexpected exception while getting cache block for "+prefix+"TLH");
							cpr.output(theOutput);
							theOutput.clear();
							DvAddEx.printStackTrace();
							continue;
						}catch(Exception Ex){
							theOutput.add("*** Unexpected other exception while getting cache block for "+prefix+"TLH");
							theOutput.add("    Exception type = "+Ex.getMessage());
							cpr.output(theOutput);
							theOutput.clear();
							Ex.printStackTrace();
						}
						
						if( cacheOrigSize == cacheSize ){
							if( verboseTLH )
								theOutput.add("        Nothing in "+prefix+"TLH for Thread ("+thread+")");
						}else{
							if( verboseTLH )
								theOutput.add("        Objects in "+prefix+"TLH for Thread ("+thread+")");
							// objects are allocated from the end of the unused part of the block
							long firstObject = cacheBlock+cacheSize;
							if( verboseTLH )
								theOutput.add("        "+prefix+"TLH objects begin at : 0x"+Long.toHexString(firstObject));
							// With a cache_size of 0x400 in that block, objects are walked from
							// 0x8400 up to 0x9000.
							theCount += traverseOneTLHCacheBlock(thread, firstObject, cacheBlock+cacheOrigSize, prefix);
						}
					}else{
						theOutput.add("*** Error: Unexpected NULL variable in DvObjectsCommands.traverseOneTLH()");
						cpr.output(theOutput);
						theOutput.clear();
					}
				}
			}
			DvUtils.trace("Exit:3 DvObjectsCommands.traverseOneTLH(DvThread, int, Vector)",0,false);
			return theCount;
		}
		theOutput.add("        *** Warning: Unable to process TLH for thread - unexpected NULL variable");
		cpr.output(theOutput);
		theOutput.clear();
		DvUtils.trace("Exit:1 DvObjectsCommands.traverseOneTLH(DvThread, int, Vector)",0,false);
		return 0;
	}
	
	/**
	 * Walks the objects of one cache block the way traverseHeap walks a heap, reading each length
	 * word and the methods, locknflags and obj fields of the object that follows it. Each object
	 * goes through processData for the verbose lines, then to processFoundObject with bitmap
	 * recording and heap id 0, so TLH objects are marked through flipEAB. Returns the number
	 * recorded; any other exception ends the block.
	 */
	private int 	traverseOneTLHCacheBlock(DvThread thread, long objPointer, long endOfCacheBlock, String prefix){
		DvUtils.trace("Entry:DvObjectsCommands.traverseOneTLHCacheBlock(DvThread,long,long,String)",0,false);
		int theCount = 0;
		as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");
		long lengthMask;
		if( DvUtils.is64BitSystem(theDump.getArchitecture()) )
			lengthMask = 0x3ffffffffffffff8L;
		else
			lengthMask = 0x3ffffff8L;
		
		try{
			long length;
			for( ; objPointer < endOfCacheBlock; objPointer += length ){
				long locknflags = 0;
				long methods = 0;
				long obj = 0;
				length = 0;
				CTypeObject objectCb = null;
				try{
					// A failed read leaves length at 0, which ends the walk just below, after the
					// error is printed.
					length = as.readPointer(as.createAddress(objPointer)).getAddressAsLong() & lengthMask;
					// The CTypeObject is placed at objPointer + ptrLength, the object itself, so
					// its field addresses give methods, locknflags and obj.
					objectCb = new CTypeObject("Hjava_lang_Object", as.createAddress(objPointer+ptrLength), as);
					CTypeObject locknflagsCb = objectCb.getField("locknflags");
					locknflags = as.readPointer(as.createAddress(locknflagsCb.getAddr())).getAddressAsLong();
					CTypeObject methodsCb = objectCb.getField("methods");
					methods = as.readPointer(as.createAddress(methodsCb.getAddr())).getAddressAsLong();
					CTypeObject objCb = objectCb.getField("obj");
					obj = as.readPointer(as.createAddress(objCb.getAddr())).getAddressAsLong();
				}catch(DvAddressException DvAddEx){
					theOutput.add("*** Unexpected exception processing an object in "+prefix+"TLH");
					theOutput.add("    objPointer="+objPointer);
					cpr.output(theOutput);
					theOutput.clear();
					DvAddEx.printStackTrace();
				}
				// A zero length word cannot be stepped over, so the walk ends here.
				if( 0 == length )
					break;
				
				boolean isArray = false;
				// A set 0x2 bit in locknflags makes the verbose line say Array and show the
				// methods value in brackets.
				if( (locknflags & 2) != 0 )
					isArray = true;
				
				ObjectDetails od = new ObjectDetails();
				od.methods = methods;
				od.obj = obj;
				od.heapName = prefix+"TLH:0x"+Long.toHexString(thread.eeAddress().getAddressAsLong());
				od.length = length;
				od.address = objectCb.getAddr();
				od.locknflags = locknflags;
				// od.address is the object address read back from the CTypeObject, while
				// processFoundObject below receives the length-word address objPointer.
				ObjectDetails processed = processData(od);
				
				if( verboseTLH ){
					if( isArray ){
						theOutput.add("            Array  @ 0x"+Long.toHexString(objPointer+ptrLength)+
								" (length=0x"+Long.toHexString(length)+") - "+processed.type+
								"["+methods+"]");
					}else{
						theOutput.add("            Object @ 0x"+Long.toHexString(objPointer+ptrLength)+
								" (length=0x"+Long.toHexString(length)+") - "+processed.type);
					}
				}
				if( verboseTLH ){
					theOutput.add("            *** putting: "+Long.toHexString(objPointer+ptrLength)+
							", "+totalObjectCount);
				}
				processFoundObject(objPointer, true, (short)0, length);
				theCount++;
			}
		}catch(Exception Ex){
			theOutput.add("*** Unexpected exception recieved while examining items on "+prefix+"TLH");
			theOutput.add("  Thread="+thread+", objectPointer="+objPointer+
					", endOfCacheBlock="+endOfCacheBlock);
			cpr.output(theOutput);
			theOutput.clear();
			Ex.printStackTrace();
		}
		DvUtils.trace("Exit:1 DvObjectsCommands.traverseOneTLHCacheBlock(DvThread,long,long,String)",0,false);
		return theCount;
	}
	
	/**
	 * Fills the decoded fields of od from locknflags: the type from its low bits, the lock fields
	 * by shape, then the object and class names. For the 32-bit word 0x00050302 the type is "array
	 * normal_object", the shape bit is 0, the entry count is 3 and the thread ident is 5, so lock
	 * becomes true. For 0x80001200 the shape bit is 1 and the monitor index is 0x12.
	 */
	private ObjectDetails processData(ObjectDetails od){
		DvUtils.trace("Entry:DvObjectsCommands.processData(ObjectDetails)",0,false);
		od.type = processTypes(od);
		od.lock = false;
		if( 0 != od.locknflags ){
			od.shapeBit = processShapeBit(od);
			if( 0 == od.shapeBit ){// flat lock
				od.entryCount = processEntryCount(od);
				od.threadId = processThreadId(od);
			}else{// inflated lock
				od.monitorIndex = processMonitorIndex(od);
				od.inflMon = processInflMon(od);
			}
			// A lock counts only if some decoded field is non-zero, so a word holding only low
			// flag bits, such as 0x2, decodes to zeros and leaves lock false.
			if( 0 != od.threadId || 0 != od.entryCount || 0 != od.monitorIndex )
				od.lock = true;
		}else{
			od.entryCount = 0;
			od.threadId = 0;
			od.monitorIndex = 0;
			od.inflMon = 0;
			od.lock = false;
		}
		od.objectName = processObjectName(od);
		od.className = processClassName(od);
		DvUtils.trace("Exit:1 DvObjectsCommands.processData(ObjectDetails)",0,false);
		return od;
	}
	
	public void 	createEAB(DvAddressSpace as){
		// Sizes the map from the MH_HEAPBASE and MH_HEAPLIMIT hints and sets
		// startOfMHeap/endOfMHeap from them.
		// Later range tests in checkForKnownObject, establishHeapName and whatIs therefore use the
		// MH_ bounds.
		DvUtils.trace("Entry:DvObjectsCommands.createEAB(DvAddressSpace)",0,false);
		
		int byteSize;
		String memMinStr = DvUtils.getJVMHint(as, "MH_HEAPBASE");
		String memMaxStr = DvUtils.getJVMHint(as, "MH_HEAPLIMIT");
		
		startOfMHeap = Long.parseLong(memMinStr, 16);
		endOfMHeap = Long.parseLong(memMaxStr,16);
		// one bit for every 8 bytes of the heap
		byteSize = (int)((endOfMHeap - startOfMHeap)/64);
		
		// One byte covers 64 heap bytes, one bit per 8-byte slot, so the 64 MiB range from
		// 0x10000000 to 0x14000000 gives 0x100000 bytes.
		extendedAllocBits = new byte[byteSize];
		DvUtils.trace("Exit:1 DvObjectsCommands.createEAB(DvAddressSpace) Allocated "+byteSize+" bytes for extendedAllocBits",0,false);
	}

	/**
	 * Marks the bitmap bit for objAddress, creating the bitmap on first use from the as field. For
	 * startOfMHeap + 0x48 the offset is 72, the byte is 72/64 = 1 and the mask index is (72 %
	 * 64)/8 = 1, so byte 1 is ORed with allocBitsTestBytes[1]. A bit that is already set, or an
	 * address outside the array, is only traced.
	 */
	public void	flipEAB(long objAddress){
		DvUtils.trace("Entry:DvObjectsCommands.flipEAB(long)",0,false);
		if( extendedAllocBits == null )
			createEAB(as);
		
		long offset = objAddress-startOfMHeap;
		long eabIndex = (offset)/64L;
		
		// 	determine byte containing bit, then bit number
		int eabAddrByteIndex = (int)(offset % 64)/8;
		
		try{
		if( 0 == (extendedAllocBits[(int)eabIndex] & allocBitsTestBytes[eabAddrByteIndex]) )// bit not set
		{
			extendedAllocBits[(int)eabIndex] |= allocBitsTestBytes[eabAddrByteIndex];
			byte foo = extendedAllocBits[(int)eabIndex];
			if(foo<0){
						int fafaff=foo+256;
				}
		}else{// bit already set
			DvUtils.trace("Continue:2 DvObjectsCommands.flipEAB(long) Found extendedAllocBits inconsistency \n !!! for: 0x"+	Long.toHexString(objAddress)+ " bit already on !",0,true);
		}
		}catch( ArrayIndexOutOfBoundsException IndexEx ){
			DvUtils.trace("Continue:2 DvObjectsCommands.flipEAB(long) Trying to flip bit outside of array for 0x"+	Long.toHexString(objAddress),0,true);
		}
		DvUtils.trace("Exit:1 DvObjectsCommands.flipEAB(long)",0,false);
	}
	
	public boolean 	checkForKnownObject(long value){
		DvUtils.trace("Entry:DvObjectsCommands.checkForKnownObject(long)",0,false);
		// value is a length-word address. The object it heads, value+ptrLength, must be 8-byte
		// aligned to be known. Inside the middleware bounds (exclusive of the end) the answer
		// comes from extendedAllocBits, which a traversal must already have built; anywhere else
		// it comes from the two address sets.
		boolean isKnown = false;
		
		// If the address is not on double boundary it can't be a known object
		if( 0 != (value+ptrLength) % 8 ){
			DvUtils.trace("Exit:1 DvObjectsCommands.checkForKnownObject(long)",0,false);
			return false;
		}
	
		// Check if it falls in the memory range of the middleware heap
		// If it does, use extendedalloc bits to determine whether it's a known object
		if( value >= startOfMHeap && value < endOfMHeap ){
			// The index arithmetic matches flipEAB, so an address marked there tests true here;
			// offset 72 again checks byte 1 with mask index 1.
			long offset = value-startOfMHeap;
			long eabIndex = (offset)/64L;
			int eabAddrByteIndex = (int)(offset % 64)/8;
			
			if( 0 != (extendedAllocBits[(int)eabIndex] & allocBitsTestBytes[eabAddrByteIndex]) )// bit set
			{
				isKnown = true;
			}
		}else{// Address MUST reference System or ACS heap
			Long val = new Long(value);
			if(  true == systemHeapHashByAddr.contains(val) ||
			     true == acsHeapHashByAddr.contains(val) )
			{
				isKnown = true;
			}
		}
		DvUtils.trace("Exit:1 DvObjectsCommands.checkForKnownObject(long)",0,false);
		return isKnown;
	}
	
	/**
	 * Records one accepted object, given the address of its length word. It writes the object's
	 * name to the names index while that index is being built, marks the object in the bitmap when
	 * EAB is true or in an address set otherwise, and adds it to lockedObjects when its locknflags
	 * word passes the lock test. addr2 is the object's length and is only passed to the index.
	 */
	private void 	processFoundObject(long objectAddress, boolean EAB, short heapName, long addr2){
		DvUtils.trace("Entry:DvObjectsCommands.processFoundObject(long,boolean,short,long)",0,false);
		
		// If contents of name index file not initialised then do processObjectName
		String objectName = null;
		
		if( false == names_index_built ){
			// The name is read from the object address, one pointer past the length word.
			objectName = processObjectName(objectAddress+ptrLength, as);
			namesIndexFile.write(objectName, objectAddress, heapName, addr2);
		}
		
		if( true == EAB ){
			flipEAB(objectAddress);
		}else{	
			// Only id -4 selects the system set; the ACS id -2 and later system extents with ids
			// -5, -6 and so on go to the ACS set. checkForKnownObject accepts either set, so
			// known-object tests give the same answer.
			if( -4 == heapName ){// System heap
				systemHeapHashByAddr.add(new Long(objectAddress));
			}else{ // acs heap
				acsHeapHashByAddr.add(new Long(objectAddress));
			}
		}

		// Check if a lock on the object and add to lockedObjects vector
		long locknflags = 0;
		// locknflags sits two pointers past the length word, after methods: offset 16 on 64-bit
		// and 8 on 32-bit. A failed read leaves 0, which counts as unlocked.
		try{
			if(is64bit) 
				locknflags = as.readLong(as.createAddress(objectAddress+16));
			else
				locknflags = as.readInt(as.createAddress(objectAddress+8));
		}catch(DvAddressException DvAddEx){
			DvUtils.trace("Continue:1 DvObjectsCommands.processFoundObject(long,boolean,short,long) DvAddressException",0,false);
		}

		// If object is locked add it to vector
		if( 0 != locknflags && (locknflags & ~(0x7FFL)) != 0){
			// Only words with some bit outside 0x7FF count as locked, so a flags-only value such
			// as 0x302 is not added, while 0x00050302 is.
			lockedObjects.add(new Long(objectAddress));
			totalLockedObjectCount++;
		}		
		totalObjectCount++;
		DvUtils.trace("Exit:1 DvObjectsCommands.processFoundObject(long,boolean,short,long)",0,false);
	}
	
	private int[] 	sortRanges(Vector tmpRanges){
		DvUtils.trace("Entry:DvObjectsCommands.sortRanges()",0,false);
		// 	Insertion sort of the ranges by start address,
		//	returning the indexes of tmpRanges in sorted order
		Range r;
		int[] order = null;
		if( 0 != tmpRanges.size() ){
			int matIndex;
			 
			order = new int[tmpRanges.size()];
			long[] matArray = new long[tmpRanges.size()];
			for( int i = 0; i < order.length; i++ ){
				r = (Range)tmpRanges.get(i);// get the next range to eval
				if( 0 != i ){// Anything in the array to compare against
					// Iterate backwards through matArray
					for( matIndex = i-1; matIndex > -1; matIndex-- ){
						// Comparing with <= places the new range before an earlier range with an
						// equal start. The else branch writes the new index one slot above the
						// last compared entry and forces the inner loop to end.
						if( r.start <= matArray[matIndex] ){// sub before test element
							//	move the element up one place
							order[matIndex+1] = order[matIndex];
							matArray[matIndex+1] = matArray[matIndex];
							order[matIndex] = i;
							matArray[matIndex] = r.start;

						}else{// Place test element after this one and exit loop
							order[matIndex+1] = i;
							matArray[matIndex+1] = r.start;
							matIndex = -1;
						}
					}
				}else{ // no need to match, just place		
					order[0] = 0;
					matArray[0] = r.start;
				}
			}
		}		
		DvUtils.trace("Exit:1 DvObjectsCommands.sortRanges()",0,false);
		return order;
	}

	/**
	 * Names the region holding objAddr. A rangeArray row whose inclusive bounds contain it gives
	 * "System" or "TLH for thread <id>"; otherwise the transient and middleware bounds are tried
	 * with exclusive ends, and "TBD" results when nothing matches. rangeArray must be non-null
	 * when this is called.
	 */
	private String 	establishHeapName(long objAddr){
		DvUtils.trace("Entry:DvObjectsCommands.establishHeapName(long)",0,false);
		for( int i = 0; i < rangeArray.length; i++ )
		{
			if( objAddr >= rangeArray[i][0] && objAddr <= rangeArray[i][1] ){
				if( -1 == rangeArray[i][2] ){
					DvUtils.trace("Exit:1 DvObjectsCommands.establishHeapName(long)",0,false);
					return "System";
				}else{

					// The row's index is applied to the thread array of the process returned for
					// "P"; it was taken from the thread's position in whichever process held it
					// during the traversal.
					DvProcess process = (DvProcess)DvUtils.getAPT(theDump, "P");
					// get all the threads for process with corresponding process address
					DvThread thrds[]=process.getThreads();
					
					DvUtils.trace("Exit:2 DvObjectsCommands.establishHeapName(long)",0,false);
					return "TLH for thread "+thrds[(int)rangeArray[i][2]].id();
				}
			}
			// the ranges are ordered by start address, so the search
			//	can stop as soon as a range starts beyond the address
			if( objAddr < rangeArray[i][0] ){
				i = rangeArray.length;// forces an exit from loop
			}
		}
		
		// Because rangeArray is searched first, an address in a TLH block that also lies inside
		// the transient or middleware bounds is reported as TLH.
		if( objAddr >= startOfTransHeap && objAddr < endOfTransHeap )
		{
			DvUtils.trace("Exit:3 DvObjectsCommands.establishHeapName(long)",0,false);
			return "Transient";
		}
		
		if( objAddr >= startOfMHeap && objAddr < endOfMHeap )
		{
			DvUtils.trace("Exit:4 DvObjectsCommands.establishHeapName(long)",0,false);
			return "MiddleWare";
		}

		DvUtils.trace("Exit:5 DvObjectsCommands.establishHeapName(long)",0,false);
		return "TBD";
	}

	/** Indicates whether or not an address was part of an object 
	 *  in a heap and describes what was found*/
	public String whatIs(DvAddress da, String addressString, DvDump dump)
	{
		DvUtils.trace("Entry:DvObjectsCommands.whatIs(DvAddress, String, DvDump)",0,false);
		String retval = null;

		// If there is something wrong with the address given then return null;
		if( null == da )
		{
			DvUtils.trace("Exit:1 DvObjectsCommands.whatIs(DvAddress, String, DvDump)",0,false);
			return retval;
		}
		
		// If the heaps haven't been traversed
		if( false == heapsTraversed )
		{
			retval = "  DvObjectsCommands: Unable to establish if "+addressString+" is "+
					"an object in a heap ...\n";
			retval += "    as heaps not yet traversed (run dis os and retry)";
			
			DvUtils.trace("Exit:1 DvObjectsCommands.whatIs(DvAddress, String, DvDump)",0,false);
			return retval;
		}else{ // Heaps have been traversed ....
			boolean addressDetectedInRange = false;
			long longAddress = 0;
			
			retval = "";
			
			longAddress = da.getAddressAsLong();
			
			// The middleware, transient and rangeArray tests all treat the end bound as inclusive
			// and skip address 0. An address can match several of them, and each match adds a
			// line.
			if( 	longAddress >= startOfMHeap && 
					longAddress <= endOfMHeap &&
					longAddress != 0 )
			{// Found in middleware heap
				retval += "  \""+addressString+"\" is in the middleware heap range";
				addressDetectedInRange = true;
			}
			
			if( 	longAddress >=	startOfTransHeap && 
					longAddress <= 	endOfTransHeap &&
					longAddress != 0 )
			{// Found in Transient
				retval += "  \""+addressString+"\" is in the transient heap range";
				addressDetectedInRange = true;
			}
			
			if( null != rangeArray ){
				int heapListLength = rangeArray.length;
				for(int i=0; i < heapListLength; i++)
				{
					// If in the range of a heap AND not 0
					if( 	longAddress >= rangeArray[i][0] && 
							longAddress <= rangeArray[i][1] &&
							longAddress != 0 )
					{
						addressDetectedInRange = true;
						
						if( -1 == rangeArray[i][2] )
						{
							retval += "\n Its a System Heap";
						}else{

							DvProcess process = (DvProcess)DvUtils.getAPT(dump, "P");
							// get all the threads for process with corresponding process address
							DvThread thrds[]=process.getThreads();

							// The details of the tlh as stored on the rangeArray is the threadArray index
							retval += "\n Its in TLH for thread "+thrds[(int)rangeArray[i][2]].id();
						}
					}
				}
			}
			
			if( true == addressDetectedInRange )
			{
				// Test what the address might be in a bit more detail
				boolean processedAsObject = false;
				boolean lengthFieldUpdated = false;
				
				// On an 8-byte boundary the address may be an object start, meaning its length
				// word one pointer below is known, or a known length word itself. On 64-bit,
				// 0x2000 is checked as object 0x2000 through 0x1FF8, and as the length word of
				// object 0x2008.
				if(0 == (longAddress)%8)
				{
					if(checkForKnownObject(longAddress-ptrLength))
					{
						retval += "\n Its a known object (use \"dis obj "+addressString+"\" to view it)";
						processedAsObject = true;
					}
					
					if(checkForKnownObject(longAddress))
					{
						retval += "\n It addresses length field of known object (use \"dis obj 0x"+Long.toHexString(longAddress+ptrLength)+"\" to view it)";
						lengthFieldUpdated = true;
					}
				}else{
					// On 32-bit, an address that is 4-aligned but not 8-aligned can only be a
					// length word: longAddress + 4 - ptrLength equals longAddress, so 0x100C is
					// tested as the length word of object 0x1010.
					if(0 == (longAddress)%4 && false == DvUtils.is64BitSystem(dump.getArchitecture()))
					{
						if(checkForKnownObject(longAddress+4-ptrLength))
						{
							retval += "\n It addresses length field of known object (use \"dis obj  0x"+Long.toHexString(longAddress+4)+"\" to view it)";
							lengthFieldUpdated = true;
						}
					}
				}
				
				// Search backwards for an object which may cover the address
				if(	false == lengthFieldUpdated && false == processedAsObject )
				{
					// The backward search starts at the address rounded down to 8 and steps back 8
					// bytes at a time for at most 4096 tries, so it looks within 32 KiB below;
					// 0x1006 starts the search at 0x1000.
					long searchAddress = longAddress ;
					searchAddress -= longAddress%8;
					boolean posObjFound = false;
					
					for( int i = 0; i < 4096 && false == posObjFound;i++ )
					{
						if(checkForKnownObject(searchAddress-ptrLength))
							posObjFound = true;
						else
						searchAddress-=8;
					}
					
					if(true == posObjFound)
					{
						// theDump is switched to the dump passed in before decoding, and it stays
						// switched afterwards.
						theDump = dump;
						ObjectDetails od = getObjectDetails(searchAddress-ptrLength);
						// The object covers the address when its length-word address plus
						// od.length reaches it; a length word at 0x1000 with length 0x20 covers up
						// to 0x1020 inclusive.
						if(searchAddress-ptrLength+od.length >=longAddress)
							retval += "\n found object ("+od.objectName+") "+
								   "at "+Long.toHexString(searchAddress) +" (length:"+od.length+")"+
								   "\n\t....that covers this address (offset 0x"+Long.toHexString(longAddress-searchAddress)+")";
						else retval += "\n nearest object ("+od.objectName+") "+
							   "at "+Long.toHexString(searchAddress) +" (length:"+od.length+")"+
							   "\n\t....but it does not cover this address";
						
						
					}else{
						retval += "\n Couldn't find an object covering \""+addressString+"\"";
					}
				}
			}
		}
		DvUtils.trace("Exit:1 DvObjectsCommands.whatIs(DvAddress, String, DvDump)",0,false);
		return retval;
	}
	
	//====================================
	//HELPER METHODS
	//==================================== 
	
	private long 	processShapeBit(ObjectDetails od){
		DvUtils.trace("Entry:DvObjectsCommands.processShapeBit(ObjectDetails)",0,false);
		long result=0x0;
		
		if( DvUtils.is64BitSystem(theDump.getArchitecture()) )
		{
			// The 64-bit result is 0 or 2 and the 32-bit result is 0 or 1; callers only compare it
			// with 0. On 32-bit, 0x80001200 gives 1.
			result = ((od.locknflags >> 62) & 0x2);
			DvUtils.trace("Exit:1 DvObjectsCommands.processShapeBit(ObjectDetails) 64bit",0,false);
			return result;
		}
		result = ((od.locknflags >> 31) & 0x1);
		DvUtils.trace("Exit:2 DvObjectsCommands.processShapeBit(ObjectDetails) 32bit",0,false);
		return result;
	}

	private long 	processEntryCount(ObjectDetails od)
	{
		DvUtils.trace("Entry:DvObjectsCommands.processEntryCount(ObjectDetails)",0,false);
		long result=0x0;
				
		// On 32-bit the count is bits 8 to 15, so 0x00050302 gives 3; on 64-bit it is the 15 bits
		// starting at bit 16.
		if( DvUtils.is64BitSystem(theDump.getArchitecture()) ){
			result = ((od.locknflags >> 16) & 0x7FFF);
			DvUtils.trace("Exit:1 DvObjectsCommands.processEntryCount(ObjectDetails)",0,false);
			return result;
		}
		result = ((od.locknflags >> 8) & 0xFF);		
		DvUtils.trace("Exit:2 DvObjectsCommands.processEntryCount(ObjectDetails)",0,false);
		return result;
	}

	private long 	processThreadId(ObjectDetails od){
		DvUtils.trace("Entry:DvObjectsCommands.processThreadId(ObjectDetails)",0,false);
		long result=0x0;

		// On 32-bit the ident is the 15 bits starting at bit 16, so 0x00050302 gives 5; on 64-bit
		// it is the 31 bits starting at bit 32.
		if( DvUtils.is64BitSystem(theDump.getArchitecture()) )
		{
			result = ((od.locknflags >> 32) & 0x7FFFFFFF);
			DvUtils.trace("Exit:1 DvObjectsCommands.processThreadId(ObjectDetails)",0,false);
			return result;
		}else{
			result = ((od.locknflags >> 16) & 0x7FFF);
			DvUtils.trace("Exit:2 DvObjectsCommands.processThreadId(ObjectDetails)",0,false);
			return result;	
		}
	}

	private long 	processMonitorIndex(ObjectDetails od){
		DvUtils.trace("Entry:DvObjectsCommands.processMonitorIndex(ObjectDetails)",0,false);
		long result=0x0;

		// On 32-bit the index is the 23 bits starting at bit 8, so 0x80001200 gives 0x12; on
		// 64-bit it is the 47 bits starting at bit 16.
		if( DvUtils.is64BitSystem(theDump.getArchitecture()) ){
			result = ((od.locknflags >> 16) & 0x7FFFFFFFFFFFL);
			DvUtils.trace("Exit:1 DvObjectsCommands.processMonitorIndex(ObjectDetails)",0,false);
			return result;
		}else{	
			result = ((od.locknflags >> 8) & 0x7FFFFF);
			DvUtils.trace("Exit:2 DvObjectsCommands.processMonitorIndex(ObjectDetails)",0,false);
			return result;
		}
	}	
	
	/** Retrieves the infl_mon for an object instance from the table
	 *  of inflated monitors, using the object's monitor index*/
	private long 	processInflMon(ObjectDetails od){
		DvUtils.trace("Entry:DvObjectsCommands.processInflMon(ObjectDetails)",0,false);
		long inflMon = 0;
		long micb = 0, mcb = 0;
		as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");
		
		//get lk->datP, get monitor_index_cb_t struct  lk->datP->micb
		long datP = Long.parseLong(DvUtils.getJVMHint(as, "LKGLOBALPTR"),16);
		
		// Equal locking and global data hints mean there is no separate table, so 0 is returned;
		// displayJavaObjMonDump then prints that 0 as the infl_mon.
		if ( datP	==
			 Long.parseLong(DvUtils.getJVMHint(as, "DGGLOBALPTR"),16) )	{
			returnControl();
			DvUtils.trace("Exit:1 DvObjectsCommands.processInflMon(ObjectDetails) lk:dataP==dg:dataP",0,false);
			return 0;
		}
		
		try{
			micb = getControlBlockField("_lkgldata","micb",datP, as);
			mcb = getControlBlockField("monitor_index_cb_t","count",micb, as);
			// Only the table value is used; count and size are read into mcb and then overwritten.
			mcb = getControlBlockField("monitor_index_cb_t","size", micb, as);
			mcb = getControlBlockField("monitor_index_cb_t","table",micb, as);
			// Entries are taken one pointer apart. Example (32-bit): table 0x2000 and index 3 read 0x200C.
			DvAddress theEntry = as.readPointer(as.createAddress(mcb+(DvUtils.is64BitSystem(theDump.getArchitecture()) ? 8 : 4)*(od.monitorIndex)));
			
			inflMon = theEntry.getAddressAsLong();
		}catch(DvAddressException DvAddEx)
		{
			theOutput.add("DvAddressException in processInflMon");
			returnControl();
			DvUtils.trace("Contine:1 DvObjectsCommands.processInflMon(ObjectDetails) DvAddressException",0,false);
		}catch(NumberFormatException NFEx) 
		{
			theOutput.add("DvNumberFormatException in processInflMon");
			theOutput.add("Possible cause by not having hints setup properly");
			DvUtils.trace("Contine:2 DvObjectsCommands.processInflMon(ObjectDetails) NumberFormatException",0,false);
			returnControl();
		}
		DvUtils.trace("Exit:1 DvObjectsCommands.processInflMon(ObjectDetails)",0,false);
		return inflMon;
	}
	
	private boolean 	processLock(ObjectDetails od){
		// Applies the same test that processData makes inline: true when any of threadId,
		// entryCount or monitorIndex is non-zero, so it must run after those fields are decoded.
		DvUtils.trace("Entry:DvObjectsCommands.processLocks(ObjectDetails)",0,false);
		// is there a lock?
		if( 0 == od.threadId && 0 == od.entryCount && 0 == od.monitorIndex ){
			DvUtils.trace("Exit:2 DvObjectsCommands.processLocks(ObjectDetails)",0,false);
			return false;
		}
		DvUtils.trace("Exit:1 DvObjectsCommands.processLocks(ObjectDetails)",0,false);
		return true;
	}
	
	private String 	processObjectName(ObjectDetails od){
		// Delegates with od.address, the object address, and an address space freshly fetched for
		// the dump.
		DvUtils.trace("Entry:DvObjectsCommands.processObjectName(ObjectDetails)",0,false);
		long objectAddress = od.address;
		DvUtils.trace("Exit:1 DvObjectsCommands.processObjectName(ObjectDetails)",0,false);
		return processObjectName( objectAddress, (DvAddressSpace)DvUtils.getAPT(theDump, "A") );
	}
	
	private String 	processObjectName(long objectAddress, DvAddressSpace space)
	{
		// Names the object at objectAddress by first reading the word one pointer in, locknflags.
		// When its type bits are zero and its 0x2 flag is clear, the name is read through methods,
		// methodtable.classdescriptor, the class object and Classjava_lang_Class.name; otherwise
		// the type text from processTypes stands in. A failed read of that first word flushes
		// output and returns an empty string.
		DvUtils.trace("Entry:DvObjectsCommands.processObjectName(long, DvAddressSpace)",0,false);
		String className = "";
		boolean named = true;
		long sampleLong;
		try{
			if(DvUtils.is64BitSystem(theDump.getArchitecture()))
				sampleLong = as.readLong(as.createAddress(objectAddress+8));
			else
				sampleLong = as.readInt(as.createAddress(objectAddress+4));
		}catch(DvAddressException DvAddEx){
			theOutput.add("DvAddressException in processObjectName ");
			returnControl();
			DvUtils.trace("Exit:1 DvObjectsCommands.processObjectName(long, DvAddressSpace) DvAddressException",0,false);
			return className;
		}

		// A word of 0x52 has type bits 10 and the 0x2 flag set, so the result is "array int"
		// rather than a class name.
		long warmBits = (sampleLong>>3)&0x1f;

		// If Normal Object, the class name is read through its method table
		if( 0 == warmBits && 0 == ((sampleLong>>1)&1) )
		{
			try{
				long methods = getControlBlockField("Hjava_lang_Object",
											"methods",
											objectAddress,
											space);
				long classDescriptor = getControlBlockField("methodtable",
													 	"classdescriptor",
													 	methods,
													 	space);
				long classObject = DvUtils.getFieldAddress(classDescriptor,
													 new String[]{"Hjava_lang_Class","obj"},
													 space);
				long namePtr = getControlBlockField("Classjava_lang_Class",
													 "name",
													 classObject,
													 space);
				className = DvUtils.getStringFromBytes(space.readBytes(space.createAddress(namePtr), 256L));
			}catch( DvAddressException DvAddEx ){
				DvUtils.trace("Continue:1 DvObjectsCommands.processObjectName(long, DvAddressSpace) DvAddressException",0,false);
				named = false;
			}
		}else{
			named = false;
		}
		
		// Else if not Normal object, determine type of the object heuristically
		if( false == named )
			className = processTypes( sampleLong );

		DvUtils.trace("Exit:2 DvObjectsCommands.processObjectName(long, DvAddressSpace)",0,false);
		return className;
	}
	
	private String 	processClassName( ObjectDetails od ){
		DvUtils.trace("Entry:DvObjectsCommands.processClassName(ObjectDetails)",0,false);
		// Only a java/lang/Class object has a class name of its own
		if(  0 != od.objectName.compareToIgnoreCase( "java/lang/Class" ) )
		{
			return null;
		}
		// The named class is reached through Hjava_lang_Class.obj and Classjava_lang_Class.name
		// and read as up to 256 bytes. A failed read returns null, as does any object not named
		// java/lang/Class.
		long classObject = od.address;
		
		String className = null;
	
		DvAddressSpace as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");
		
		try{
			long className_parameter = getControlBlockField("Classjava_lang_Class",
															"name", 
															DvUtils.getFieldAddress(classObject, new String[]{"Hjava_lang_Class","obj"}, as), 
															as);
			className = DvUtils.getStringFromBytes(as.readBytes(as.createAddress(className_parameter), 256L));
		}catch(DvAddressException DvAddEx){
			DvUtils.trace("Continue:1 DvObjectsCommands.processClassName(ObjectDetails) DvAddressException",0,false);
		}
		
		DvUtils.trace("Exit:1 DvObjectsCommands.processClassName(ObjectDetails)",0,false);
		return className;
	}
	
	private String processTypes(ObjectDetails od){
		DvUtils.trace("Entry:DvObjectsCommands.processTypes(ObjectDetails)",0,false);
		DvUtils.trace("Exit:1 DvObjectsCommands.processTypes(ObjectDetails)",0,false);
		return processTypes(od.locknflags);

	}
	
	/**
	 * Builds a text description from a locknflags-style word. The low three bits add hashed, array
	 * or hashedAndMoved, and other values add nothing; the five bits from bit 3 then pick a type
	 * word. For example, 0x52 gives "array int", 0x10 gives "class", 0 gives "normal_object", and
	 * type values without a case add nothing.
	 */
	private String processTypes(long value){
		DvUtils.trace("Entry:DvObjectsCommands.processTypes(long)",0,false);
		String typeString = "";
		
		// get last three bits of locknflags to determine shape
		switch((int)value&0x7)
		{
			case 1: typeString+="hashed "; break;
			case 2: typeString+="array "; break;
			case 4: typeString+="hashedAndMoved "; break;
		}
		
		// the next five bits give the type of the object
		value = ((value>>3)&0x1f);
		
		switch((int)value)
		{
			case 0: typeString+="normal_object"; break;
			
			case 2:	typeString+="class"; break;
				
			case 4: typeString+="boolean"; break;
			
			case 5: typeString+="char";	break;
			
			case 6: typeString+="float"; break;
			
			case 7: typeString+="double"; break;

			case 8: typeString+="byte"; break;
			
			case 9: typeString+="short"; break;

			case 10: typeString+="int"; break;			
				
			case 11: typeString+="long"; break;

			case 12: typeString+="uintpointer"; break;
		}

		DvUtils.trace("Exit:1 DvObjectsCommands.processTypes(long)",0,false);
		return typeString;
	}
	
	/**
	 * Tests the alloc bit for a heap offset: byte offset/64 of the table at the ALLOCBITS hint,
	 * and bit (offset % 64)/8 within it, counted from the other end on little-endian dumps. Offset
	 * 0x48 reads byte 1 with mask index 1 on big-endian and mask index 6 on little-endian. The
	 * hint is looked up once and cached; a zero hint or a failed read leaves the byte at 0, so the
	 * object counts as not allocated.
	 */
	private boolean checkAllocbit(long heapOffset, DvAddressSpace space){
		DvUtils.trace("Entry:DvObjects.checkAllocbit  (0x"+Long.toHexString(heapOffset)+")",0,false);
		boolean allocated = false;
		byte allocByte = 0;
		// one alloc bit for every 8 bytes of the heap
		long allocByteIndex = heapOffset/64L;
		
		if( 0 == allocBitsAddress )
			allocBitsAddress = DvUtils.hexToLong(DvUtils.getJVMHint(as, "ALLOCBITS"));
		
		if( 0 != allocBitsAddress ){
			try{
				allocByte = as.readByte(space.createAddress(allocBitsAddress+allocByteIndex));
			}catch(DvAddressException DvAddEx){
				DvUtils.trace("Continue:1 DvObjects.checkAllocbit \n !!!!!!!!!!!!!!!!!!!!!!\n DvAddressException trying to read AllocBits\n Address = 0x"+
						Long.toHexString(allocBitsAddress+allocByteIndex)+"\n Address: "+
						"\n !!!!!!!!!!!!!!!!!!!!!!",0,true);
			}
		}else{
			DvUtils.trace("Continue:2 DvObjects.checkAllocbit \n !!!!!!!!!!!!!!!!!!!!!!\n ALLOCBITS hint was 0 - suggests an error in control\n block structure or wrong types file information\n !!!!!!!!!!!!!!!!!!!!!!",0,true);
		}
		
		int bitIndex = (int)(heapOffset % 64L)/8;
		if( false == DvUtils.isBigEndian(theDump.getArchitecture()) )
			bitIndex = 7 - bitIndex;
		
		if( 0 != (allocByte & allocBitsTestBytes[bitIndex]) )
			allocated = true;
		
		DvUtils.trace("Exit:1 DvObjects.checkAllocbit ("+(allocated ? "true)" : "false)"),0,false);
		return allocated;
	}
	
	/**
	 * Returns the instance built most recently, or null if none has been built.
	 */
	protected static DvObjectsCommands getCurrentInstance(){
		DvUtils.trace("Entry/Exit:DvObjectsCommands.getCurrentInstance()",0,false);
		return that;
	}
	
	/**
	 * Lets other plugins check whether the static heap data is ready before they rely on it.
	 */
	protected static boolean heapsAlreadyTraversed(){
		DvUtils.trace("Entry/Exit:DvObjectsCommands.heapsAlreadyTraversed()",0,false);
		return heapsTraversed;
	}
	
	/**
	 * Traverses first if needed, then names the object at address, which must be the object
	 * address itself, not its length word.
	 */
	protected String getObjectNameAtAddress(long address){
		DvUtils.trace("Entry:DvObjectsCommands.getObjectNameAtAddress(long)",0,false);
		if( false == heapsTraversed ){
			theOutput.add("Traversing Heaps!");
			cpr.output(theOutput);
			theOutput.clear();
			traverseAllHeaps();
		}
		DvUtils.trace("Exit:1 DvObjectsCommands.getObjectNameAtAddress(long)",0,false);
		return processObjectName(address, as);
	}
	
	protected String getClassNameAtAddress(long address){
		DvUtils.trace("Entry:DvObjectsCommands.getClassNameAtAddress(long)",0,false);
		if( false == heapsTraversed ){
			theOutput.add("Traversing Heaps!");
			cpr.output(theOutput);
			theOutput.clear();
			traverseAllHeaps();
		}
		// The details are forced to java/lang/Class so that processClassName reads a class name
		// without checking the object's real type.
		ObjectDetails od = new ObjectDetails();
		od.address = address;
		od.objectName = "java/lang/Class";
		DvUtils.trace("Exit:1 DvObjectsCommands.getClassNameAtAddress(long)",0,false);
		return processClassName(od);
	}
	
	/**
	 * Ends a command step: prints and clears the pending output, re-arms the one-time
	 * unknown-system message and sets the inherited forcedEnd flag. Helpers also call it on
	 * errors, so output can be flushed partway through a command.
	 */
	private void returnControl(){
		cpr.output(theOutput);
		theOutput.clear();
		unknownSystem = false;
		forcedEnd = true;
	}

	/**
	 * One address range with its owner tag: a thread index for a TLH block, or -1 for a system
	 * heap extent. end is stored as given, and establishHeapName and whatIs compare against it
	 * inclusively.
	 */
	private static class Range{
		protected Range(long start, long end, long index){
			this.start = start;
			this.end = end;
			this.index = index;
		}
		protected long start;
		protected long end;
		protected long index;
	}
	
	/**
	 * Decoded view of one object, built by getObjectDetails or by the TLH walk and completed by
	 * processData. address is the object address, one pointer past the length word; length is the
	 * masked length word; className is set only for java/lang/Class objects.
	 */
	private static class ObjectDetails{
		protected long address;
		protected long methods;
		protected long locknflags;
		protected long obj;
		protected String objectName;
		protected String className;
		protected String heapName;
		protected String type;
		protected boolean lock;
		
		protected long shapeBit;
		protected long entryCount;
		protected long threadId;
		protected long monitorIndex;// only if the lock is inflated
		protected long inflMon;// the infl_mon found at the monitor index
		protected long length;
		
		/**
		 * showObjects adds the whole object to theOutput, so this text is the heading line shown
		 * for it; the class name appears only when one is present.
		 */
		public String toString(){
			if(null == className)
			  return "\n @ 0x"+Long.toHexString(address)+" ("+objectName+") "+
			  		 "  (heap: "+heapName+")";
			return "\n @ 0x"+Long.toHexString(address)+" ("+objectName+") "+
					className+"  (heap: "+heapName+")";
		}
	}
		
	/**
	 * No popup commands are offered, so null is returned.
	 */
	public String[] guiPopupSyntax(){ return null; }
		
	/**
	 * Loads the GeneralHelp entries from DvObjectsCommands.properties through DvUtils.
	 */
	public static Object getGenericHelp(){	
		Object theHelp;
		
		DvUtils.trace("Entry:DvObjectCommands.getGenericHelp",0,false);
		theHelp = DvUtils.getMultiplePropertyValues(	"GeneralHelp", 
														"DvObjectsCommands.properties");
		DvUtils.trace("Exit:1 DvObjectCommands.getGenericHelp",0,false);
		return theHelp;
	}
	
	/**
	 * Decodes the object whose length word is at objectAddress: the length word comes first, then
	 * methods, locknflags and obj, one word apart, each read at the width is64bit selects. After a
	 * failed read, od keeps only the fields set before the failure, so an early failure leaves all
	 * defaults and null names.
	 */
	private ObjectDetails getObjectDetails(long objectAddress){
		DvUtils.trace("Entry:DvObjectsCommands.getObjectDetails(long)",0,false);
		ObjectDetails od = new ObjectDetails();
		try{
			long length;
			long address;
			long methods;
			long locknflags;
			long obj;
			// the length precedes the object, followed by methods, locknflags and obj
			if(is64bit){
				// On 64-bit, a length word at 0x1000 gives the object address 0x1008, methods at
				// 0x1008, locknflags at 0x1010 and obj at 0x1018.
				length = as.readLong(as.createAddress(objectAddress)) & 0x3ffffffffffffff8L;
				address = objectAddress + 8;
				methods = as.readLong(as.createAddress(address));
				locknflags = as.readLong(as.createAddress(address + 8));
				obj = as.readLong(as.createAddress(address + 16));
			}else{
				length = as.readInt(as.createAddress(objectAddress)) & 0x3ffffff8L;
				address = objectAddress + 4;
				methods = as.readInt(as.createAddress(address));
				// The mask keeps the 32-bit word as an unsigned value, so 0x80001200 becomes
				// 2147488256 rather than a negative number.
				locknflags = as.readInt(as.createAddress(address + 4)) & 0xffffffffL;
				obj = as.readInt(as.createAddress(address + 8));
			}
			od.methods = methods;
			od.obj = obj;
			// The heap name is looked up from the object address against the ranges and heap
			// bounds the traversal recorded.
			od.heapName = establishHeapName(address);
			if( null == od.heapName )
				od.heapName = "??????";
			od.length = length;
			od.address = address;
			od.locknflags = locknflags;
			od = processData(od);
		}catch(DvAddressException DvAddEx){
			DvUtils.trace("Continue:1 DvObjectsCommands.getObjectDetails(long)",0,false);
		}
		DvUtils.trace("Exit:1 DvObjectsCommands.getObjectDetails(long)",0,false);
		return od;
	}

	/**
	 * Opens the names index, named after the Dump setting plus .nidx and placed in WorkDir when
	 * that is set. An existing readable index is opened read-only and marked as built, so the
	 * traversal will not rewrite it; otherwise a new read-write index is created for the traversal
	 * to fill. If that creation also fails, the error is swallowed and namesIndexFile keeps its
	 * previous value.
	 */
	private void openNamesIndexFile(){
		DvUtils.trace("Entry:DvObjectsCommands.openNamesIndexFile()",0,false);
		String idxFileName = DvUtils.getValue("Dump")+".nidx";
		String theDir = DvUtils.getValue("WorkDir");
		if( null != theDir ){
			String stFileName = DvUtils.stripToFileName(idxFileName);
			idxFileName = theDir+ stFileName;
		}

		try{
			namesIndexFile = new DvNamesIndexFile(	idxFileName, 
													"r", 
													0,
		 											0, 
		 											0,
		 											123456L);
			names_index_built = true;
		}catch(IOException IOEx){
			theOutput.add("Invalid or non-existant class names index file\n"+
						  "Dump will be scanned and index created");
			cpr.output(theOutput);
			theOutput.clear();
			try{
				namesIndexFile = new DvNamesIndexFile(	idxFileName, 
								       					"rw", 
								       					1024,
								       					100, 
								       					100,
								       					123456L);
			}catch(IOException IOExTwo){}
		}
		DvUtils.trace("Exit:1 DvObjectsCommands.openNamesIndexFile()",0,false);
	}
	
	/**
	 * Follows the same scheme for the address index, with the .aidx suffix and different numeric
	 * arguments when a new file is created.
	 */
	private void openAddrIndexFile(){
		DvUtils.trace("Entry:DvObjectsCommands.openAddrIndexFile()",0,false);
		String idxFileName = DvUtils.getValue("Dump")+".aidx";
		String theDir = DvUtils.getValue("WorkDir");

		if( null != theDir ){
			String stFileName = DvUtils.stripToFileName(idxFileName);
			idxFileName = theDir+ stFileName;
		}
		
		try{
			addressIndexFile = new DvAddressIndexFile(	idxFileName, 
														"r", 
														0,
														0, 
														0,
														123456L);
			address_index_built = true;
		}catch(IOException IOEx){
			theOutput.add("Invalid or non-existant addressindex file\n"+
						  "Dump will be scanned and index created");
			cpr.output(theOutput);
			theOutput.clear();
			try{
				addressIndexFile = new DvAddressIndexFile(	idxFileName, 
									       				    "rw", 
									       					32 * 1024,
									       					100, 
									       					100,
									       					123456L);
			}catch(IOException IOExTwo){}
		}
		DvUtils.trace("Exit:1 DvObjectsCommands.openAddrIndexFile()",0,false);
	}
	
	/**
	 * Sets ptrLength to the dump's pointer size, 8 or 4. Each object's length word sits that many
	 * bytes before the object, so this value drives every conversion between the two addresses.
	 */
	private void initPtrLength (){
		DvUtils.trace("Entry:DvObjectsCommands.initPtrLength()",0,false);
		if( DvUtils.is64BitSystem(theDump.getArchitecture()) ){
			ptrLength = 8;// pointer length on the object
		}else ptrLength = 4;
		DvUtils.trace("Exit:1 DvObjectsCommands.initPtrLength()",0,false);
	}
	
	/**
	 * Only traces entry and exit; it does no other work.
	 */
	public void objectAnalyze()
	{
		DvUtils.trace("Entry:DvObjectsCommands.objectAnalyze()",0,false);
		DvUtils.trace("Exit:1 DvObjectsCommands.objectAnalyze()",0,false);
	}
	
}
