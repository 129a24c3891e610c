/*
 * Builds lock and monitor reports from a JVM dump, either as javacore sections (a tag line before
 * each text line) or as "dis ls" / "dis lo" display lines, chosen by the whoIsCalling string.
 * processMonitors runs the analysis once, guarded by the static monitorsProcessed flag. It
 * collects inflated monitors from the monitor index table and registered monitors from the reg_mon
 * chain into DvMonitorsRepository, links each blocked thread to the thread blocking it, and walks
 * those links to record deadlock cycles. The display methods run that analysis first if needed,
 * then walk the repository lists by index until a lookup returns null.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvMonitor;
import com.ibm.jvm.dump.format.DvMonitorsRepository;
import com.ibm.jvm.dump.format.DvObject;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvThreadDetails;
import com.ibm.jvm.dump.format.DvUtils;

import java.util.Hashtable;
import java.util.Vector;

public class DvMonitorsSov extends CommandPlugin
{
	/**
	 * Set to true only at the end of processMonitors and never cleared here, so the monitor
	 * analysis and the repository lists it fills are built once and reused by every later display
	 * call.
	 */
	private static boolean monitorsProcessed = false;
	/**
	 * Pointer size from DvUtils.pointerLength, set by the constructor. A monitor's object address
	 * minus this value gives the object address used for lookups; for example 0x1008 with 4-byte
	 * pointers becomes 0x1004.
	 */
	private static long ptrLength = 4;
	private static DvThreadDetails dvThreadDetails = null;
	/**
	 * Address space assigned by processInflatedMonitors and processRegisteredMonitors; the
	 * instance display methods declare a local of the same name instead.
	 */
	private static DvAddressSpace as = null;
	private static boolean unknownSystem = false;

	/**
	 * Dump suffix list returned by getSuffixes.
	 */
	private static String[] mySuffixes =
	{
		"sov"
	};

	/**
	 * Empty, so getSyntax reports no command syntax for this plugin.
	 */
	private static String[] commandsSupported =
	{
	};

	private static DvMonitorsSov selfRef = null;

	/**
	 * Each construction records the newest instance in selfRef and refreshes the shared pointer
	 * length used by all the static analysis methods.
	 */
	public DvMonitorsSov()
	{
		selfRef = this;
		ptrLength = DvUtils.pointerLength();
	}

	@Override
	public String pluginName()
	{
		return "com.ibm.jvm.dump.plugins.DvMonitorsSov";
	}

	@Override
	public String[] getSuffixes()
	{
		return mySuffixes;
	}

	@Override
	public String[] getSyntax()
	{
		return commandsSupported;
	}

	/**
	 * Returns null when the locking data looks usable, or an error message when the LKGLOBALPTR
	 * and DGGLOBALPTR hints hold the same address. Both hints are parsed as hexadecimal, so a hint
	 * that is not hex text makes Long.parseLong throw.
	 */
	public static String checkLockingData()
	{
		String retString = null;

		// If LKGLOBALPTR and DGGLOBALPTR are identical the locking data is missing
		DvAddressSpace as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");
		long lkGlPtrAddr = Long.parseLong(DvUtils.getJVMHint(as, "LKGLOBALPTR"), 16);
		long dgGlPtrAddr = Long.parseLong(DvUtils.getJVMHint(as, "DGGLOBALPTR"), 16);

		if (lkGlPtrAddr == dgGlPtrAddr)
		{
			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.checkLKGLOBALPTR");

			retString = "Sov Monitor data unavailable - LKGLOBALPTR (hint) error";
		}

		return retString;
	}

/**
displayMonitorPoolInfo

  Returns the monitor pool summary, with javacore tags when called for a
  javacore and as plain lines otherwise. Only the initial monitor count and
  the expansion threshold are known; the other counts are shown as <unknown>.
**/

	public Vector displayMonitorPoolInfo(String whoIsCalling)
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayMonitorPoolInfo");
		Vector retInfo = new Vector();

		// In the javacore form each tag string is added just before the text line it labels, so
		// the two must stay paired and in order.
		if (whoIsCalling.equals(new String("javacore")))
		{
			retInfo.add("1LKPOOLINFO");
			retInfo.add("Monitor pool info:");
			retInfo.add("2LKPOOLINIT");
			retInfo.add("  Initial monitor count: 32");
			retInfo.add("2LKPOOLEXPNUM");
			retInfo.add("  Minumum number of free moniors before expansion: 5");
			retInfo.add("2LKPOOLEXPBY");
			retInfo.add("  Pool will next be expanded by: <unknown>");
			retInfo.add("2LKPOOLTOTAL");
			retInfo.add("  Current total number of free monitors: <unknown>");
			retInfo.add("2LKPOOLFREE");
			retInfo.add("  Current number of free monitors: <unknown>");

			// A "NULL" line followed by an empty line closes the javacore section.
			retInfo.add("NULL");
			retInfo.add("");
		}
		else
		{
			retInfo.add("");
			retInfo.add("Monitor pool info:");
			retInfo.add("  Initial monitor count: 32");
			retInfo.add("  Minumum number of free moniors before expansion: 5");
			retInfo.add("  Pool will next be expanded by: <unknown>");
			retInfo.add("  Current total number of free monitors: <unknown>");
			retInfo.add("  Current number of free monitors: <unknown>");
			retInfo.add("");
		}

		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.displayMonitorPoolInfo");
		return retInfo;
	}

/**
displayMonitorPoolDump

  Lists the inflated monitors of the monitor index table together with the
  object each one belongs to, its owner (inflated or flat lock) and the
  threads waiting to enter it or to be notified. "dis lo" restricts the
  detailed lines to the given object.
**/

	public Vector displayMonitorPoolDump(String whoIsCalling, DvObject theObj)
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayMonitorPoolDump(String, ObjectDetails)");
		Vector retInfo = new Vector();
		// The analysis writes its start and end messages into retInfo, so on the first call they
		// come before this section's heading.
		if ( !monitorsProcessed )
		{
			processMonitors(retInfo);
		}

		if (whoIsCalling.equals(new String("javacore")))
		{
			retInfo.addElement("1LKMONPOOLDUMP");
			retInfo.addElement("Monitor Pool Dump (flat & inflated object-monitors):");
		}

		if (whoIsCalling.equals(new String("dis ls")))
		{
			retInfo.add("");
			retInfo.add("Inflated Object-Monitors:");
		}

		DvAddressSpace as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");

		if (whoIsCalling.equals(new String("dis ls")))
		{
			// Follows the LKGLOBALPTR hint to the _lkgldata block and reads its micb field, the
			// same table that processInflatedMonitors scanned.
			long lkGlPtr = Long.parseLong(DvUtils.getJVMHint(as, "LKGLOBALPTR"), 16);
			long micb = DvUtils.getControlBlockField("_lkgldata", "micb", lkGlPtr, as);
			retInfo.add("     Information is from a table of inflated monitors:");
			retInfo.add("         monitor_index_cb_t 0x" + Long.toHexString(micb));
			retInfo.add("");
		}

		boolean bStoreODs = false;
		Hashtable lockedObjectsByAddr = DvMonitorsRepository.getLockedObjectsByAddrHashtable();

		if (lockedObjectsByAddr.size() == 0)
		{
			bStoreODs = true;
		}


		int inflMonNo = 0;
		// Inflated monitors are held in a list indexed from 0; getInflMon returning null ends the
		// loop.
		DvMonitor theInflMon = DvMonitorsRepository.getInflMon(inflMonNo);

		while (theInflMon != null)
		{
			if (whoIsCalling.equals(new String("javacore")))
			{
				retInfo.add("2LKMONINUSE");
				retInfo.add("  sys_mon_t:0x" + Long.toHexString(theInflMon.getSysMon()) + " infl_mon_t: 0x" + Long.toHexString(theInflMon.getAddress()));
			}

			if (whoIsCalling.equals(new String("dis ls")))
			{
				retInfo.add("(0x" + Long.toHexString(theInflMon.getAddress()) + ")");
			}

			long obj = theInflMon.getObjectAddress();

			// Only monitors whose object address resolves to a known object get owner lines; the
			// others fall through to the "unknown object" lines below.
			if (DvObjectsCommands.checkForKnownObject(obj - ptrLength))
			{
				DvObject o = null;

				if (!bStoreODs)
				{
					o = (DvObject)lockedObjectsByAddr.get(new Long(obj - ptrLength));
				}
				else
				{
					Long objAddressL = new Long(obj - ptrLength);
					o = DvObjectsCommands.scanner.getObjectDetails(obj - ptrLength);
					lockedObjectsByAddr.put(objAddressL, o);
				}

				if (o == null)
				{
					o = DvObjectsCommands.scanner.getObjectDetails(obj - ptrLength);
					lockedObjectsByAddr.put(new Long(obj - ptrLength), o);
				}

				String outputThis = "";

				if (whoIsCalling.equals(new String("javacore")))
				{
					// Gives the object name, its address and its address plus 8, and ends with a
					// colon so the owner text appended below completes the line.
					outputThis = "    " + theInflMon.getObjectName() + "@" + Long.toHexString(theInflMon.getObjectAddress()) + "/" + Long.toHexString(theInflMon.getObjectAddress() + 8) + ":";
				}

				// For "dis lo" only the monitor of the requested object prints detail lines, so
				// theObj must be non-null in that mode.
				if ( whoIsCalling.equals(new String("dis ls")) ||
					(whoIsCalling.equals(new String("dis lo")) && theObj.address == o.address) )
				{
//-----------------------------------------------------------------
// Print the object-monitor line
//-----------------------------------------------------------------
					outputThis = "    (0x" + Long.toHexString(theInflMon.getObjectAddress()) + ") " + theInflMon.getObjectName();
					retInfo.add(outputThis);
					outputThis = "";
				}

				// An owner address that is non-zero and inside the dump means the inflated lock is
				// owned. The entry count is then read from the sys_mon block.
				if ( DvUtils.checkAddressInDump(as.createAddress(theInflMon.getOwnerAddress()),as) && (0 != theInflMon.getOwnerAddress()) )
				{
					long entry_count;

					// The sys_mon field holding the count depends on the system type:
					// monitor_usecount for type 4, entry_count for all others.
					if (4 == DvConsole.theDump.getSystemType())
					{
						entry_count = DvUtils.getControlBlockFieldInt("sys_mon", "monitor_usecount", theInflMon.getSysMon(), as);
					}
					else
					{
						entry_count = DvUtils.getControlBlockFieldInt("sys_mon", "entry_count", theInflMon.getSysMon(), as);
					}

					if (whoIsCalling.equals(new String("javacore")))
					{
						outputThis = outputThis + " owner \"" + theInflMon.getOwnerName() +
												  "\" (0x" + Long.toHexString(theInflMon.getOwnerAddress()) + ") " +
												  "entry count " + entry_count;
					}

					if ( whoIsCalling.equals(new String("dis ls")) ||
						(whoIsCalling.equals(new String("dis lo")) && theObj.address == o.address) )
					{
						outputThis = outputThis + "        inflated lock owned by " + DvUtils.rJustify("0x" + theInflMon.getOwnerThreadID(), 10) + " \"" + theInflMon.getOwnerName() + "\", entry count " + entry_count;
					}
				}
				else
				{
						// With no readable inflated owner, a set lock bit and a shapeBit of 0 mean
						// a flat lock, whose owner is the thread id and entry count stored in the
						// object.
						if (o.lock && 0 == o.shapeBit)
						{
							if (whoIsCalling.equals(new String("javacore")))
							{
								outputThis = outputThis + " flat locked by thread ident " + DvUtils.rJustify(Long.toString(o.threadId), 8) + " " + DvUtils.rJustify("(0x" + Long.toHexString(o.threadId) + ")", 12) + ", entry count " + o.entryCount + " ";
							}

							if ( whoIsCalling.equals(new String("dis ls")) ||
								(whoIsCalling.equals(new String("dis lo")) && theObj.address == o.address) )
							{
								// Thread details are built before the lookup by thread id; if no
								// thread matches, no owner text is added.
								DvThreadDetails.processThreads();

								Object refThread = DvThreadDetails.getThreadDetailsById(Long.toHexString(o.threadId));

								if (refThread != null)
								{
									outputThis = outputThis + "        flat locked by " + DvThreadDetails.getThreadID(refThread) + " \"" + DvThreadDetails.getThreadName(refThread) + "\", entry count " + o.entryCount + " ";
								}
							}
						}
						else
						{
							boolean bDone = false;

	// Otherwise the object's init_thread is compared with the execution-environment address of
	// each process thread. The first match supplies the owner id, and "<unowned>" is printed only
	// when nothing matches.
	if (0 != o.init_thread)
	{
		DvDump dump = DvConsole.theDump;
		DvProcess proc = (DvProcess) DvUtils.getAPT(dump, "P");
		DvThread[] threads = proc.getThreads();

		for (int i = 0; i < threads.length && !bDone; i++)
		{
			if (o.init_thread == threads[i].eeAddress().getAddressAsLong())
			{
				outputThis = outputThis + "        locked by 0x" + threads[i].id();
				bDone = true;
			}
		}

				}

							if (!bDone && whoIsCalling.equals(new String("javacore")))
							{
								outputThis = outputThis + "<unowned>";
							}

							if ( !bDone && (whoIsCalling.equals(new String("dis ls")) ||
								(whoIsCalling.equals(new String("dis lo")) && theObj.address == o.address)) )
							{
								outputThis = outputThis + "        <unowned>";
							}
						}
				}

					if (whoIsCalling.equals(new String("javacore")))
					{
						retInfo.addElement("3LKMONOBJECT");
						retInfo.addElement(outputThis);
					}

					if ( whoIsCalling.equals(new String("dis ls")) ||
						(whoIsCalling.equals(new String("dis lo")) && theObj.address == o.address) )
					{
						retInfo.add(outputThis);
						// For "dis ls" and the matching "dis lo" object, the enter and notify
						// queues follow the owner line.
						waitAndEnterQ(whoIsCalling, theInflMon, retInfo);
					}

				// Cleared so that no text from this monitor carries over to the next one.
				outputThis = "";
			}
			else
			{
				if (whoIsCalling.equals(new String("javacore")))
				{
					retInfo.add("3LKWAITNOTIFY");
					retInfo.add("    unknown object at: 0x" + Long.toHexString(obj - ptrLength));
				}

				if (whoIsCalling.equals(new String("dis ls")))
				{
					retInfo.add("    unknown object at: 0x" + Long.toHexString(obj - ptrLength));
				}
			}

			// A blank line separates the monitor blocks in "dis ls" output.
			if (whoIsCalling.equals(new String("dis ls")))
			{
				retInfo.add("");
			}

			inflMonNo++;

			theInflMon = DvMonitorsRepository.getInflMon(inflMonNo);
		}

		if (whoIsCalling.equals(new String("javacore")))
		{
			retInfo.add("NULL");
			retInfo.add("");
		}

		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.displayMonitorPoolDump(String, ObjectDetails)");
		return retInfo;
	}

/**
displaySysMonitorDump

  Lists the registered monitors (the reg_mon chain of the lock global data)
  with their owner and entry count, and the threads waiting to enter them or
  to be notified.
**/

	public Vector displaySysMonitorDump(String whoIsCalling)
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displaySysMonitorDump");

		Vector retInfo = new Vector();
		// The registered monitor list is filled by processMonitors, so the analysis must run
		// before the loop below reads it.
		if ( !monitorsProcessed )
		{
			processMonitors(retInfo);
		}

		DvAddressSpace as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");

		if (whoIsCalling.equals(new String("javacore")))
		{
			retInfo.add("1LKREGMONDUMP");
			retInfo.add("JVM System Monitor Dump (registered monitors): ");
		}

		if (whoIsCalling.equals(new String("dis ls")))
		{
			retInfo.add("");
			retInfo.add("Registered Monitors: ");
		}

		if (whoIsCalling.equals(new String("dis ls")))
		{
			// Follows the LKGLOBALPTR hint to _lkgldata and shows its reg field, the head pointer
			// that processRegisteredMonitors walks.
			long lkGlPtr = Long.parseLong(DvUtils.getJVMHint(as, "LKGLOBALPTR"), 16);
			long ptrToReg = DvUtils.getControlBlockField("_lkgldata", "reg", lkGlPtr, as);
			retInfo.add(" Pointer to first registry monitor (0x" + Long.toHexString(ptrToReg) + ")");
			retInfo.add("");
		}

		int regMonNo = 0;
		DvMonitor theRegMonDetails = DvMonitorsRepository.getRegMon(regMonNo);

		while(theRegMonDetails != null)
		{
			long sysMon = theRegMonDetails.getSysMon();
			long mon_own = theRegMonDetails.getOwnerAddress();

			if (whoIsCalling.equals(new String("dis ls")))
			{
				retInfo.addAll(showReg(theRegMonDetails));
			}

			if ( DvUtils.checkAddressInDump(as.createAddress(mon_own),as) && (0 != mon_own) )
			{
				long entryCount = 0;

				if (4 == DvConsole.theDump.getSystemType())
				{
					entryCount = DvUtils.getControlBlockFieldInt("sys_mon", "monitor_usecount", sysMon, as);
				}
				else
				{
					entryCount = DvUtils.getControlBlockFieldInt("sys_mon", "entry_count", sysMon, as);
				}

				if (whoIsCalling.equals(new String("javacore")))
				{
					retInfo.add("2LKREGMON");
					// The hex value shown in parentheses is the monitor's sys_mon address, not the
					// owner address.
					retInfo.add("    " + theRegMonDetails.getName() + ":" +
							"owner \"" + theRegMonDetails.getOwnerName() +
							"\" (0x" + Long.toHexString(sysMon) + ")" +
							", entry count " + entryCount);
				}
			}
			else
			{
				if (whoIsCalling.equals(new String("javacore")))
				{
					retInfo.add("2LKREGMON");
					retInfo.add("    " + theRegMonDetails.getName() + ": <unowned>");
				}
			}

			if (!whoIsCalling.equals(new String("dis ls")))
			{
				waitAndEnterQ(whoIsCalling, theRegMonDetails, retInfo);
			}

			regMonNo++;

			theRegMonDetails = DvMonitorsRepository.getRegMon(regMonNo);
		}

		if (whoIsCalling.equals(new String("javacore")))
		{
			retInfo.add("NULL");
			retInfo.add("");
		}

		if (whoIsCalling.equals(new String("dis ls")))
		{
			retInfo.add("");
		}

		DvUtils.writetoTrace("Exit:5 DvObjectsCommands.displaySysMonitorDump");
		return retInfo;
	}

	/**
	 * Runs once. After the monitors are collected, the first loop sets, for each thread, the
	 * thread blocking it: the owner of the monitor it is entering, looked up by sys_mon, or the
	 * owner of the monitor it waits on, looked up by monitor address. The second loop follows
	 * these blocking links from each unprocessed thread to find chains that end and cycles, which
	 * are deadlocks. The vector receives only progress messages.
	 */
	public static void processMonitors(Vector v)
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processMonitors");

		if ( !monitorsProcessed )
		{
			v.add("\n\nAnalysis of Monitors started.... \n");

			processInflatedMonitors();
			processRegisteredMonitors();

			for (int threadNo = 0; threadNo < DvThreadDetails.getThreadCount(); threadNo++)
			{
				Object refObj = DvThreadDetails.getThreadDetailsByPosition(threadNo);

				// Check for entering monitors
				long entering = DvThreadDetails.getEnterMon(refObj);
				if ( entering != 0 )
				{
					DvMonitor mon = DvMonitorsRepository.getMonitorBySysMon(Long.toHexString(entering));
					if (mon != null)
					{
						Object ownerRef = DvThreadDetails.getThreadDetailsBySysthr(Long.toHexString(mon.getOwnerAddress()));
						DvThreadDetails.addBlockingThread(refObj, ownerRef);
					}
				}

				// Check for waiting monitors
				long waiting = DvThreadDetails.getWaitMon(refObj);
				if ( waiting != 0 )
				{
					DvMonitor mon = DvMonitorsRepository.getMonitorByAddr(Long.toHexString(waiting));
					if (mon != null)
					{
						Object ownerRef = DvThreadDetails.getThreadDetailsBySysthr(Long.toHexString(mon.getOwnerAddress()));

						// When a waited-on monitor has no owner thread, the owner is taken from
						// the associated object's flat-lock thread id. Failing that, it is the
						// thread whose execution-environment address equals the object's
						// init_thread. ownerRef may still be null when added.
						if (ownerRef == null)
						{
							// No owner thread known for the monitor: look for the thread
							// holding the lock of the associated object
							long obj = mon.getObjectAddress();
							if ( obj != 0 )
							{
								DvObject o = DvObjectsCommands.scanner.getObjectDetails(obj - ptrLength);

								ownerRef = DvThreadDetails.getThreadDetailsById(Long.toHexString(o.threadId));

								if ( ownerRef == null )
								{
									boolean bDone = false;

									if (0 != o.init_thread)
									{
										DvDump dump = DvConsole.theDump;
										DvProcess proc = (DvProcess) DvUtils.getAPT(dump, "P");
										DvThread[] threads = proc.getThreads();

										for (int i = 0; i < threads.length && !bDone; i++)
										{
											if ( o.init_thread == threads[i].eeAddress().getAddressAsLong() )
											{
												ownerRef = DvThreadDetails.getThreadDetailsByEe(Long.toHexString(o.init_thread));
												bDone = true;
											}
										}
									}
								}
							}
						}

						DvThreadDetails.addBlockingThread(refObj, ownerRef);
					}
				}
			}

			for (int threadNo = 0; threadNo < DvThreadDetails.getThreadCount(); threadNo++)
			{
				Object nextThread = null;
				Object theThread = DvThreadDetails.getThreadDetailsByPosition(threadNo);
				if ( !DvThreadDetails.getProcessed(theThread) )
				{
					// Try to traverse the threads which are waiting to enter/wait,
					// keeping a note of the number of times each thread is visited.
					nextThread = theThread;
					// Each step increments the visit count of the current thread. The walk stops
					// at a null link, at an already processed thread, or at a thread visited three
					// times, which can only happen inside a cycle. For A→B→A, A reaches a count of
					// 3 first and the walk stops on A.
					do
					{
						DvThreadDetails.incDeadlocked(nextThread);
						nextThread = DvThreadDetails.getBlockingThread(nextThread);
					}
					while (nextThread != null &&
							!DvThreadDetails.getProcessed(nextThread) && DvThreadDetails.getDeadlocked(nextThread) < 3);

					// A null link means the chain ends with no cycle. Each thread on it was
					// counted once, so one decrement returns it to 0 as it is marked processed.
					if (nextThread == null)
					{
						nextThread = theThread;

						// If nextThread = null then we have come to the end of a chain and no
						// deadlock, mark the chain as processed
						while (nextThread != null)
						{
							DvThreadDetails.setProcessed(nextThread, true);
							DvThreadDetails.decDeadlocked(nextThread);
							nextThread = DvThreadDetails.getBlockingThread(nextThread);
						}
					}
					else
					{
						DvThreadDetails.decDeadlocked(nextThread);
						// The walk reached a thread handled earlier, so this chain only leads into
						// known territory. Its threads are marked processed up to that point, and
						// no deadlock is recorded.
						if (DvThreadDetails.getProcessed(nextThread))
						{
							nextThread = theThread;

							// If nextThread != null then we have come to the
							// end of a chain of already processed threads and no
							// deadlock, mark the chain as processed
							do
							{
								DvThreadDetails.setProcessed(nextThread, true);
								nextThread = DvThreadDetails.getBlockingThread(nextThread);
							}
							while (!DvThreadDetails.getProcessed(nextThread));
						}
						else
						{
							// A subset of threads in the chain will have a value of 2.
							// Find the beginning of this chain

							theThread = nextThread;

							// Mark the threads of the deadlocked cycle as processed
							do
							{
								DvThreadDetails.setProcessed(nextThread, true);
								nextThread = DvThreadDetails.getBlockingThread(nextThread);
							}
							while (!DvThreadDetails.getProcessed(nextThread));

							// Add this chain to the deadlocks array
							Vector deadlocks = DvMonitorsRepository.getDeadlocksVector();
							deadlocks.addElement(theThread);
						}
					}
				}
			}

			monitorsProcessed = true;
			v.add("\nAnalysis of Monitors ended. \n");
		}
	}

	/**
	 * Adds the monitor's entering threads and then its waiting threads, with javacore tags or as
	 * indented display lines. A list with no entries adds nothing, including its heading.
	 */
	private void waitAndEnterQ(String whoIsCalling, DvMonitor monitor, Vector retInfo)
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.waitAndEnterQ");

		if (monitor.getEnterSize() > 0)
		{
			if (whoIsCalling.equals(new String("javacore")))
			{
				retInfo.add("3LKENTERQ ");
				retInfo.add("       Waiting to enter:");
			}

			if (whoIsCalling.equals(new String("dis ls")) ||
				whoIsCalling.equals(new String("dis lo")))
			{
				retInfo.add("            Waiting to enter:");
			}

			for (int index = 0; index < monitor.getEnterSize(); index++)
			{
				if (whoIsCalling.equals(new String("javacore")))
				{
					retInfo.add("3LKWAITENTER ");
					retInfo.add("          \"" + monitor.getEnterName(index) +"\" (0x" + Long.toHexString(monitor.getEnterAddress(index)) + ")");
				}

				if (whoIsCalling.equals(new String("dis ls")) ||
					whoIsCalling.equals(new String("dis lo")))
				{
					retInfo.add("              " + DvUtils.rJustify("0x" + monitor.getEnterThreadID(index), 10) + " \"" + monitor.getEnterName(index) + "\" ");
				}
			}
		}

		if (monitor.getWaiterSize() > 0)
		{
			if (whoIsCalling.equals(new String("javacore")))
			{
				retInfo.add("3LKNOTIFYQ");
				retInfo.add("       Waiting to be notified:");
			}

			if (whoIsCalling.equals(new String("dis ls")) ||
				whoIsCalling.equals(new String("dis lo")))
			{
				retInfo.add("            Waiting to be notified:");
			}

			for (int index = 0; index < monitor.getWaiterSize(); index++)
			{
				if (whoIsCalling.equals(new String("javacore")))
				{
					retInfo.add("3LKWAITNOTIFY");
					retInfo.add("          \"" + monitor.getWaiterName(index) +"\" (0x" + Long.toHexString(monitor.getWaiterAddress(index)) + ")");
				}

				if (whoIsCalling.equals(new String("dis ls")) ||
					whoIsCalling.equals(new String("dis lo")))
				{
					retInfo.add("              " + DvUtils.rJustify(monitor.getWaiterThreadID(index), 10) + " " + " \"" + monitor.getWaiterName(index) + "\" ");
				}
			}
			DvUtils.writetoTrace("Exit:DvObjectsCommands.waitAndEnterQ");
		}
	}

	/**
	 * Builds the "dis ls" block for one registered monitor: an address and name line, an owner
	 * line only when the owner address is non-zero, the enter and notify queues, and a closing
	 * blank line.
	 */
	public Vector showReg(DvMonitor theReg)
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.showReg(MonDetails)");

		Vector regOutput = new Vector();

		regOutput.add("(0x" + Long.toHexString(theReg.getAddress()) + ") " + theReg.getName());

		if (0 != theReg.getOwnerAddress())
		{
			regOutput.add("    owned by thread " + DvUtils.rJustify("0x" + theReg.getOwnerThreadID(), 10) + " \"" + theReg.getOwnerName() + "\"");
		}

		waitAndEnterQ("dis ls", theReg, regOutput);

		regOutput.add("");

		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.showReg(MonDetails)");
		return regOutput;
	}

	/**
	 * Reads the monitor index table through LKGLOBALPTR, _lkgldata.micb and the table and count
	 * fields of monitor_index_cb_t. Slot 0 must read as zero; an unreadable or non-zero slot 0
	 * ends the scan with nothing collected. Slots 1 to count-1 are then read, so a count of 5
	 * reads four slots.
	 */
	private static void processInflatedMonitors()
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processInflatedMonitors");
		as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");

		DvConsole.theDump.getSystemType();

		long lkGlPtr = Long.parseLong(DvUtils.getJVMHint(as, "LKGLOBALPTR"), 16);
		long micb = DvUtils.getControlBlockField("_lkgldata", "micb", lkGlPtr, as);
		long table = DvUtils.getControlBlockField("monitor_index_cb_t", "table", micb, as);
		long count = DvUtils.getControlBlockFieldInt("monitor_index_cb_t", "count", micb, as);

		long inflMonT = 0;
		int index = 1;

		try
		{
			inflMonT = as.readPointer(as.createAddress(table)).getAddressAsLong();
		}
		catch(DvAddressException e)
		{
			DvUtils.writetoTrace("Continue:1 processInflatedMonitors DvAddressException");
			return;
		}

		// Advances past slot 0 before the check so the loop starts reading at slot 1.
		table = table + ptrLength;

		if( inflMonT != 0 )
		{
			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processInflatedMonitors(String, ObjectDetails)");
			return;
		}

		while ((count - index) > 0)
		{
			try
			{
				inflMonT = as.readPointer(as.createAddress(table)).getAddressAsLong();
			}
			catch(DvAddressException e)
			{
				DvUtils.writetoTrace("Continue:3 DvObjectsCommands.processInflatedMonitors DvAddressException");
				index++;
				table = table + ptrLength;
				continue;
			}

			DvMonitor inflMon = new DvMonitor(inflMonT, true, as);
			// Only monitors that have an owner or waiters are queued into the repository; idle
			// ones are dropped.
			if (inflMon.isOwnedOrWaitedOn())
			{
				processMonitor(inflMon);
				DvMonitorsRepository.addToInflatedMonList(inflMon);
			}

			else
			{
				DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processInflSub(long)");
			}

			index++;
			table = table + ptrLength;
		}
	}

	/**
	 * Follows the singly linked reg_mon chain from the pointer stored at _lkgldata.reg. Each
	 * monitor is processed and added in chain order, and the walk stops at a zero link or at an
	 * address outside the dump.
	 */
	private static void processRegisteredMonitors()
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processRegisteredMonitors");
		long reg;
		long entryCountValue = 0;
		String nameValue = "";
		String ownerValue = "";
		as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");

		try
		{
			long lkGlPtr = Long.parseLong(DvUtils.getJVMHint(as, "LKGLOBALPTR"), 16);
			long ptrToReg = DvUtils.getControlBlockField("_lkgldata", "reg", lkGlPtr, as);
			reg = as.readPointer(as.createAddress(ptrToReg)).getAddressAsLong();
		}
		catch(DvAddressException e)
		{
			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processRegisteredMonitors DvAddressException in displaySysMonitorDump Unable to get the first reg_mon");
			return;
		}

		while( (reg != 0) && ( DvUtils.checkAddressInDump(as.createAddress(reg),as)) )
		{
			DvMonitor regMonDetails = new DvMonitor(reg, false, as);
			processMonitor(regMonDetails);
			DvMonitorsRepository.addToRegMonList(regMonDetails);
			reg = DvUtils.getControlBlockField("reg_mon", "next", reg, as);
		}

		DvUtils.writetoTrace("Exit:5 DvObjectsCommands.processRegisteredMonitors");
	}

	/**
	 * Walks the monitor's two wait queues in turn, starting directly at the second one when the
	 * first is empty. doneOnce ensures the second queue is visited only once. Each waiting thread
	 * is added as a waiter, and the monitor's address is recorded against that thread for
	 * processMonitors.
	 */
	private static void processMonitor(DvMonitor monitor)
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processMonitor(MonDetails monitor)");
		long waitQ = monitor.getWaitQ(0);
		long waitQ2 = monitor.getWaitQ(1);
		boolean doneOnce = false;

		if (waitQ == 0)
		{
			waitQ = waitQ2;
			doneOnce = true;
		}

		while (waitQ != 0)
		{
			long thread = monitor.getWaitQThread(waitQ);
			monitor.addWaiter(thread);

			Object refObj = DvThreadDetails.getThreadDetailsBySysthr(Long.toHexString(thread));
			// A waiter with no known thread record gets a placeholder record, so the later lookups
			// still return an object, and a warning is traced.
			if(refObj==null)
			{
				refObj = DvThreadDetails.createThreadDetails(thread, "Dummy!!!", 0, 0, "Dummy!!!");
				DvUtils.trace("\n !!!!!WARNING!!!!!WARNING!!!!!WARNING!!!!!\n" +
						"\t Lock analysis has detected a problem whereby ...\n " +
						"The waitQ thread identified by " + " \"" + Long.toHexString(thread) +"\"\n " +
						"is specified in monitor with address 0x" + Long.toHexString(monitor.getAddress()) + "\n " +
						"and couldn't be located in threadsBySysthr\n" +
						"\tThis may be due to a corrupted heap or (more likely)\n" +
						"\ta dump taken during a GC cycle. Further errors likely for\n" +
						"\tthis lock as control block addresses may be wrong." +
						"\n !!!!!WARNING!!!!!WARNING!!!!!WARNING!!!!!\n",0, true);
			}
			DvThreadDetails.addWaitMon(refObj, monitor.getAddress());

			waitQ = monitor.getNextWaitQ(waitQ);

			if (waitQ == 0 && !doneOnce)
			{
				waitQ = waitQ2;
				doneOnce = true;
			}
		}
	}

	/**
	 * Lists each locked object from DvGeneralSov.getLockedObject until it returns null, sharing
	 * the locked-object detail cache with displayMonitorPoolDump. A shapeBit of 0 is reported as a
	 * flat lock. Any other value is reported as inflated; for "dis ls" the inflated monitor's
	 * details come from the repository's pool dump in "dis lo" mode for that object.
	 */
	public Vector displayJavaObjMonDump(String whoIsCalling)
	{
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayJavaObjMonDump(String)");
		Vector retInfo = new Vector();

		if (whoIsCalling.equals(new String("javacore")))
		{
			retInfo.add("1LKOBJMONDUMP");
			retInfo.add("Java Object Monitor Dump (flat & inflated object-monitors):");
		}

		if (whoIsCalling.equals(new String("dis ls")))
		{
			retInfo.add("");
			retInfo.add("Flat & Inflated Object-Monitors:");
		}

		boolean bStoreODs = false;
		Hashtable lockedObjectsByAddr = DvMonitorsRepository.getLockedObjectsByAddrHashtable();

		if (lockedObjectsByAddr.size() == 0)
		{
			bStoreODs = true;
		}

		int i = 0;

		Long objAddressL = DvGeneralSov.getLockedObject(i);
		while (objAddressL != null)
		{
			long objAddress = objAddressL.longValue();
			DvObject o = null;


			if (bStoreODs)
			{
				o = DvObjectsCommands.scanner.getObjectDetails(objAddress);
				lockedObjectsByAddr.put(objAddressL, o);
			}
			else
			{
				o = (DvObject)lockedObjectsByAddr.get(objAddressL);
			}

			if (o == null)
			{
				o = DvObjectsCommands.scanner.getObjectDetails(objAddress);
				lockedObjectsByAddr.put(objAddressL, o);
			}

			if (0 == o.shapeBit)
			{
				if (whoIsCalling.equals(new String("javacore")))
				{
					retInfo.add("2LKINFLATEDMON");
					retInfo.add("    " + o.objectName + "@" + Long.toHexString(o.address) + "/" + Long.toHexString(o.address + 8));
					retInfo.add("3LKINFLDETAILS");
					retInfo.add("        locknflags " + Long.toHexString(o.locknflags) + " flat locked by thread ident " + o.threadId + ", entry count " + o.entryCount);
				}

				if (whoIsCalling.equals(new String("dis ls")))
				{
					DvThreadDetails.processThreads();

					// The flat-lock header and owner lines print only when a thread with the
					// stored id is found. The waiter lines below print either way.
					Object refObj = DvThreadDetails.getThreadDetailsById(Long.toHexString(o.threadId));
					if (refObj != null)
					{
						retInfo.add("");
						retInfo.add("    (0x" + Long.toHexString(o.address) + ") " + o.objectName + " ");
						retInfo.add("        flat locked by " + DvThreadDetails.getThreadID(refObj) + " \"" + DvThreadDetails.getThreadName(refObj) + "\", entry count " + o.entryCount);
					}

					if ( !monitorsProcessed )
					{
						processMonitors(retInfo);
					}

					int inflMonNo = 0;
					DvMonitor theInflMon = DvMonitorsRepository.getInflMon(inflMonNo);

					while (theInflMon != null)
					{
						long obj = theInflMon.getObjectAddress();
						// Matches an inflated monitor to this object by subtracting the pointer
						// length from the monitor's object address. The notify queue is printed
						// only when it has waiters.
						if ( (obj - ptrLength == o.address) && (0 < theInflMon.getWaiterSize()) )
						{
							retInfo.add("            Waiting to be notified:");

							for (int index = 0; index < theInflMon.getWaiterSize(); index++)
							{
								retInfo.add("              " + DvUtils.rJustify("0x" + theInflMon.getWaiterThreadID(index), 10) + " \"" + theInflMon.getWaiterName(index) + "\" ");
							}
						}

						inflMonNo++;

						theInflMon = DvMonitorsRepository.getInflMon(inflMonNo);
					}
				}
			}
			else
			{
				if (whoIsCalling.equals(new String("javacore")))
				{
					retInfo.add("2LKINFLATEDMON");
					retInfo.add("    " + o.objectName + "@" + Long.toHexString(o.address) + "/" + Long.toHexString(o.address + 8));
					retInfo.add("3LKINFLDETAILS");
					// For an inflated object the javacore detail line shows the lock word and the
					// infl_mon address instead of an owner.
					retInfo.add("        locknflags " + Long.toHexString(o.locknflags) + " Monitor inflated infl_mon 0x" + Long.toHexString(o.inflMon));
				}

				if (whoIsCalling.equals(new String("dis ls")))
				{
					retInfo.add("");
					retInfo.addAll(DvMonitorsRepository.displayMonitorPoolDump("dis lo", o));
				}
			}

			i++;
			objAddressL = DvGeneralSov.getLockedObject(i);
		}
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.displayJavaObjMonDump(String)");
		return retInfo;
	}
}
