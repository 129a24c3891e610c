package com.ibm.jvm.dump;

import java.io.IOException;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *This implements the object and lock display commands
 */
public class DvObjectsCommands extends CommandPlugin
{
	/**
	 * All traversal state is static, so every instance shares one set of indexes, bitmaps and
	 * counts.
	 */
	private static Vector theOutput = new Vector();
	private static final String oSeperator = "\n============================================";
	private static boolean heapsTraversed = false;  // flag to remember if traverse is to be done		 
	private static int totalObjectCount; // The total count of all objects in the dump
	private static int totalLockedObjectCount; // The total count of all locked objects in the dump	

	/**
	 * Rows of {start, end, index}. Index -1 marks a system heap extent; otherwise it is the
	 * thread's position in its process.
	 */
	private static long[][] rangeArray   = null;
	private static int middlewareH       = 0;  //  Object count for Middleware heap traversal
	private static int transientH        = 0;  //  Object count for Transient heap traversal

	private static int  systemH          = 0;  //  Object count for System heap traversal 
	private static int  acsH             = 0;  //  Object count for ACS classes traversal
	         static int  threadLocalH    = 0;  //  Object count for TLH traversal

	private static int  ptrLength        = 0;  // length of a pointer  
	private static boolean is64bit;            // flag for 32 or 64 bit system
	private static boolean isBigEndian;        // flag for big or little endian system

	private static long        allocBitsAddress = 0;     // Address from hint

	/**
	 * Masks for bits 7 down to 0, where -128 is 0x80. The array index is the bit's position within
	 * the byte, counting from the top.
	 */
	private static final byte[] allocBitsTestBytes    = {-128, 64, 32, 16, 8, 4, 2, 1}; 
	private static boolean     debug                = true;  // for general trace statements
	private static boolean     verboseTLH           = false; // for more detailed TLH traversing

	// Index files for the dump
	private static DvAddressIndexFile addressIndexFile;
	private static DvNamesIndexFile   namesIndexFile; 

	private static boolean address_index_built = false;  // if temporary addressIndexFile built 
	private static boolean names_index_built   = false;  // if temporary system namesIndexFile built


	// Counters for TLHs
	private int javaThreadsWithoutTLH       = 0;
	private int javaThreadsWithTLH          = 0;
	private int javaThreadsWithoutTHTLH     = 0;
	private int javaThreadsWithTHTLH        = 0;
	 
	// Extended Alloc Bits, Locked Bits
	private static byte[] extendedAllocBits = null;
	private static byte[] lockedAllocBits   = null;
	private static long startOfMHeap        = 0;  // from hint
	private static long endOfMHeap          = 0;  // from hint
	private static long startOfTransHeap    = 0;  // from hint
	private static long endOfTransHeap      = 0;  // from hint
	                                       
	// Addresses of objects found in the system and ACS heaps
	private static HashSet systemHeapHashByAddr = new HashSet();  
	private static HashSet acsHeapHashByAddr    = new HashSet(); 

	/**
	 * Size-word addresses of objects found locked, as Long values.
	 */
	private static Vector lockedObjects = new Vector();

	private static String[] commandsSupported = {"DISPLAY,DIS,OBJECT,obj,displayObjects",
		"DISPLAY,DIS,LOCK,loc,displayLocks",
		"DISPLAY,DIS,LOCKSUMMARY,ls,displayLockSummary",
		"DISPLAY,DIS,LOCKEDOBJECTS,lo,displayLockedObjects",
		"DISPLAY,DIS,OBJECTSUMMARY,os,displayObjectSummary"};

	private static DvAddressSpace as;

	public String[] getSyntax()
	{
		return commandsSupported;
	}

	public String pluginName()
	{
		return "Object commands Plugin";
	}

	/**
	 * Flushes output and clears the hash sets and counts. heapsTraversed, rangeArray, the index
	 * files and the extended alloc bits are left as they are.
	 */
	public void reset()
	{
		cpr.output(theOutput);
		theOutput.clear();

		// clear the hashtables
		systemHeapHashByAddr.clear();
		acsHeapHashByAddr.clear();

		// initialise the global counters
		totalObjectCount                   = 0;
		totalLockedObjectCount             = 0;
		middlewareH                        = 0;
		transientH                         = 0;
		systemH                            = 0;
		acsH                               = 0;
		threadLocalH                       = 0;
		ptrLength                          = 0;
	}


	public void displayObjects()
	{
		Vector filters                  = new Vector();
		boolean filterUsed              = false;
		if (null == theDump )
		{
			theOutput.add("Unable to comply as no Dump opened yet\n");
			returnControl();
			return;
		}

		initPtrLength();                           // setup PTR length in bytes  
		is64bit     = DvUtils.is64BitSystem(theDump.getArchitecture());
		isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());
		as          = (DvAddressSpace) DvUtils.getAPT(theDump,"A");

		if (null == paramString)  // no parms so give summary and out
		{
			displayObjectSummary();
			returnControl();
			return;
		}
		else if (null != paramString)
		{
			try   // to determine if address or class
			{
				// A one-character argument throws StringIndexOutOfBoundsException at charAt(1). It
				// is reported as a bad address rather than taken as a class name.
				if ((paramString.charAt(0) == '0') && (((paramString.charAt(1) == 'x') || (paramString.charAt(1) == 'X'))))
				{
					String addressString = paramString.substring(2);
					long usersAddress    = Long.parseLong(addressString,16);
					if (!DvUtils.checkAddressInDump(as.createAddress(usersAddress),as))
					{
						theOutput.add("Not a valid address");
						returnControl();
						return;
					}
					// user gave a valid address
					if (false == heapsTraversed)     // Build the indexes if necessary
					{
						traverseAllHeaps();
					}
					// Users give the object start, but the indexes hold the size-word address one
					// pointer earlier. initPtrLength above must have set ptrLength before this
					// subtraction.
					if (true == checkForKnownObject(usersAddress - ptrLength))
					{
						showObjects(getObjectDetails(usersAddress - ptrLength));
					}
					else
					{
						theOutput.add("@ 0x" + Long.toHexString(usersAddress) + " not the start of an object in the heap");
					}
					returnControl();
					return;
				}
			}

			catch (NumberFormatException e)
			{
				if (debug)
				{
					theOutput.add("The address is not valid hex");
				}
				returnControl();
				return;
			}

			catch (StringIndexOutOfBoundsException e1)
			{
				if (debug)
				{
					theOutput.add("The address is not valid          StringIndexOutOfBoundsException:");
				}
				returnControl();
				return;
			}
			// Here the paramString must be a class name(s) OR wrong. 
			// class names must start with a letter so make sure we havent given a number	 
			if (true == Character.isDigit(paramString.charAt(0)))
			{
				if (debug)
				{
					theOutput.add("Object names must start with letter");
				}
				returnControl();
				return;
			}
			// The class name has been given so  let's see if it is a filter
			StringTokenizer stk = new StringTokenizer(paramString,",");
			filterUsed=false;  // assume false and then check it
			String filterTester = "";
			while (stk.hasMoreTokens())
			{
				filterTester = stk.nextToken().trim();
				// A single wildcard or negated token makes the whole list a filter.
				// "java/lang/String,*Hash*" runs every class name through filtrate instead of
				// looking up java/lang/String directly.
				if (filterTester.startsWith("*")||filterTester.endsWith("*")||filterTester.startsWith("!"))
				{
					filterUsed=true;
				}
				filters.add(filterTester);
			}
		}

		// we have some Args and its not a specific address we are trying for
		if (false == heapsTraversed)  // make sure the indexes are built
		{
			traverseAllHeaps();
		}

		// So we have some classNames to look for
		if ((filters.size()>0) && (false == filterUsed))
		{   // the class Names are from user "straight" (is a specific name)
			for (int i1 =0;i1<filters.size();i1++)   // for each class name entered get a
			{                                        // corresponding vector and
				String className = (String) filters.get(i1); //process it
				long[] addresses = namesIndexFile.getInstancesForClass(className);
				if (null != addresses)  // found some for the class
				{
					for (int i2=0;i2< addresses.length;i2++)
					{
						showObjects(getObjectDetails(addresses[i2]));
					}
				}
			}
		}
		else
		{
			Vector keysVector = namesIndexFile.getAllClassNames();
			for (int i3=0;i3<keysVector.size();i3++)
			{
				String className = (String) keysVector.get(i3);
				boolean doit = true;  // true unless it is filtered
				if (0!=filters.size())   // Did the user give filters
				{
					doit = DvUtils.filtrate(className,filters);
				}
				if (doit == true)      // we have a class name for output
				{
					long[] addresses = namesIndexFile.getInstancesForClass(className);
					if (null != addresses)  // found some for the class
					{
						for (int i2=0;i2< addresses.length;i2++)
						{
							showObjects(getObjectDetails(addresses[i2]));
						}
					}
				}
			}
		}
		returnControl();
	}


	public void displayObjectSummary()
	{
		if (null == theDump )
		{
			theOutput.add("Unable to comply as no Dump opened yet\n");
			returnControl();
			return;
		}
		initPtrLength(); 
		is64bit     = DvUtils.is64BitSystem(theDump.getArchitecture());
		isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());
		as          = (DvAddressSpace) DvUtils.getAPT(theDump,"A");
		if (false == heapsTraversed)  // make sure the indexes are built
		{
			traverseAllHeaps();
		}
		theOutput.add("\n objects Summary\n ===============\n");
		theOutput.add(" Number of objects found via Thread Local Heap   = " + threadLocalH);
		theOutput.add(" Number of objects found via Middleware Heap     = " + middlewareH);
		theOutput.add(" Number of objects found via Transient Heap      = " + transientH);
		theOutput.add(" Number of objects found via System Heap         = " + systemH);
		theOutput.add(" Number of objects found via ACS Classes Heap    = " + acsH + "\n\n");
		theOutput.add(" Total number of objects found via all Heaps     = " + totalObjectCount + "\n\n");
		theOutput.add(namesIndexFile.summary());
		theOutput.add("\n Number of Locked objects  = " + totalLockedObjectCount + "\n");
		returnControl();
	}

	public void displayLocks()
	{
		Vector filters                  = new Vector();
		boolean filterUsed              = false;
		if (null == theDump )
		{
			theOutput.add("Unable to comply as no Dump opened yet\n");
			returnControl();
			return;
		}

		initPtrLength();                           // setup PTR length in bytes
		is64bit     = DvUtils.is64BitSystem(theDump.getArchitecture());
		isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());
		as         = (DvAddressSpace) DvUtils.getAPT(theDump,"A");

		if (null != paramString)
		{
			try   // to determine if address or class
			{
				if ((paramString.charAt(0) == '0') && (((paramString.charAt(1) == 'x') || (paramString.charAt(1) == 'X'))))
				{
					String addressString = paramString.substring(2);
					long usersAddress    = Long.parseLong(addressString,16);
					if (!DvUtils.checkAddressInDump(as.createAddress(usersAddress),as))
					{
						theOutput.add("Not a valid address");
						returnControl();
						return;
					}
					// user gave a valid address
					if (false == heapsTraversed)     // Build the indexes if necessary
					{
						traverseAllHeaps();
					}
					if (true == checkForKnownObject(usersAddress - ptrLength))
					{
						showObjects(getObjectDetails(usersAddress - ptrLength));
					}
					else
					{
						theOutput.add("@ 0x" + Long.toHexString(usersAddress) + " not the start of an object in the heap");
					}
					returnControl();
					return;
				}
			}

			catch (NumberFormatException e)
			{
				if (debug)
				{
					theOutput.add("The address is not valid hex");
				}
				returnControl();
				return;
			}

			catch (StringIndexOutOfBoundsException e1)
			{
				if (debug)
				{
					theOutput.add("The address is not valid          StringIndexOutOfBoundsException:");
				}
				returnControl();
				return;
			}
			// Here the paramString must be a class name(s) OR wrong. 
			// class names must start with a letter so make sure we havent given a number	 
			if (true == Character.isDigit(paramString.charAt(0)))
			{
				if (debug)
				{
					theOutput.add("Object names must start with letter");
				}
				returnControl();
				return;
			}
			// The class name has been given so  let's see if it is a filter
			StringTokenizer stk = new StringTokenizer(paramString,",");
			filterUsed=false;  // assume false and then check it
			String filterTester = "";
			while (stk.hasMoreTokens())
			{
				filterTester = stk.nextToken().trim();
				if (filterTester.startsWith("*")||filterTester.endsWith("*")||filterTester.startsWith("!"))
				{
					filterUsed=true;
				}
				filters.add(filterTester);
			}
		}

		// it is not a specific address we are trying for
		as         = (DvAddressSpace) DvUtils.getAPT(theDump,"A");
		if (false == heapsTraversed)  // make sure the indexes are built
		{
			traverseAllHeaps();
		}

		// So we have some classNames to look for
		if ((filters.size()>0) && (false == filterUsed))
		{   // the class Names are from user "straight" (is a specific name)
			for (int i1 =0;i1<filters.size();i1++)   // for each class name entered get a
			{                                        // corresponding vector and
				String className = (String) filters.get(i1); //process it
				long[] addresses = namesIndexFile.getInstancesForClass(className);
				if (null != addresses)  // found some for the class
				{
					for (int i2=0;i2< addresses.length;i2++)
					{
						showLocks(getObjectDetails(addresses[i2]));
					}
				}
			}
		}
		else
		{
			Vector keysVector = namesIndexFile.getAllClassNames();
			for (int i3=0;i3<keysVector.size();i3++)
			{
				String className = (String) keysVector.get(i3);
				boolean doit = true;  // true unless it is filtered
				if (0!=filters.size())   // Did the user give filters
				{
					doit = DvUtils.filtrate(className,filters);
				}
				if (doit == true)      // we have a class name for output
				{
					long[] addresses = namesIndexFile.getInstancesForClass(className);
					if (null != addresses)  // found some for the class
					{
						for (int i2=0;i2< addresses.length;i2++)
						{
							showLocks(getObjectDetails(addresses[i2]));
						}
					}
				}
			}
		}
		returnControl();

	}

	public void displayLockSummary()
	{
		if (null == theDump )
		{
			theOutput.add("Unable to comply as no Dump opened yet\n");
			returnControl();
			return;
		}

		initPtrLength();
		is64bit     = DvUtils.is64BitSystem(theDump.getArchitecture());
		isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());
		as          = (DvAddressSpace) DvUtils.getAPT(theDump,"A");

		long lkTmp=Long.parseLong(DvUtils.getJVMHint(as,"LKGLOBALPTR"),16);
		long dgTmp=Long.parseLong(DvUtils.getJVMHint(as,"DGGLOBALPTR"),16);
		// Equal LK and DG pointers mean the lk data is not in this dump, so none of the monitor
		// structures below can be read.
		if (lkTmp==dgTmp)
		{
			theOutput.add("               This will not work without the modified JVM ie. needs lk: dataP");
			theOutput.add("               The \"LKGLOBALPTR\" will appear in \"dis hints\" but it is actually \"DGGLOBALPTR\"");
			theOutput.add("               You can check to see if lk dataP exist by \"for Jvm\" and looking under lk");
			returnControl();
			return;
		}

		if (false == heapsTraversed)  // make sure the indexes are built
		{
			traverseAllHeaps();
		}

		// Monitor table stuff
		theOutput.add("Monitor pool info:");
		theOutput.add(""); theOutput.add(""); theOutput.add("");
		theOutput.add("Monitor Pool Dump (inflated object-monitors):");
		try
		{
			long heapAddress = lkTmp;
			heapAddress = DvUtils.getFieldValue( heapAddress,
					new String []{"lkglData","micb"}, as,theDump);
			theOutput.add("table of inflated monitor ");
			theOutput.add("0x" + Long.toHexString(heapAddress) + " monitor_index_cb_t");
			theOutput.add("");

			long monitor_addr = DvUtils.getFieldValue(heapAddress, new String []{"monitor_index_cb_t","table"}, as, theDump);
			// count_addr holds the value of the count field, not its address.
			long count_addr = DvUtils.getFieldValue( heapAddress, new String []{"monitor_index_cb_t","count"}, as, theDump);

			int infl_mon_count = 1;
			long infl_mon;
			long theSystemMonitor;
			if(DvUtils.is64BitSystem(theDump.getArchitecture()))
			{
				infl_mon = as.readLong(as.createAddress(monitor_addr));
				monitor_addr = monitor_addr + 8;
			}
			else
			{
				infl_mon = as.readInt(as.createAddress(monitor_addr));
				monitor_addr = monitor_addr + 4;
			}
			// the first entry of the monitor table must be empty, otherwise the table is not walked
			if (0L == infl_mon)
			{
				// Slot 0 is read before the loop, and slots 1 to count-1 follow. With a count of 4
				// the loop prints slots 1, 2 and 3.
				while(count_addr - infl_mon_count > 0){
					//get the sysmon pointer
					if(DvUtils.is64BitSystem(theDump.getArchitecture()))
					{
						infl_mon =  as.readLong(as.createAddress(monitor_addr));
						infl_mon_count++;
						monitor_addr = monitor_addr + 8;
					}
					else
					{
						infl_mon =  as.readInt(as.createAddress(monitor_addr));
						infl_mon_count++;
						monitor_addr = monitor_addr + 4;
					}

					theSystemMonitor = DvUtils.getFieldValue( infl_mon, new String []{"infl_mon","_sysmon"}, as, theDump);

					theOutput.add("sys_mon_t:0x" + Long.toHexString(theSystemMonitor) + " " + "infl_mon_t: 0x" + Long.toHexString(infl_mon));
				}
			} else {
				theOutput.add("the first element in the infl_mon table is not 0x00000000");
			}

		} catch (DvAddressException e){
			theOutput.add("DvAddressException in displayLockSummary");
			returnControl();
		}

		theOutput.add(""); theOutput.add("");

		// Registered monitor
		String registeredMonitorLabel = "";
		try
		{
			long startAddress = lkTmp;
			long rms_addr = DvUtils.getFieldValue(startAddress, new String []{"lkglData","reg"}, as, theDump);
			long rms = 0;
			if (DvUtils.is64BitSystem(theDump.getArchitecture()))
			{
				rms = as.readLong(as.createAddress(rms_addr));
			}else{
				rms = as.readInt(as.createAddress(rms_addr));
			}

			long rm = rms;
			theOutput.add("JVM System Monitor Dump (registered monitors): ");
			theOutput.add( "0x" + Long.toHexString(rm) + " reg_mon");
			theOutput.add("");

			// Follows reg_mon.next until a pointer falls outside the dump.
			while(DvUtils.checkAddressInDump(as.createAddress(rm),as))
			{
				long name = DvUtils.getFieldValue(rm, new String []{"reg_mon","name"}, as, theDump);
				byte [] bytes = as.readBytes(as.createAddress(name), 256L);
				registeredMonitorLabel  = DvUtils.getStringFromBytes(bytes);
				theOutput.add( "0x" + Long.toHexString(rm) + " " + registeredMonitorLabel + ":");
				rm = DvUtils.getFieldValue(rm, new String []{"reg_mon","next"}, as, theDump);
			}

		} catch (DvAddressException e1)	{
			theOutput.add("DvAddressException in displayLockSummary");
			returnControl();
			return;
		}

		theOutput.add("");
		theOutput.add("Thread identifiers (as used in flat monitors");
		theOutput.add(""); theOutput.add("");
		theOutput.add("Java Object Monitor Dump (flat & inflated object-monitors):");
		theOutput.add("for further information is \"dis lo(0x00000000)\"");

		theOutput.add("");
		int count = lockedObjects.size();	
		for(int i=0;i<count;i++)
		{
			long theObjectAddress = ((Long )lockedObjects.get(i)).longValue();
			ObjectDetails objectDetails = getObjectDetails(theObjectAddress);
			// A zero shape bit means a flat lock. Otherwise the object has an inflated monitor.
			if(0L==objectDetails.shapeBit)
			{
				theOutput.add(objectDetails.objectName+ " 0x" + Long.toHexString(objectDetails.address));
				theOutput.add("    locknflags 0x"+Long.toHexString(objectDetails.locknflags)+" flat locked by thread ident "+objectDetails.threadId+", entry count "+objectDetails.entryCount);
			}else{
				theOutput.add(objectDetails.objectName+ " 0x" + Long.toHexString(objectDetails.address));
				theOutput.add("    locknflags 0x"+Long.toHexString(objectDetails.locknflags)+" Monitor inflated infl_mon 0x"+Long.toHexString(objectDetails.inflMon));

			}
		}
		returnControl();
	}

	public boolean displayObject(long objectAddress) throws DvAddressException
	{
		if (null == theDump )
		{
			returnControl();
			throw new DvAddressException("Unable to comply as no Dump opened yet");

		}
		initPtrLength();                           // setup PTR length in bytes
		is64bit     = DvUtils.is64BitSystem(theDump.getArchitecture());
		isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());
		as          = (DvAddressSpace) DvUtils.getAPT(theDump,"A");
		if (false == heapsTraversed)  // make sure the indexes are built
		{
			traverseAllHeaps();
		}

		if (!DvUtils.checkAddressInDump(as.createAddress(objectAddress),as))
		{
			returnControl();
			throw new DvAddressException("Unable to comply as not a valid address");
		}
		// user gave a valid address
		if (true == checkForKnownObject(objectAddress - ptrLength))
		{
			showObjects(getObjectDetails(objectAddress - ptrLength));
		}
		else
		{
			theOutput.add("@ 0x" + Long.toHexString(objectAddress) + " not the start of an object in the heap");
		}
		returnControl();
		return false;


	}

	public boolean displayObject(String objectName) throws DvAddressException
	{

		if (null == theDump )
		{
			returnControl();
			throw new DvAddressException("Unable to comply as no Dump opened yet");
		}

		as          = (DvAddressSpace) DvUtils.getAPT(theDump,"A");
		if (false == heapsTraversed)  // make sure the indexes are built
		{
			traverseAllHeaps();
		}
		// Only the first instance is shown. Returns true if the class had any instances.
		long addresses[] = namesIndexFile.getInstancesForClass(objectName);
		if (null != addresses)  // found some for the class
		{
			for (int i=0;i< addresses.length;i++)
			{
				// only the first occurrence is shown
				showObjects(getObjectDetails(addresses[i]));
				returnControl();
				return true;
			}
		}
		returnControl();
		return false;

	}

	public void displayLockedObjects()
	{
		Vector filters                  = new Vector();
		boolean filterUsed              = false;
		if (null == theDump )
		{
			theOutput.add("Unable to comply as no Dump opened yet\n");
			returnControl();
			return;
		}
		initPtrLength();                           // setup PTR length in bytes  
		is64bit     = DvUtils.is64BitSystem(theDump.getArchitecture());
		isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());
		as          = (DvAddressSpace) DvUtils.getAPT(theDump,"A");

		if (null != paramString)
		{
			try   // to determine if address or class
			{
				if ((paramString.charAt(0) == '0') && (((paramString.charAt(1) == 'x') || (paramString.charAt(1) == 'X'))))
				{
					String addressString = paramString.substring(2);
					long usersAddress    = Long.parseLong(addressString,16);
					if (!DvUtils.checkAddressInDump(as.createAddress(usersAddress),as))
					{
						theOutput.add("Not a valid address");
						returnControl();
						return;
					}
					// user gave a valid address
					if (false == heapsTraversed)     // Build the indexes if necessary
					{
						traverseAllHeaps();
					}
					if (true == checkForKnownObject(usersAddress - ptrLength))
					{
						ObjectDetails dtls = getObjectDetails(usersAddress - ptrLength);
						if (dtls.lock)
						{
							showLocks(dtls);
						}
						else
						{
							theOutput.add("Object is not locked");
						}
					}
					else
					{
						theOutput.add("@ 0x" + Long.toHexString(usersAddress) + " not the start of an object in the heap");
					}
					returnControl();
					return;
				}
			}

			catch (NumberFormatException e)
			{
				if (debug)
				{
					theOutput.add("The address is not valid hex");
				}
				returnControl();
				return;
			}

			catch (StringIndexOutOfBoundsException e1)
			{
				if (debug)
				{
					theOutput.add("The address is not valid          StringIndexOutOfBoundsException:");
				}
				returnControl();
				return;
			}

			// Here the paramString must be a class name(s) OR wrong. 
			// class names must start with a letter so make sure we havent given a number	 
			if (true == Character.isDigit(paramString.charAt(0)))
			{
				if (debug)
				{
					theOutput.add("Object names must start with letter");
				}
				returnControl();
				return;
			}
			// The class name has been given  so let's see if it is a filter
			StringTokenizer stk = new StringTokenizer(paramString, ",");
			filterUsed = false;  // assume false and then check it
			String filterTester = "";
			while (stk.hasMoreTokens())
			{
				filterTester = stk.nextToken().trim();
				if (filterTester.startsWith("*") || filterTester.endsWith("*") || filterTester.startsWith("!"))
				{
					filterUsed = true;
				}
				filters.add(filterTester);
			}
		}

		// we have some Args and its not a specific address we are trying for
		as          = (DvAddressSpace) DvUtils.getAPT(theDump,"A");
		if (false == heapsTraversed)  // make sure the indexes are built
		{
			traverseAllHeaps();
		}

		// So we have some classNames to look for
		if ((filters.size() > 0) && (false == filterUsed))
		{
			// the class Names are from user "straight" (is a specific name)
			for (int i1 = 0; i1 < filters.size(); i1++) // for each class name entered get a
			{
				// corresponding vector and
				String className = (String) filters.get(i1); //process it
				// Scans every recorded locked object for each requested name, rereading each
				// through getObjectDetails. The cost grows with names × locked objects.
				for (int i2=0;i2<lockedObjects.size();i2++)
				{
					ObjectDetails dtls = getObjectDetails(((Long) lockedObjects.get(i2)).longValue());
					if (className.equals(dtls.objectName))
					{
						showLocks(dtls);
					}
				}
			}
		}
		else
		{
			Vector keysVector = namesIndexFile.getAllClassNames();
			for (int i3 = 0; i3 < keysVector.size(); i3++)
			{
				String className = (String) keysVector.get(i3);
				boolean doit = true;  // true unless it is filtered
				if (0 != filters.size())   // Did the user give filters
				{
					doit = DvUtils.filtrate(className, filters);
				}
				if (doit == true)     // we have a class name for output
				{
					// Same scan for every class that passes the filter.
					for (int i2=0;i2<lockedObjects.size();i2++)
					{
						ObjectDetails dtls = getObjectDetails(((Long) lockedObjects.get(i2)).longValue());
						if (className.equals(dtls.objectName))
						{
							showLocks(dtls);
						}
					}
				}
			}
		}
		returnControl();
	}


	/**
	 * Returns alternating tag and text entries. The pool counts are the fixed placeholder "<n\a>".
	 */
	public static Vector lkDumpRoutine()
	{
		Vector rc = new Vector();
		rc.addElement("NULL");
		rc.addElement("");
		rc.addElement("1LKPOOLINFO");
		rc.addElement("Monitor pool info:");
		rc.addElement("2LKPOOLINIT");
		rc.addElement("Initial monitor count: <n\\a>");
		rc.addElement("2LKPOOLEXPNUM");
		rc.addElement("Minimum number of free monitors before expansion: <n\\a>");
		rc.addElement("2LKPOOLEXPBY");
		rc.addElement("Pool will next be expanded by: <n\\a>");
		rc.addElement("2LKPOOLTOTAL");
		rc.addElement("Current total number of monitors: <n\\a>");
		rc.addElement("2LKPOOLFREE");
		rc.addElement("Current number of free monitors: <n\\a>");
		rc.addElement("NULL");
		rc.addElement("");
		rc.addElement("1LKMONPOOLDUMP");
		rc.addElement("Monitor Pool Dump (flat & inflated object-monitors):");
		rc.addElement("NULL");

		rc.addElement("");
		rc.addElement("1LKREGMONDUMP");
		rc.addElement("JVM System Monitor Dump (registered monitors):");
		rc.addElement("NULL");
		rc.addElement("");
		rc.addElement("1LKFLATMONDUMP");
		rc.addElement("Thread identifiers (as used in flat monitors):");
		rc.addElement("NULL");
		rc.addElement("");
		rc.addElement("1LKOBJMONDUMP");
		rc.addElement("Java Object Monitor Dump (flat & inflated object-monitors):");

		return rc;
	}

	private void showObjects(ObjectDetails data)
	{
		// Output is flushed after each object, so long listings are emitted as they go.
		theOutput.add(oSeperator);
		theOutput.add(data);
		if (null != data)
		{
				theOutput.add(DvClassCommands.getInstanceValues(data.address,data.objectName,theDump, theOutput));
		}
		else
		{
			theOutput.add(" ---- Null or invalid object ---- ");
		}
		cpr.output(theOutput);
		theOutput.clear();
	}

	private void showLocks(ObjectDetails data)
	{
		String className="";
		if(null!=data.className){
			className=data.className;
		}
		if(data.lock){
			if(0L==data.shapeBit){
				theOutput.add("\n"+data.objectName+" @ 0x"+Long.toHexString(data.address)+" \n"+
						className+"          type:"+data.type+" (Flat) "+
						"Entry Count: "+data.entryCount+" Thread Id: "+data.threadId);
			}else{
				theOutput.add("\n"+data.objectName+" @ 0x"+Long.toHexString(data.address)+" \n"+
						className+"          type:"+data.type+" (Inflated) "+
						"Monitor Index: "+data.monitorIndex);
				showMonitor(data);

			}			
		}else{
			theOutput.add("@ 0x"+Long.toHexString(data.address) + " (" +data.objectName+") "+
					className + "          type:"+data.type);
		}
	}

	private void showMonitor(ObjectDetails data)
	{
		as          = (DvAddressSpace) DvUtils.getAPT(theDump,"A");
		long lkTmp=Long.parseLong(DvUtils.getJVMHint(as,"LKGLOBALPTR"),16);
		long dgTmp=Long.parseLong(DvUtils.getJVMHint(as,"DGGLOBALPTR"),16);
		if (lkTmp == dgTmp)  // this routine will crash if lk is not in dump 
		{
			returnControl();
			return;
		}
		try 
		{
			CTypeObject infl = DvUtils.formatAddrAsType(as,as.createAddress(data.inflMon),"infl_mon");
			theOutput.add(infl);
			/* Find the monitor*/
			long theSysMon = DvUtils.getFieldValue(data.inflMon,new String [] {"infl_mon","_sysmon"}, as,theDump);
			CTypeObject sysmon = DvUtils.formatAddrAsType(as,as.createAddress(theSysMon),"sys_mon");
			theOutput.add("_sysmon");
			theOutput.add(sysmon);
		} catch (DvAddressException e){
			theOutput.add("DvAddressException in showMonitors");
			returnControl();
			return;
		}  catch (java.lang.NumberFormatException e1){
			theOutput.add("DvNumberFormatException in showMonitors");
			theOutput.add("Possible cause by not having hints setup properly");
			returnControl();
			return;
		}
	}



	private void traverseAllHeaps()
	{
		// build names index if necessary 
		if (null == namesIndexFile )
		{
			// Opens an existing .nidx file or creates one. If creation fails, namesIndexFile stays
			// null.
			openNamesIndexFile();
		}

		// initialise the global counters
		totalObjectCount                   = 0;
		totalLockedObjectCount             = 0;

		// We traverse the heaps
		traverseEveryTLH();
		traverseMiddlewareHeap();
		traverseTransientHeap();
		traverseSystemHeaps();
		traverseACSHeap();

		// Nothing in this class clears this flag, so later commands reuse the indexes, counts and
		// bitmaps from this walk.
		heapsTraversed = true;  // accross the runs of the plugin
		// Set only after every heap is walked, so no later walk writes the names again.
		names_index_built   = true;
		address_index_built = true;

		return;    
	}

	private void traverseMiddlewareHeap()
	{
		theOutput.add("Traversing the Middleware heap\n");
		cpr.output(theOutput);
		theOutput.clear();

		String jvmHint         = DvUtils.getJVMHint(as,"CURHEAPMIN");
		// CURHEAPMIN and CURHEAPMAX bound the walk, while MH_HEAPBASE is the base for alloc-bit
		// offsets.
		long curHeapMin = Long.parseLong(jvmHint,16);
		jvmHint        = DvUtils.getJVMHint(as,"CURHEAPMAX");
		long curHeapMax = Long.parseLong(jvmHint,16);
		jvmHint        = DvUtils.getJVMHint(as,"MH_HEAPBASE");
		long mhBase    = Long.parseLong(jvmHint,16);

		// Index -1 marks middleware entries in the names index. The others are -3 transient, -2
		// ACS, 0 TLH, and -4 and below for system extents.
		middlewareH = traverseHeap(curHeapMin, curHeapMax, mhBase, "Mid", (short)-1);
	}

	private void traverseTransientHeap()
	{
		theOutput.add("Traversing the transient heap \n");
		cpr.output(theOutput);
		theOutput.clear();

		long transHeapBase       = DvUtils.hexToLong(DvUtils.getJVMHint(as,"TH_HEAPBASE"));
		startOfTransHeap = transHeapBase;
		long transHeapLimit      = DvUtils.hexToLong(DvUtils.getJVMHint(as,"TH_HEAPLIMIT"));
		endOfTransHeap   = transHeapLimit;
		long mhBase              = DvUtils.hexToLong(DvUtils.getJVMHint(as,"MH_HEAPBASE"));

		transientH = traverseHeap(transHeapBase, transHeapLimit, mhBase, "Tra", (short)-3);
	}

	/**
	 * Walks the newest system heap extent from its base to system_heap_next, then the earlier
	 * extents from base to limit through the prev links. Extent n is walked with index -4-n and
	 * recorded as a Range with index -1.
	 */
	private void traverseSystemHeaps()
	{
		int                 objectsHere = 0;
		int heapNumber = 0; //  The sequential number for the system heaps

		theOutput.add("Traversing the system heaps \n");
		cpr.output(theOutput);
		theOutput.clear();

		Vector rangeVector = new Vector();

		if (null != rangeArray){
			for (int j=0;j<rangeArray.length;j++){
				Range heap = new Range(rangeArray[j][0],rangeArray[j][1],rangeArray[j][2]);
				rangeVector.add(heap);
			}
		}

		DvAddressSpace tempAs = (DvAddressSpace)DvUtils.getAPT(theDump,"A");
		DvAddress      stGlobalPtr = tempAs.createAddress(DvUtils.hexToLong(DvUtils.getJVMHint(tempAs,"STGLOBALPTR")));
		DvAddress      heapExtentInfo        = tempAs.createAddress(0);
		long           heapExtentBase        = 0;
		long           heapExtentNext        = 0;
		long           mhBase                = DvUtils.hexToLong(DvUtils.getJVMHint(tempAs,"MH_HEAPBASE"));


		try{
			// Get the 1st system heap
			long stTmp         = DvUtils.getFieldValue(stGlobalPtr.getAddressAsLong(),new String [] {"STGlobal","st_jab"},tempAs,theDump);
			heapExtentInfo     = tempAs.createAddress(DvUtils.getFieldValue(stTmp,new String []{"StorageJab","system_heap_this_extent"},tempAs,theDump));

			if (DvUtils.checkAddressInDump(heapExtentInfo,tempAs))
			{
				heapExtentBase = DvUtils.getFieldValue(heapExtentInfo.getAddressAsLong(),new String []{"heap_extent_info","base"},tempAs,theDump);
				heapExtentNext = DvUtils.getFieldValue(stTmp,new String []{"StorageJab","system_heap_next"},tempAs,theDump);
				rangeVector.add(new Range(heapExtentBase,heapExtentNext,-1));
				objectsHere += traverseHeap(heapExtentBase, heapExtentNext, mhBase, "Sys "+heapNumber, (short)(-4-heapNumber));
				heapNumber++;
			}                

			// Get the previous system heap(s)
			heapExtentInfo = tempAs.createAddress(DvUtils.getFieldValue(heapExtentInfo.getAddressAsLong(),new String []{"heap_extent_info","prev"},tempAs,theDump));

			while (DvUtils.checkAddressInDump(heapExtentInfo,tempAs))
			{
				heapExtentBase = DvUtils.getFieldValue(heapExtentInfo.getAddressAsLong(), new String []{"heap_extent_info", "base"}, tempAs,theDump);
				heapExtentNext = DvUtils.getFieldValue(heapExtentInfo.getAddressAsLong(), new String []{"heap_extent_info", "limit"}, tempAs,theDump);
				rangeVector.add(new Range(heapExtentBase,heapExtentNext,-1));
				objectsHere    += traverseHeap(heapExtentBase, heapExtentNext, mhBase, "Sys "+heapNumber, (short)(-4-heapNumber));
				heapNumber++;
				// See if there is another and point to it if there is
				heapExtentInfo = tempAs.createAddress(DvUtils.getFieldValue(heapExtentInfo.getAddressAsLong(), new String []{"heap_extent_info", "prev"}, tempAs,theDump));
			}
		} catch (DvAddressException e)
		{
			if (debug)
			{
				theOutput.add("DvAddressException in traverseSystemHeaps");
			}
			// On failure rangeArray is not rebuilt, so it keeps the unsorted TLH ranges.
			systemH = objectsHere;
			return;
		}

		// sort the rangeVector
		int[] sortedRangeNumbers = sortRanges(rangeVector);
		if (null != sortedRangeNumbers)
		{
			int size = rangeVector.size();
			rangeArray = new long[size][3];
			for (int i1=0;i1<size;i1++)
			{
				Range currentRange = (Range)rangeVector.get(sortedRangeNumbers[i1]);
				rangeArray[i1][0] = currentRange.start;
				rangeArray[i1][1] = currentRange.end;
				rangeArray[i1][2] = currentRange.index;
			}
		}

		systemH = objectsHere;

	}

	/**
	 * Follows the chain of loaded ACS classes from LOADEDACSCLASSES until an address falls outside
	 * the dump. Each class is recorded with index -2 in the ACS hash set, not the bitmap.
	 */
	private void traverseACSHeap()
	{
		DvAddressSpace as = (DvAddressSpace)DvUtils.getAPT(theDump,"A");
		DvThread aT = (DvThread)DvUtils.getAPT(theDump,"T");

		int objectsHere = 0; 
		int lastReport  = 0;

		theOutput.add("Traversing the ACS heaps \n");
		cpr.output(theOutput);
		theOutput.clear();

		// Check for any existing ACSClasses
		DvAddress loadedAcsClasses = as.createAddress(DvUtils.hexToLong(DvUtils.getJVMHint(as,"LOADEDACSCLASSES")));
		if (0L == loadedAcsClasses.getAddressAsLong())
		{
			theOutput.add("No ACSClasses");
			returnControl();
			return;
		}

		if (debug)
		{
			theOutput.add("The ACS Classes Traverser has not been fully tested and may break after this point");
		}

		// ok so we have some ACSClasses - travel!!!
		DvAddress currAcs = loadedAcsClasses;
		while (DvUtils.checkAddressInDump(currAcs, as))
		{
			theDump.getArchitecture();

			as = (DvAddressSpace)DvUtils.getAPT(theDump,"A");

			long address = currAcs.getAddressAsLong();
			// Check to see that this is a valid Object
			long data = 0;
			try{
				if(is64bit)
				{
					data = as.readLong(as.createAddress(address));
					data = data & 0x3FFFFFFFFFFFFFF8L;
				}
				else
				{
					data = as.readInt(as.createAddress(address));
					data = data & 0x3FFFFFF8L;
				}
			} catch (DvAddressException e){
				if (debug)
				{
					theOutput.add("DvAddressException in traverseHeap");
				}
				returnControl();
				return;
			}

			processFoundObject(address,false,(short)-2,data);
			objectsHere++;

			// Report on progress so far
			if (objectsHere >= (lastReport + 5000))
			{
				cpr.output("\t" + DvUtils.getTime() + " " + objectsHere + " objects processed...");
				lastReport += 5000;
			}

			// point to the next class
			try{
				// do the method table and classDescriptor to get to the ClassJavaLang field
				long fld_classJavaLang   = DvUtils.getFieldAddress(currAcs.getAddressAsLong(),new String []{"Hjava_lang_Class","obj"},as);
				long fld_classMirror     = DvUtils.getFieldValue(fld_classJavaLang,
						new String []{"Classjava_lang_Class", "shared_class_id"}, as, theDump);
				if (0L == fld_classMirror)   // no shared class id so follow the class's own mirrored data
				{
					long memoryTable         = DvUtils.getFieldValue(fld_classJavaLang,
							new String []{"Classjava_lang_Class", "mirrored_data"},as,theDump);
					long  sharedClassName    = DvUtils.getFieldValue(memoryTable,
							new String []{"Classjava_lang_Class","memory_table"},as,theDump);
					currAcs = as.createAddress(sharedClassName);
				}

				else  // the class data is indexed by the shared class id in the thread's class mirrors
				{
					if (null != aT)
					{
						// get the clThreadLocal data offset
						long threadVectorData  = DvUtils.getFieldValue(
								DvUtils.getFieldAddress(aT.eeAddress().getAddressAsLong(),new String []{"ExecEnv","cl_thread_local"},as),
								new String []{"ClThreadLocalData", "class_mirrors"}, as, theDump);

						long classMirrorIndex=0;    
						if (DvUtils.is64BitSystem(theDump.getArchitecture()))
						{
							// The mirror slot is one pointer per shared class id: id 3 is at
							// class_mirrors + 24 on 64-bit and + 12 on 32-bit.
							classMirrorIndex = threadVectorData+(8L*fld_classMirror);
						}
						else
						{
							classMirrorIndex = threadVectorData+(4L*fld_classMirror);  // offset for the threadVector + the index.
						}

						long classMirror         = DvUtils.getFieldAddress(classMirrorIndex,
								new String []{"Hjava_lang_Class","obj"},as);

						// point to the ACSMirror
						long jlmAddress        = DvUtils.getFieldValue(classMirror,
								new String []{"Classjava_lang_Class", "mirrored_data"},as,theDump);

						long jlmSharedClass    = DvUtils.getFieldValue(jlmAddress,
								new String []{"Classjava_lang_Class","memory_table"},as,theDump);
						currAcs = as.createAddress(jlmSharedClass);
					}
					else
					{
						theOutput.add("thread is null");
						break;
					}
				}
			}catch(DvAddressException e){
				if (debug)
				{
					theOutput.add("DvAddressException in traverseACSHeap");
				}
				break;
			}
		}

		acsH = objectsHere;
	}

	/**
	 * Walks objects in order from startAddress, each size word giving the distance to the next,
	 * and returns the number taken. index is stored with each names entry. heapTraversed serves as
	 * the progress label and also selects alloc-bit checking.
	 */
	private int traverseHeap(long startAddress, long endAddress, long heapBase, String heapTraversed, short index)
	{
		boolean useAllocBits = false;  // if the sub heap has allocbits to use
		int                 objectsHere = 0;
		int lastReport  = 0;
		if (null==theDump)
		{
			theOutput.add("Unable to comply - no dump accessed");
			returnControl();
			return objectsHere;
		}
		theDump.getArchitecture();
		DvAddressSpace as = (DvAddressSpace)DvUtils.getAPT(theDump,"A");

		// both ends must be in the dump and the heap must not be empty
		boolean validAddress = DvUtils.checkAddressInDump(as.createAddress(startAddress), as)
				&& DvUtils.checkAddressInDump(as.createAddress(endAddress), as)
				&& startAddress != endAddress;
		if (validAddress == true)  // we have start and end addresses ok
		{
			// Blast through heap until get to end
			long currentObject  = startAddress;
			long data           = 0;

			// Determine whether to use Allocation Bits or to hope starting at start of Heap Extent does not fall into a TLH.
			if ( ( 0 == heapTraversed.compareToIgnoreCase("MIDDLEWARE") ) ||
					( 0 == heapTraversed.compareToIgnoreCase("TRANSIENT") ) ||
					( 0 == heapTraversed.compareToIgnoreCase("MID") )        ||
					( 0 == heapTraversed.compareToIgnoreCase("TRA") ) )       
			{
				// Only "Mid" and "Tra" (or the long names) match. System heap extents are
				// therefore walked without alloc bits, and every step counts as an object.
				useAllocBits = true;  // so flip the allocBits for found object for and check they are there
			}
			while(currentObject < endAddress){
				// Middleware and transient walks both take offsets from MH_HEAPBASE, so the
				// ALLOCBITS table is indexed from that base.
				long offset           = currentObject - heapBase; // offset from the heap base

				// get the size of the object
				try{
					if(is64bit)
					{
						data = as.readLong(as.createAddress(currentObject));
						data = data & 0x3FFFFFFFFFFFFFF8L;
					}
					else
					{
						data = as.readInt(as.createAddress(currentObject));
						data = data & 0x3FFFFFF8L;
					}
				} catch (DvAddressException e){
					if (debug)
					{
						theOutput.add("DvAddressException in traverseHeap");
					}
					returnControl();
					return objectsHere;
				}

				boolean  addObject=false;  // do we add to the indexes?
				if (true == useAllocBits)  // So we want to use AllocBits
				{
					if (true == checkAllocbit(offset,as))
					{
						addObject = true;
					}
				}
				else  // not use allocBits so just keep on keeping on...
				{
					addObject = true;
				}

				// now if we check the alloc bits if necessary then we can chek the dataStructure of this bad boy
				if (true == addObject)
				{
					// currentObject is the size-word address, the form the names index, hash sets
					// and bitmap all store.
					processFoundObject(currentObject,useAllocBits,index,data);
					objectsHere++;
				}

				// Report on progress so far
				if (objectsHere >= (lastReport + 5000))
				{
					cpr.output("\t" + DvUtils.getTime() + " " + objectsHere + " objects processed...");
					lastReport += 5000;
				}
				// we have finished with this object so blast onto another....
				currentObject = currentObject + data;


			}

			cpr.output(theOutput);
			theOutput.clear();
			cpr.output("\t" + heapTraversed + " traversal finished - " + objectsHere + " objects");
			returnControl();
			return objectsHere;
		}
		else
		{
			theOutput.add("Event traverseHeap min or max value not in dump");
			returnControl();
			return objectsHere;
		}
	}

	/**
	 * Walks both allocation caches of every Java thread in every process. Each cache is recorded
	 * as a Range indexed by the thread's position in its process. rangeArray is replaced only when
	 * at least one cache was found.
	 */
	private void traverseEveryTLH()
	{
		int                      objectsHere         = 0;    

		javaThreadsWithoutTLH       = 0;
		javaThreadsWithTLH          = 0;
		javaThreadsWithoutTHTLH     = 0;
		javaThreadsWithTHTLH        = 0;

		if (theDump == null)
		{
			theOutput.add("Unable to comply as no Dump opened yet\n");
			returnControl();
			return;
		}

		as  = (DvAddressSpace) DvUtils.getAPT(DvConsole.getCurrentDump(),"A");
		theOutput.add("\nTraversing Thread Local Heaps \n");
		cpr.output(theOutput);
		theOutput.clear();
		Vector heapVector = new Vector();
		try
		{
			DvProcess[] pss = as.getProcesses();
			for(int ip=0; ip<pss.length; ip++)
			{
				DvProcess ps = pss[ip];
				DvThread[] ats = ps.getThreads();
				for(int it=0; it < ats.length; it++)
				{
					DvThread aT = ats[it];
					if (aT.isJava())
					{
						objectsHere += traverseOneTLH(aT,it,heapVector);
					}
					else
					{
						if (verboseTLH)
						{
							theOutput.add("        " + aT + " non-Java thread");
						}
					}
				}
			}
		} catch (Exception e){
			theOutput.add("*** Exception received while traversing TLH - " + e.getMessage());
			cpr.output(theOutput);
			theOutput.clear();
			e.printStackTrace();
		}

		int size = heapVector.size();
		if (0!=size)
		{
			rangeArray = new long[size][3];
			for (int i1=0;i1<size;i1++)
			{
				Range currentRange = (Range)heapVector.get(i1);
				rangeArray[i1][0] = currentRange.start;
				rangeArray[i1][1] = currentRange.end;
				rangeArray[i1][2] = currentRange.index;
			}
		}

		// Provide verbose TLH summary reports
		theOutput.add("        " + javaThreadsWithoutTLH + " of " + (javaThreadsWithTLH + javaThreadsWithoutTLH) +
				" java threads did not have TLH cache blocks");
		theOutput.add("        " + javaThreadsWithoutTHTLH + " of " + (javaThreadsWithTHTLH + javaThreadsWithoutTHTLH) +
				" java threads did not have TH-TLH cache blocks");

		// Final report on TLH traversals
		theOutput.add("        TLH finished - " + objectsHere + " objects\n");
		cpr.output(theOutput);
		theOutput.clear();

		threadLocalH = objectsHere;

		return;
	}


	/**
	 * Handles the normal cache (i=0) and then the TH cache (i=1) of one thread. A zero cache_block
	 * counts the thread as having no cache of that kind.
	 */
	private int traverseOneTLH(DvThread  aT , int threadNumber, Vector heapVector)
	{
		int                 objectsHere = 0;
		CTypeObject         ts;                    // Threads structure (execenv)
		CTypeObject         tc;                    // Allocation cache sub structure
		CTypeObject         tCacheBlock;           // execenv.alloc_cache.c.tc.cacheBlock 
		CTypeObject         tCacheSize;            // execenv.alloc_cache.c.tc.cache_size
		CTypeObject         tCacheOrigSize;        // execenv.alloc_cache.c.tc.cache_orig_size
		long                cacheBlock     = 0;
		long                cacheUsed      = 0; 
		long                cacheSize      = 0;


		int                 firstTLH       = 0;    // 0 = TLH;  1 = TH TLH 
		int                 maxTLH         = 1;    // last TLH kind to process

		as        = (DvAddressSpace) DvUtils.getAPT(theDump,"A");

		// make the execenv a CTypeObject 
		ts = new CTypeObject("execenv",aT.eeAddress(),as);
		if (   (null == ts)
				||   (null == as)
				||   (null == aT))
		{
			theOutput.add("        *** Warning: Unable to process TLH for thread - unexpected NULL variable");
			cpr.output(theOutput);
			theOutput.clear();
			return 0;
		}

		// Dont do this for threads with address zero or we might get some bad pointers
		if (aT.eeAddress().getAddressAsLong() == 0L)
		{
			System.out.println("        *** Warning: ee address is ZERO - thread ignored.");
			return 0;
		}

		// Process the normal TLH and then the TH TLH
		for (int i=firstTLH;i<(maxTLH+1);i++)
		{
			String   stringHolder    = "";

			if (i == firstTLH)   // we are doing normal TLH
			{
				tc              = ts.getField("alloc_cache.c.tc");
				stringHolder = "";
			}
			else                // we are after TH_TLH
			{
				tc              = ts.getField("TH_alloc_cache.c.tc");
				stringHolder = "TH-";
			}
			if (null == tc)
			{
				theOutput.add("*** Error: Unable to get tc in DvObjectsCommands.traverseOneTLH()");
				cpr.output(theOutput);
				theOutput.clear();
				continue;
			}

			tCacheBlock     = tc.getField("cache_block");
			tCacheSize      = tc.getField("cache_size");
			tCacheOrigSize  = tc.getField("cache_orig_size");
			if ((tCacheBlock == null) || (tCacheSize == null) || (tCacheOrigSize == null))
			{
				theOutput.add("*** Error: Unexpected NULL variable in DvObjectsCommands.traverseOneTLH()");
				cpr.output(theOutput);
				theOutput.clear();
				continue;
			}

			try
			{
				cacheBlock     = as.readPointer(as.createAddress(tCacheBlock.getAddr())).getAddressAsLong();
				if (cacheBlock == 0L)
				{
					if (i==0)
					{
						javaThreadsWithoutTLH++;
					}
					else
					{
						javaThreadsWithoutTHTLH++;
					}
					continue;
				}
				theOutput.add("        " + stringHolder + "TLH cache block located for thread with execenv=0x" + Long.toHexString(ts.getAddr()));
				if (i == 0)
				{
					javaThreadsWithTLH++;
				}
				else
				{
					javaThreadsWithTHTLH++;
				}
				// Get the size of the free space and now we have all we need we can loop for them
				cacheUsed      = as.readInt(as.createAddress(tCacheSize.getAddr()));
				cacheSize      = as.readInt(as.createAddress(tCacheOrigSize.getAddr()));
				heapVector.add(new Range(cacheBlock,cacheBlock+cacheSize,threadNumber));
			}
			catch (DvAddressException e)
			{
				theOutput.add("*** Unexpected exception while getting cache block for " + stringHolder + "TLH");
				cpr.output(theOutput);
				theOutput.clear();
				e.printStackTrace();
				continue;
			}
			catch (Exception e1)
			{
				theOutput.add("*** Unexpected other exception while getting cache block for " + stringHolder + "TLH");
				theOutput.add("    Exception type = " + e1.getMessage());
				cpr.output(theOutput);
				theOutput.clear();
				e1.printStackTrace();
				continue;
			}

			// Find the nuts and bolts if there is anything inside the TLH
			if (cacheSize == cacheUsed)
			{
				if (verboseTLH)
				{
					theOutput.add("        Nothing in " + stringHolder + "TLH for Thread (" + aT + ")");
				}
			}
			else    // We have something to show so traverse
			{
				if (verboseTLH)
				{
					theOutput.add("        Objects in " + stringHolder + "TLH for Thread (" + aT + ")");
				}
				long cacheStart = cacheBlock + cacheUsed;
				if (verboseTLH)
				{
					theOutput.add("        " + stringHolder + "TLH objects begin at : 0x" + Long.toHexString(cacheStart));
				}
				objectsHere += traverseOneTLHCacheBlock(aT, cacheStart, (cacheBlock + cacheSize), stringHolder);
			}
		}
		return objectsHere;
	}

	/**
	 * Walks the objects in one cache block. Each object is a size word followed by an
	 * Hjava_lang_Object header. Returns the count found.
	 */
	private int traverseOneTLHCacheBlock(DvThread aT,long startOfCacheBlock,long endOfCacheBlock,String instanceType)
	{
		int             objectsHere    = 0;
		String          objClass        = null;
		long            objectLength    = 0;
		long            objPointer      = startOfCacheBlock;
		CTypeObject     obj_addr        = null;


		as             = (DvAddressSpace) DvUtils.getAPT(theDump,"A");

		// get the class size (length) of the object , and its name
		long lengthMask=0;
		if (DvUtils.is64BitSystem(theDump.getArchitecture()))
		{
			lengthMask = 0x3FFFFFFFFFFFFFF8L;  // take size
		}
		else
		{
			lengthMask = 0x3FFFFFF8L;          // take size
		}



		try
		{
			while (objPointer<endOfCacheBlock)
			{
				long lnf         = 0;
				long methodTable = 0;
				long obj         = 0;
				objectLength        = 0;
				try
				{
					// Read the class data
					obj_addr = null;
					long data           = as.readPointer(as.createAddress(objPointer)).getAddressAsLong();
					objectLength        = data & lengthMask;
					// The header begins one pointer after the size word.
					obj_addr            = new CTypeObject("Hjava_lang_Object", as.createAddress(objPointer+ptrLength), as);

					CTypeObject lfNlfgs   = obj_addr.getField("locknflags");
					lnf                   = as.readPointer(as.createAddress(lfNlfgs.getAddr())).getAddressAsLong();
					CTypeObject mthTable  = obj_addr.getField("methods");
					methodTable           = as.readPointer(as.createAddress(mthTable.getAddr())).getAddressAsLong();
					CTypeObject thisObj   = obj_addr.getField("obj");
					obj                   = as.readPointer(as.createAddress(thisObj.getAddr())).getAddressAsLong();

				}//ENDTRY
				catch (DvAddressException e1)
				{
					theOutput.add("*** Unexpected exception processing an object in " + instanceType + "TLH");
					theOutput.add("    objPointer=" + objPointer);
					cpr.output(theOutput);
					theOutput.clear();
					e1.printStackTrace();
				}//ENDCATCH


				// Find the real class data and check to see if it is an array
				boolean isArray   = false;
				// Bit 1 of locknflags is the array flag, matching processTypes.
				if (0 != (lnf & 2))
				{
					isArray   = true;
				}

				// Get the class name
				ObjectDetails details1 = new ObjectDetails();
				details1.methods     = methodTable;
				details1.obj         = obj;
				details1.heapName = instanceType + "TLH:0x" + Long.toHexString(aT.eeAddress().getAddressAsLong());
				details1.length      = objectLength;
				details1.address     = obj_addr.getAddr();
				details1.locknflags  = lnf;
				details1 = processData(details1);

				// Add the dataArrays for each type of object
				if (verboseTLH)
				{
					if (isArray)
					{
						objClass = "Array  @";
						theOutput.add("            " + objClass + " 0x" + Long.toHexString(objPointer+ptrLength) +
								" (length=0x" + Long.toHexString(objectLength) + ") - " + details1.type + "[" + methodTable + "]");
					}
					else
					{
						objClass = "Object @";
						theOutput.add("            " + objClass + " 0x" + Long.toHexString(objPointer+ptrLength) +
								" (length=0x" + Long.toHexString(objectLength) + ") - " + details1.type);
					}
				}

				if (verboseTLH)
				{
					theOutput.add("            *** putting: " + Long.toHexString(objPointer+ptrLength) + ", "
							+ totalObjectCount);
				}
				// Recorded by its size-word address with index 0 and flipped in the extended alloc
				// bits, like middleware objects.
				processFoundObject((objPointer),true,(short)0,objectLength);
				objectsHere++;
				// Point to the next inhabitant
				objPointer = objPointer + objectLength;
			}
		}
		catch (Exception e2)
		{
			theOutput.add("*** Unexpected exception recieved while examining items on " + (instanceType) + "TLH");
			theOutput.add("  Thread=" + aT + ", objectPointer=" + objPointer + ", endOfCacheBlock=" + endOfCacheBlock);
			cpr.output(theOutput);
			theOutput.clear();
			e2.printStackTrace();
		}
		return objectsHere;
	}



	private  ObjectDetails processData(ObjectDetails details)
	{
		details.type          = processTypes(details);
		details.lock          = false;
		// A zero locknflags has no hash, type or lock bits, so every lock field is forced to zero.
		if (0L != details.locknflags)
		{
			details.shapeBit    = processShapeBit(details);
			if(0L==details.shapeBit)
			{
				details.entryCount   = processEntryCount(details);
				details.threadId     = processThreadId(details);
			} else {
				details.monitorIndex = processMonitorIndex(details);
				details.inflMon      = processInflMon(details);
			}

			// All three fields are already computed, so the non-short-circuit ORs are harmless.
			// Each ObjectDetails is created fresh, so for an inflated lock threadId and entryCount
			// stay 0, and only monitorIndex can mark it locked. For a flat lock it is the other
			// way round.
			if(0L!=details.threadId
					|0L!=details.entryCount
					|0L!=details.monitorIndex)
			{
				details.lock          = true;
			}
		}else{
			details.entryCount    = 0L;
			details.threadId      = 0L;
			details.monitorIndex  = 0L;
			details.inflMon       = 0L;
			details.lock          = false;

		}
		// The name is read from the dump again through details.address rather than taken from the
		// locknflags already held.
		details.objectName    = processObjectName(details);
		details.className     = processClassName(details);
		return details;

	}

	private long processShapeBit(ObjectDetails details)
	{
		if(DvUtils.is64BitSystem(theDump.getArchitecture())){
			// On 64-bit the shape flag is bit 63. A signed shift right by 62 moves it to bit 1, so
			// this returns 0 or 2 rather than 0 or 1. Callers only compare the result with zero.
			return ((details.locknflags>>62)&0x0002);
		}else{
			// On 32-bit the shape flag is bit 31, giving 0 for a flat lock and 1 for an inflated
			// one. This relies on getObjectDetails having masked locknflags to an unsigned 32-bit
			// value.
			return ((details.locknflags>>31)&0x00000001);
		}
	}

	private long processEntryCount(ObjectDetails details)
	{
		if(DvUtils.is64BitSystem(theDump.getArchitecture())){
			// 64-bit flat lock: the entry count is in bits 16 to 30.
			return (((details.locknflags>>16)&0x7fff));
		}else{
			// 32-bit flat lock: the entry count is in bits 8 to 15. For locknflags 0x00050300 this
			// gives 3.
			return (((details.locknflags)>>8)&0xff);
		}
	}

	private long processThreadId(ObjectDetails details)
	{
		if(DvUtils.is64BitSystem(theDump.getArchitecture())){
			// 64-bit flat lock: the owning thread identifier is in bits 32 to 62.
			return (((details.locknflags>>32)&0x7fffffff));
		}else{
			// 32-bit flat lock: the thread identifier is in bits 16 to 30. For 0x00050300 this
			// gives 5.
			return (((details.locknflags)>>16)&0x7fff);
		}
	}

	private long processMonitorIndex(ObjectDetails details)
	{
		if(DvUtils.is64BitSystem(theDump.getArchitecture())){
			// 64-bit inflated lock: the monitor index is in bits 16 to 62.
			return (((details.locknflags>>16)&0x7fffffffffffL));
		}else{
			// 32-bit inflated lock: the monitor index is in bits 8 to 30. For 0x80001200 the shape
			// bit is 1 and the index is 0x12.
			return (((details.locknflags>>8)&0x7fffff));
		}
	}

	private long processInflMon(ObjectDetails details)
	{
		as          = (DvAddressSpace) DvUtils.getAPT(theDump,"A");
		long lkTmp=Long.parseLong(DvUtils.getJVMHint(as,"LKGLOBALPTR"),16);
		long dgTmp=Long.parseLong(DvUtils.getJVMHint(as,"DGGLOBALPTR"),16);
		// Returns 0 when the lk data is not in the dump.
		if (lkTmp == dgTmp)  // this routine will crash if lk is not in dump 
		{
			returnControl();
			return 0L;
		}
		long theMonitorMapAddress = 0L;
		long theMonitorMap = 0L;
		long infl_mon = 0L;
		try{
			if(DvUtils.is64BitSystem(theDump.getArchitecture())){
				// One pointer past lk is a structure holding a size word, an index word and the
				// table pointer. The entry is at table + 8 × monitorIndex, so index 0x12 reads
				// table + 0x90.
				theMonitorMapAddress = as.readPointer(as.createAddress(lkTmp+8)).getAddressAsLong();
				long table_size = as.readLong(as.createAddress(theMonitorMapAddress));
				theMonitorMapAddress = theMonitorMapAddress + 8;
				long table_index = as.readLong(as.createAddress(theMonitorMapAddress));
				theMonitorMapAddress = theMonitorMapAddress + 8;
				theMonitorMap = as.readPointer(as.createAddress(theMonitorMapAddress)).getAddressAsLong();
				theMonitorMap = theMonitorMap + (8L*details.monitorIndex);
				infl_mon = as.readPointer(as.createAddress(theMonitorMap)).getAddressAsLong();
			}else {
				theMonitorMapAddress = as.readPointer(as.createAddress(lkTmp+4)).getAddressAsLong();
				int table_size = as.readInt(as.createAddress(theMonitorMapAddress));
				theMonitorMapAddress = theMonitorMapAddress + 4;
				int table_index = as.readInt(as.createAddress(theMonitorMapAddress));
				theMonitorMapAddress = theMonitorMapAddress + 4;
				theMonitorMap = as.readPointer(as.createAddress(theMonitorMapAddress)).getAddressAsLong();
				theMonitorMap = theMonitorMap + (4L*details.monitorIndex);
				infl_mon = as.readPointer(as.createAddress(theMonitorMap)).getAddressAsLong();
			}
		} catch (DvAddressException e){
			theOutput.add("DvAddressException in processInflMon");
			returnControl();
		}   catch (java.lang.NumberFormatException e1){
			theOutput.add("DvNumberFormatException in processInflMon");
			theOutput.add("Possible cause by not having hints setup properly");
			returnControl();
		}

		return infl_mon;
	}

	private boolean processLock(ObjectDetails details)
	{
		if((0!=details.threadId)
				|(0!=details.entryCount)
				|(0!=details.monitorIndex)){
			return true;
		}else{
			return false;
		}
	}

	private String processObjectName(ObjectDetails details)
	{
		return processObjectName(details.address,(DvAddressSpace) DvUtils.getAPT(theDump,"A"));

	}

	private String processObjectName(long theObjectAddress, DvAddressSpace theAs)
	{
		// A normal object (obj_flags in bits 3 to 7 clear and bit 1 clear) is named
		// after its class; anything else is named by its type.
		String objectName = "";
		boolean name_class = true;

		long data               = 0L;

		try{
			if(DvUtils.is64BitSystem(theDump.getArchitecture())){
				// theObjectAddress is the object start, after the size word. The word one pointer
				// further on is locknflags, in the same layout getObjectDetails reads (methods,
				// then locknflags).
				data = as.readLong(as.createAddress(theObjectAddress+8));

			}else{
				data = as.readInt(as.createAddress(theObjectAddress+4));
			}
		} catch (DvAddressException e){
			theOutput.add("DvAddressException in processObjectName ");
			returnControl();
			// If the read fails, the name is the empty string.
			return objectName;
		}   
		// An object is named after its class only when bits 3 to 7 are zero and the array bit (bit
		// 1) is clear. Locknflags 0x52, for example, is named "array int".
		if((((data>>3)&0x0000001f)==0L) && (((data>>1)&0x00000001)==0L)){
			try{
				long methodTable = DvUtils.getFieldValue(theObjectAddress, new String []{"Hjava_lang_Object","methods"}, theAs, theDump);
				long classDescriptor = DvUtils.getFieldValue(methodTable, new String []{"methodtable","classdescriptor"}, theAs, theDump);
				long sName = DvUtils.getFieldValue(DvUtils.getFieldAddress(classDescriptor, new String []{"Hjava_lang_Class","obj"}, theAs),
						new String []{"Classjava_lang_Class","name"}, theAs, theDump);
				byte [] bytes = theAs.readBytes(theAs.createAddress(sName), 256L);
				objectName = DvUtils.getStringFromBytes(bytes);
			} catch (DvAddressException e){
				if (debug)
				{
					theOutput.add("DvAddressException in processObjectName(long theObjAddress,DvAddressSpace theAs)");
				}
				if (debug)
				{
					theOutput.add("Possible cause by address not being in dump");
				}
				name_class=false;
			}
		}
		else{
			name_class=false;
		}
		if (!name_class){
			// Otherwise the name falls back to the type text. processFoundObject writes this same
			// text to the names index as the class name for such objects.
			objectName = processTypes(data);
		}
		return objectName;
	}
	private String processClassName(ObjectDetails details)
	{
		// Only java/lang/Class instances get a className: the name of the class they describe. All
		// other objects return null, which toString and showLocks print as nothing.
		if(0!=details.objectName.compareToIgnoreCase("java/lang/Class"))
		{
			return null;
		}
		long addressOfClass=details.address;
		String cName=null;
		DvAddressSpace theAs = (DvAddressSpace)DvUtils.getAPT(theDump,"A");
		try{
			long sName=DvUtils.getFieldValue(DvUtils.getFieldAddress(addressOfClass,new String []{"Hjava_lang_Class","obj"},theAs),new String []{"Classjava_lang_Class", "name"}, theAs, theDump);
			byte [] bytes = theAs.readBytes(theAs.createAddress(sName), 256L);
			cName  = DvUtils.getStringFromBytes(bytes);
		} catch (DvAddressException e){
			if (debug)
			{
				theOutput.add("DvAddressException in processClassName");
			}
		}
		return cName;
	}



	private String processTypes(ObjectDetails details)
	{
                long lnf = details.locknflags;
		return processTypes(lnf);
	}

	private String processTypes(long lnf)
	{
		int       type    = 0;
		String    typeName ="";

		// The low three bits are flag values: 1 is hashed, 2 is array, 4 is hashedAndMoved. Any
		// other combination adds no prefix.
		type=(int)(lnf&0x0007);
		switch(type)
		{
			case 1: 
				typeName+="hashed ";
				break;
			case 2: 
				typeName+="array ";
				break; 
			case 4: 
				typeName+="hashedAndMoved "; 
				break;
			default:
		}
		// Bits 3 to 7 hold the object or element kind. Unlisted values add nothing, so the result
		// can be just a prefix or an empty string. For 0x52 the low bits give "array " and
		// (0x52>>3)&0x1f = 10 gives "int".
		type=(int)((lnf>>3)&0x0001f);
		switch(type)
		{
			case 0: 
				typeName+="normal_object";
				break;
			case 2: 
				typeName+="class"; 
				break;
			case 4: 
				typeName+="boolean"; 
				break;
			case 5: 
				typeName+="char"; 
				break;
			case 6: 
				typeName+="float"; 
				break;
			case 7: 
				typeName+="double"; 
				break;
			case 8: 
				typeName+="byte"; 
				break;
			case 9: 
				typeName+="short"; 
				break;
			case 10: 
				typeName+="int"; 
				break;
			case 11: 
				typeName+="long"; 
				break;
			case 12: 
				typeName+="uintpointer"; 
				break;
			default:
		}
		return typeName;
	}



	private boolean checkAllocbit(long offset, DvAddressSpace space)
	{
		DvUtils.trace("Entry:checkAllocbit  (0x" + Long.toHexString(offset) + ")",0,false);

		boolean allocBitSet         = false;
		long offsetByByte      = 0;
		byte  anAllocByte  = 0;

		// Now determine which byte and bit to deal with (as 1 byte represents 64bits)
		offsetByByte    = offset / 64L;
		if (0 == allocBitsAddress)     // we have not got the hint yet
		{
			// A non-zero value is kept in the static field for every later call. reset() leaves it
			// as it is.
			allocBitsAddress = DvUtils.hexToLong(DvUtils.getJVMHint(as,"ALLOCBITS"));
		}
		if (0 != allocBitsAddress)
		{
			try
			{
				// If the read fails, anAllocByte stays 0, so the slot counts as unallocated and
				// traverseHeap skips it.
				anAllocByte = as.readByte(space.createAddress(allocBitsAddress+ offsetByByte));
			}
			catch (DvAddressException e)
			{
				DvUtils.trace("\n !!!!!!!!!!!!!!!!!!!!!!\n DvAddressException trying to read AllocBits" +
						"\n Address = 0x" +    Long.toHexString(allocBitsAddress+ offsetByByte) + 
						"\n Address: " + "\n !!!!!!!!!!!!!!!!!!!!!!",0,true);   
			}
		}
		else
		{
			// With no hint, every slot in the alloc-bits heaps is treated as unallocated.
			DvUtils.trace("\n !!!!!!!!!!!!!!!!!!!!!!\n ALLOCBITS hint was 0 - suggests an error in control"
					+ "\n block structure or wrong types file information\n !!!!!!!!!!!!!!!!!!!!!!",0,true);
		}

		// Now determine which bit in the offsetByByte byte to Examine
		int bit = (int)(offset % 64L);
		int bytePosition = bit/8;

		// Check if on big endian system
		if (false == DvUtils.isBigEndian(theDump.getArchitecture()))
		{
			// Little-endian dumps number the positions the other way round. For offset 0x148,
			// position 1 becomes 6, so mask 2 is tested instead of 64.
			bytePosition = 7 - bytePosition;
		}

		if ( (  (anAllocByte) & allocBitsTestBytes[bytePosition]) != 0)
		{
			allocBitSet = true;
		}
		else
		{
			allocBitSet = false;
		}
		DvUtils.trace("Exit:checkAllocbit (" + 
				(allocBitSet ? "true)" : "false)" ),0,false);

		return allocBitSet;
	}



	/**
	 * Flushes pending output and sets forcedEnd. Commands call it on every exit path.
	 */
	private void returnControl(){
		cpr.output(theOutput);
		theOutput.clear();
		forcedEnd=true;
	}

	/**
	 * start and end are addresses; index has the same meaning as in rangeArray.
	 */
	private static class Range{
		protected long start;
		protected long end;
		protected long index;

		protected Range(long Start,long End, long Index){
			start=Start;
			end=End;
			index=Index;
		}
	}

	/**
	 * address is the object start after the size word, and length is the masked size. The
	 * flat-lock fields are meaningful only when shapeBit is 0, and monitorIndex and inflMon only
	 * when it is not.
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
		protected long monitorIndex;
		protected long inflMon;
		protected long length;

		public String toString(){
			if (null==className)
			{
				return "\n"+" @ 0x"+Long.toHexString(address)+" ("+objectName+") "+""+"  (heap: "+heapName+")";
			}
			return "\n"+" @ 0x"+Long.toHexString(address)+" ("+objectName+") "+className+"  (heap: "+heapName+")";
		}
	}

	public String[] guiPopupSyntax()
	{
		return null;
	}

	/**
	 * Returns the general help for these commands.
	 */
	public static Object getGenericHelp()
	{
		Object theReturn = null;
		theReturn = DvUtils.getMultiplePropertyValues("GeneralHelp", "DvObjectsCommands.properties");

		return theReturn;
	}

	/**
	 * This method returns the details for a given address. The address provided MUST NOT be
	 * the actual address of the object as this routine will strip off the first word of the memory.
	 */
	private ObjectDetails getObjectDetails(long objectAddress)
	{
		long data      = 0L;
		long methods   = 0L;
		long lnf       = 0L;
		long obj       = 0L;
		// objectStart is the address users see and what details.address holds. The argument points
		// one pointer earlier, at the size word.
		long objectStart = 0L;  // the object itself, after the size word

		ObjectDetails details = new ObjectDetails();

		try{
			if(is64bit)
			{
				data = as.readLong(as.createAddress(objectAddress));
				// The top two bits and the low three bits are flags, so every size is a multiple
				// of 8.
				data = data & 0x3FFFFFFFFFFFFFF8L;
				objectAddress += 8;
				objectStart = objectAddress;
				methods = as.readLong(as.createAddress(objectAddress));
				objectAddress += 8;
				lnf = as.readLong(as.createAddress(objectAddress));
				objectAddress += 8;
				obj  = as.readLong(as.createAddress(objectAddress));

			}
			else // processing a 32bit dump
			{
				data = as.readInt(as.createAddress(objectAddress));
				// A 32-bit size word of 0x80000048 gives 0x48, i.e. 72 bytes.
				data = data & 0x3FFFFFF8L;
				objectAddress += 4;
				objectStart = objectAddress;
				methods = as.readInt(as.createAddress(objectAddress));
				objectAddress += 4;
				// The mask keeps locknflags as an unsigned 32-bit value. 0x80001200 stays
				// positive, and shifting it right by 31 gives 1.
				lnf = (as.readInt(as.createAddress(objectAddress)))&0x00000000ffffffffL;
				objectAddress += 4;
				obj = as.readInt(as.createAddress(objectAddress));
			}
			details.methods         = methods;
			details.obj             = obj;
			details.heapName = establishHeapName(objectStart);
			if (null == details.heapName)
			{
				details.heapName = "??????";
			}
			details.length = data;
			details.address = objectStart;
			details.locknflags = lnf;
			details = processData(details);

		}//ENDTRY
		catch (DvAddressException e1)
		{
			if (debug)
			{
				// On a failed read the partly filled details are still returned, with objectName
				// and type unset.
				theOutput.add("DvAddressException in getObjectDetails");
			}
		}//ENDCATCH

		return details;
	}

	private void openNamesIndexFile()
	{
		// WorkDir is concatenated directly, so it must end with a path separator. The dump's own
		// directory is dropped.
		String fileStr = DvUtils.getValue("Dump") + ".nidx";  // append extension
                String workDir = DvUtils.getValue("WorkDir");
                if (null != workDir)
                {
                        fileStr = DvUtils.stripToFileName(fileStr);
                        fileStr = workDir+fileStr;
                }
		try
		{
			System.out.println(" Looking for existing Index file "+fileStr);
			// An existing file is opened read-only and counted as built, so traversal then only
			// fills the counts, bitmaps and lock list.
			namesIndexFile = new DvNamesIndexFile(fileStr,"r",0,0,0,123456);
			names_index_built=true;
		}
		catch (IOException ex1)
		{       
			theOutput.add("Invalid or non-existant class names index file\nDump will be scanned and index created");
			cpr.output(theOutput);
			theOutput.clear();

			// create the temporary index and warn the user.
			try
			{
				// If creation also fails, namesIndexFile stays null.
				namesIndexFile = new DvNamesIndexFile(fileStr,"rw",1024,100,100,123456);
				System.out.println(" Created a nameIndex file");
			}
			catch (IOException ex2)
			{
				System.out.println(" Couldn't create a nameIndex file '"+fileStr+"'");
			}

		}//endcatch
	}

	private void openAddrIndexFile()
	{
		String fileStr = DvUtils.getValue("Dump") + ".aidx";  // append extension
                String workDir = DvUtils.getValue("WorkDir");
                if (null != workDir)
                {
                        fileStr = DvUtils.stripToFileName(fileStr);
                        fileStr = workDir+fileStr;
                }
		try
		{
			System.out.println(" Looking for existing addressIndex file");
			addressIndexFile = new DvAddressIndexFile(fileStr,"r",0,0,0,123456);
			address_index_built=true;
		}
		catch (IOException ex1)
		{
			theOutput.add("Invalid or non-existant addressindex file\nDump will be scanned and index created");
			cpr.output(theOutput);
			theOutput.clear();

			// create the temporary index and warn the user.
			try
			{
				addressIndexFile = new DvAddressIndexFile(fileStr,"rw",32768,100,100,123456);
				System.out.println(" Created an addressIndex file");
			}

			catch (IOException ex2)
			{
				System.out.println(" Couldn't create a addressIndex file '"+fileStr+"'");
			}

		}//endcatch
	}

	/**
	 * ptrLength is 8 or 4. It is 0 until this runs, and again after reset.
	 */
	private void initPtrLength()
	{
		if (DvUtils.is64BitSystem(theDump.getArchitecture()))
		{
			ptrLength   = 8;
		}
		else
		{
			ptrLength = 4;
		}
	}
	public void objectAnalyze()
	{
		return;
	}
	public void createEAB(DvAddressSpace as)
	{
		String jvmHint       = DvUtils.getJVMHint(as,"MH_HEAPBASE");
		String jvmHint1      = DvUtils.getJVMHint(as,"MH_HEAPLIMIT");
		// Later bit offsets and the range test in checkForKnownObject use MH_HEAPBASE and
		// MH_HEAPLIMIT.
		startOfMHeap = Long.parseLong(jvmHint,16);
		endOfMHeap = Long.parseLong(jvmHint1,16);
		// One byte per 64 heap bytes, so a 64 MiB middleware heap needs a 1 MiB array. Spans
		// beyond 128 GiB overflow the int cast.
		int allocBitsBytes = (int) ((endOfMHeap-startOfMHeap)/64L);

		DvUtils.trace("Allocating "+allocBitsBytes+" bytes for extendedAllocBits",0,false);
		extendedAllocBits = new byte[allocBitsBytes];
	}

	// bit wise cmd
	public void flipEAB(long allocAddress)
	{
		// The array is created on the first flip, sized from the hints at that moment, and never
		// resized.
		if(extendedAllocBits==null)
		{
			createEAB(as);
		}
		// This uses the same byte and bit mapping as checkAllocbit but without the endian swap.
		// checkForKnownObject reads with the same unswapped mapping, so the two agree.
		long offset = allocAddress - startOfMHeap;   // offset from startOfHeap (byte alignment)
		// Now determine which byte and bit to deal with (as 1 byte represents 64bits)
		long offsetByByte    = (offset / 64L);

		// Now determine which bit in the offsetByByte byte to Examine
		int bit = (int)(offset % 64L);
		int bytePosition = bit/8;

		try
		{

			// flip the bit
			if (0==(extendedAllocBits[(int)offsetByByte]&allocBitsTestBytes[bytePosition]))
			{
				extendedAllocBits[(int)offsetByByte] = (byte)(extendedAllocBits[(int)offsetByByte]
				                                                                | allocBitsTestBytes[bytePosition]);
				// We cant assign a negative value to a byte. ie. -128 == 128 but cant assign 128 to byte
				byte temp = extendedAllocBits[(int)offsetByByte];
				if (temp < 0)
					temp += 256;
			}
			else
			{
				// a flip of the coordinates of the bit twice will occur where stuff
				// is duff in the heap so handle gracefully
				DvUtils.trace(" !!! Found extendedAllocBits inconsistency \n !!! for: 0x"
						+ Long.toHexString(allocAddress)+" bit already on !",0,true);
			}
		} 
		catch (ArrayIndexOutOfBoundsException e)
		{ 
			// Addresses below startOfMHeap or past the array land here and are only traced. This
			// includes TLH objects outside the middleware range.
			DvUtils.trace(" !!! Trying to flip bit outside of array for 0x" +
					Long.toHexString(allocAddress),0,true);
		}
	}

	public boolean checkForKnownObject(long addressToCheck)
	{
		boolean allocBitSet         = false;
		// Check to see if the address is on boundary
		if ( 0L == ((addressToCheck+ptrLength)%8L))
		{
			// Check whether or not in Heap range or system
			if ( (addressToCheck >= startOfMHeap) && (addressToCheck <= endOfMHeap) )
			{
				long offset = addressToCheck - startOfMHeap; // offset from startOfHeap (byte alignment)
				// Now determine which byte and bit to deal with (as 1 byte represents 64bits)
				long offsetByByte    = (offset / 64L);
				// Now determine which bit in the offsetByByte byte to Examine
				int bit = (int)(offset % 64L);
				int bytePosition = bit/8;

				// Only objects flipped through flipEAB are recognized here. Objects from the
				// system and ACS walks are found through the hash sets instead.
				if ( ((extendedAllocBits[(int)offsetByByte]) & (allocBitsTestBytes[bytePosition])) != 0)
					allocBitSet = true;
			}
			else // not in Heap Range or is system
			{
				Long theLong = new Long(addressToCheck);
				// Both sets are checked, so which set holds an address does not change the answer.
				if (systemHeapHashByAddr.contains(theLong) || acsHeapHashByAddr.contains(theLong))
					allocBitSet = true;
			}
		}
		// else it is midway through object
		return allocBitSet;
	}

	private void processFoundObject(long currentObject, boolean flipBit,
			short index, long data)
	{
		// Object found add to the names index if it has not
		// yet been built
		if (false == names_index_built)
		{
			// currentObject is the size-word address. The name lookup needs the object start, one
			// pointer further on.
			String foundClassName = processObjectName((currentObject+ptrLength),as);
			namesIndexFile.write(foundClassName, currentObject, index, data);     // write the found object to index file
		}
		// Flip the appropriate bit so we know the object exists
		if (true == flipBit)
		{
			flipEAB(currentObject);
		}
		else
		{
			// Only index -4, the first system heap extent, goes into the system set. Every other
			// unflipped object goes into the ACS set, including later extents (-5, -6, ...) and
			// ACS classes (-2).
			if (index == (-4))   // from system heap so 
			{                    // add data to lists
				Long theLong = new Long(currentObject);
				systemHeapHashByAddr.add(theLong);
			}
			else
			{
				Long theLong = new Long(currentObject);
				acsHeapHashByAddr.add(theLong);
			}
		}
		// See if object is locked and hash its location
		long  lnf=0L;
		try {
			if (is64bit)
			{
				// locknflags sits two words past the size word (size, methods, locknflags): +16 on
				// 64-bit, +8 on 32-bit.
				lnf = as.readLong(as.createAddress(currentObject+16));
			}
			else
			{
				lnf = as.readInt(as.createAddress(currentObject+8));
			}
		} catch (DvAddressException e){
			System.err.println("DvAddressException in processFoundObject");
		}

		// An object counts as locked when any bit above the low 11 is set: 0x7ff alone is flags
		// only, while 0x800 counts. If the read fails, lnf stays 0 and the object is not counted.
		if((lnf !=0L) &&((lnf & ~0x7ff)!=0L)){
			// The size-word address is stored because that is the form getObjectDetails expects.
			lockedObjects.add(new Long(currentObject));
			totalLockedObjectCount++;
		}
		totalObjectCount++;
	}

	/**
	 * Returns the indices of the ranges in the given vector, ordered by
	 * ascending start address, or null if the vector is empty.
	 *
	 * For instance, given ranges starting at 200, 50 and 100
	 * this method returns the indices 1, 2 and 0.
	 */
	private int[] sortRanges(Vector heapData)
	{
		int[] rc = null;
		if (0 != heapData.size())
		{
			rc = new int[heapData.size()];
			long[] tmpLong = new long[heapData.size()];
			for (int k=0;k<rc.length;k++)
			{
				Range obj = (Range)(heapData.get(k));  // the object to test

				// Insertion sort keyed on start. Because of <=, a range with an equal start is
				// placed before the earlier one.
				if ( 0 != k)  // First object so just put it at top
				{
					for (int j=(k-1);j>(-1);j--)
					{
						if(obj.start<=tmpLong[j])   // need to update array
						{
							rc[j+1]   = rc[j];
							tmpLong[j+1] = tmpLong[j];
							// record new obj
							rc[j]        = k;
							tmpLong[j]  = obj.start;
						}
						else    // current insert is greater than obj
						{
							rc[j+1]      = k;
							tmpLong[j+1] = obj.start;
							j            = (-1);  // get out of sort loop
						}
					}   // for number of elements

				}    // we have at least one elem to compare
				else
				{
					rc[0]      = 0;
					tmpLong[0] = obj.start;  // new lowest content 
				}
			}   //for rc

		}

		return rc;

	}       // sortRanges

	/**
	 * establishHeapName will determine the heap name from the address provided
	 * 
	 */
	private String establishHeapName(long currentObject)
	{                    
		// Check to see if it is a TLH or system
		for (int i=0;i<rangeArray.length;i++)    
		{   
			// Both ends are inclusive here. The early exit below depends on rangeArray being
			// sorted by start, which traverseSystemHeaps provides. If that step fails, rangeArray
			// holds the TLH ranges in thread order.
			if ((currentObject >= rangeArray[i][0]) && (currentObject <= rangeArray[i][1]) )
			{
				if ( rangeArray[i][2] == -1 )   // for system heap
				{
					return "System";
				}
				else    // is a TLH so get the thread id from the process 
				{
					DvProcess process = (DvProcess)DvUtils.getAPT(theDump,"P");
					DvThread[] threads = process.getThreads();
					// The stored index is the thread's position within the process that was
					// walked. It is resolved here against the thread array of the "P" process.
					return "TLH for thread "+threads[(int)rangeArray[i][2]].id();
				}
			}
			else if (currentObject < rangeArray[i][0])
			{
				// Moving i past the end stops the loop, since no later range starts lower.
				i = rangeArray.length;  // Didnt find it and passed its range
			}
		}
		if ((currentObject >= startOfTransHeap) && (currentObject < endOfTransHeap))
		{
			return "Transient";
		}
		if ((currentObject >= startOfMHeap ) && (currentObject < endOfMHeap))
		{
			return "MiddleWare";

		}
		// Returned for addresses outside every known range.
		return "TBD"; 
	}
}
