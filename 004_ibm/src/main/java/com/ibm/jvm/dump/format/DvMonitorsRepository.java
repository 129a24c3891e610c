package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.plugins.CommandPlugin;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * MonitorsRepository
 * class to hold the details of the Inflated and Regular Monitors
 */

 public class DvMonitorsRepository {

    /**
     * Filled on the first showReg call and reused for every later one. A change of suffix
     * afterwards still uses this plugin.
     */
    static CommandPlugin showRegCp  = null;
    static Method showRegMethod = null;


    Vector monitorReferences = new Vector();
    int totalMonitorsCount = 0;
    /**
     * Holds the first result of checkLockingData, including null when the plugin call failed.
     */
    static String lockingError = null;
    static boolean lockingErrorFirstTime = true;
    /**
     * These lists are static and are not cleared by the constructor or by reset(). They keep their
     * contents across repository instances.
     */
    private static Vector regMonList = new Vector();        // list of regular monitors.
    private static Vector deadlocks = new Vector();        // list of threads involved with deadlock.
    private static Vector inflMonList = new Vector();       // list of inflated monitors.
    private static Hashtable lockedObjectsByAddr;

    public static Hashtable monitorsByAddr; //inflated monitors or regular monitors, hashed by address
    public static Hashtable monitorsBySysmon;//inflated monitors or regular monitors, hashed by systemMonitor address
    /**
     * Refers to the most recently constructed repository.
     */
    public static DvMonitorsRepository that = null;
    /**
     * default constructor
	 */
    public DvMonitorsRepository(){
		that = this;
		// Each new instance replaces the static tables, dropping every monitor already registered.
		// With capacity 1000 and load factor 1000.0, a table rehashes only after about 1,000 *
		// 1000 = 1,000,000 entries.
		monitorsByAddr = new Hashtable(1000,(float)1000.0);
		monitorsBySysmon = new Hashtable(1000,(float)1000.0);
        lockedObjectsByAddr = new Hashtable(1000,(float) 1000.0);  //hastable of objects

	} //end default constructor

	/**
	 * reset
     **/
	public static void reset(){
	}

	/** this method adds a monitor reference to the external monitor repository
	 ** first monitor is at offset 0 second monitor is at +1
	 **/
    public void addMonitorReference(Object reference,int category) {
        // The category is not stored. totalMonitorsCount always equals the number of references
        // added.
        monitorReferences.add(reference);
		totalMonitorsCount++;
	} //end addMonitorReference

	/*
	 ** this method prepares a string for output to the case log
	 */
	public String toString() {
		return null;
	}


    // get an inflated monitor by position, or null if out of range
    public static DvMonitor getInflMon(int index) {
		DvMonitor retMon = null;

		// Only the upper bound is checked; a negative index throws from Vector.get.
		if (index < inflMonList.size())
			retMon = ((DvMonitor)inflMonList.get(index));
		return retMon;
	} //end getInflMon

    // get a regular monitor by position, or null if out of range
    public static DvMonitor getRegMon(int index) {
		DvMonitor retMon = null;
		if (index < regMonList.size())
			retMon = ((DvMonitor)regMonList.get(index));
		return retMon;
	} //end getRegMon

    public static void addToInflatedMonList(DvMonitor inflMon) {
        inflMonList.add(inflMon);
    }
    public static void addToRegMonList(DvMonitor regMon) {
        regMonList.add(regMon);
    }


    // get a monitor from hash table using system monitor hex address
    public static DvMonitor getMonitorBySysMon(String hex) {
		// Keys are written with Long.toHexString, so the lookup string must be lowercase hex
		// without 0x or leading zeros. For example, system monitor 0x1A2B is stored as "1a2b".
		return ((DvMonitor)(monitorsBySysmon.get(hex)));
	} //end getMonitorBySysMon

    // get a monitor from hash table using hex address
    public static DvMonitor getMonitorByAddr(String hex) {
		return ((DvMonitor)(monitorsByAddr.get(hex)));
	} //end getMonitorByAddr

    // check out locking data for errors
	// delegate the implementation to the plugin for the current suffix
    public static String checkLockingData() {
		// The plugin is invoked once at most. After the first call the flag is cleared even if
		// invocation threw, so a failure is not retried and null keeps being returned.
		if (lockingErrorFirstTime) {
			Vector v = DvUtils.findMethodForCurrentSuffix("checkLockingData",
							  new Class[0]);
			// The lookup result holds the plugin at position 0 and the method at position 1. Only
			// the invocation is inside the try, so a failed lookup is not caught here.
			CommandPlugin cldCP = (CommandPlugin) v.get(0);
			Method cldMethod = (Method) v.get(1);
			try {
				lockingError = (String) cldMethod.invoke(cldCP,  new Object[0]);
			} catch (Exception e) {
				DvUtils.trace("*** Exception trying to find checkLockingData supporting "+DvUtils.getSuffix(), 0, true);
				String s = e.toString();
				DvUtils.trace(s, 0, true);
			}
		}
		lockingErrorFirstTime = false;
		return lockingError;
	} 

    /**
     ** gets the more information about the monitor pool
     ** delegated to the plugin for the current suffix
     **/
    public static java.util.Vector displayMonitorPoolInfo(String whoIsCalling) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayMonitorPoolInfo");
        Vector retInfo = null;
        Class[] cs = new Class[1];
		cs[0] = String.class;
        //here we call displayMonitorPoolInfo which is delegated to the plugin for the current suffix
		Vector v = DvUtils.findMethodForCurrentSuffix("displayMonitorPoolInfo", cs);
		CommandPlugin cp = (CommandPlugin) v.get(0);
		Method method = (Method) v.get(1);
		try {
			// Returns null when the plugin call throws; the exception is only traced.
			retInfo = (java.util.Vector) method.invoke(cp,  new Object[] { whoIsCalling });
		} catch (Exception e) {
			DvUtils.trace("*** Exception trying to find displayMonitorPoolInfo supporting "+DvUtils.getSuffix(), 0, true);
			String s = e.toString();
			DvUtils.trace(s, 0, true);
		}
        return retInfo;
	} //end displayMonitorPoolInfo


    /**
     ** displayMonitorPoolDump
     **
     ** delegated to the plugin for the current suffix, which is given
     ** the caller name and the object (theObj) whose monitor is to be shown.
     **/
    public static java.util.Vector displayMonitorPoolDump(String whoIsCalling, DvObject theObj) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayMonitorPoolDump(String, ObjectDetails)");
        Vector retInfo = null;
        Class[] cs = new Class[2];
		cs[0] = String.class;
		cs[1] = DvObject.class;
		Vector v = DvUtils.findMethodForCurrentSuffix("displayMonitorPoolDump", cs);
		CommandPlugin cp = (CommandPlugin) v.get(0);
		Method method = (Method) v.get(1);
		try {
			// The object is passed to the plugin as given, after the caller name.
			retInfo = (java.util.Vector) method.invoke(cp,  new Object[] { whoIsCalling, theObj });
		} catch (Exception e) {
			DvUtils.trace("*** Exception trying to find displayMonitorPoolDump supporting "+DvUtils.getSuffix(), 0, true);
			String s = e.toString();
			DvUtils.trace(s, 0, true);
		}
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.displayMonitorPoolDump(String, ObjectDetails)");
        return retInfo;

	} //end displayMonitorPoolDump

	/** displaySysMonitorDump.
	 ** Display the system monitor dump.
	 **/
    public static java.util.Vector displaySysMonitorDump(String whoIsCalling) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displaySysMonitorDump");
        Vector retInfo = null;
        Class[] cs = new Class[1];
		cs[0] = String.class;
		Vector v = DvUtils.findMethodForCurrentSuffix("displaySysMonitorDump", cs);
		CommandPlugin cp = (CommandPlugin) v.get(0);
		Method method = (Method) v.get(1);
		try {
			retInfo = (java.util.Vector) method.invoke(cp,  new Object[] { whoIsCalling });
		} catch (Exception e) {
			DvUtils.trace("*** Exception trying to find displaySysMonitorDump supporting "+DvUtils.getSuffix(), 0, true);
			String s = e.toString();
			DvUtils.trace(s, 0, true);
		}
		DvUtils.writetoTrace("Exit:5 DvObjectsCommands.displaySysMonitorDump");
        return retInfo;
	}


	/**
	 * processMonitors
	 * fills in further monitor information, delegated to the plugin for the current suffix
     **/
    public static void processMonitors(java.util.Vector output) {
        Class[] cs = new Class[1];
		cs[0] = Vector.class;
		Vector v = DvUtils.findMethodForCurrentSuffix("processMonitors", cs);
		CommandPlugin cp = (CommandPlugin) v.get(0);
		Method method = (Method) v.get(1);
		try {
			// The plugin adds its results to the caller's vector; nothing is returned here.
			method.invoke(cp,  new Object[] { output });
		} catch (Exception e) {
			DvUtils.trace("*** Exception trying to find processMonitors supporting "+DvUtils.getSuffix(), 0, true);
			String s = e.toString();
			DvUtils.trace(s, 0, true);
		}
    } // end processMonitors

    //display the java object monitors
	//  delegated to the CommandPlugin
    public static java.util.Vector displayJavaObjMonDump(String whoIsCalling) {
        Vector retInfo = null;
        Class[] cs = new Class[1];
		cs[0] = String.class;
		Vector v = DvUtils.findMethodForCurrentSuffix("displayJavaObjMonDump", cs);
		CommandPlugin cp = (CommandPlugin) v.get(0);
		Method method = (Method) v.get(1);
		try {
			retInfo = (java.util.Vector) method.invoke(cp,  new Object[] { whoIsCalling });
		} catch (Exception e) {
			DvUtils.trace("*** Exception trying to find displayJavaObjMonDump supporting "+DvUtils.getSuffix(), 0, true);
			String s = e.toString();
			DvUtils.trace(s, 0, true);
		}
        return retInfo;
	} //end displayJavaObjMonDump

	// accessor for the deadlocks vector
    public static Vector getDeadlocksVector() {
       return deadlocks;
    }

    // accessor for the lockedObjectsByAddr hashTable
	public static Hashtable getLockedObjectsByAddrHashtable() {
		return lockedObjectsByAddr;
	}

	// accessor for the regMonList vector
	public static Vector getRegMonListVector() {
		return regMonList;
	}

	// accessor for the inflMonList vector
	public static Vector getInflMonListVector() {
		return inflMonList;
	}

	//========================================

    public static java.util.Vector showReg(Object monitor) {
        Vector  retVect = null;
        // look up the plugin method once and cache it
        if (showRegCp == null) {
            Class[] cs = new Class[1];
            cs[0] = DvMonitor.class;
            Vector v = DvUtils.findMethodForCurrentSuffix("showReg", cs);
            showRegCp = (CommandPlugin) v.get(0);
            showRegMethod = (Method) v.get(1);
        }
        try {
            // The monitor is passed as the single argument of the plugin method.
            retVect = (java.util.Vector) showRegMethod.invoke(showRegCp,
                (DvMonitor) monitor);
        } catch (Exception e) {
            DvUtils.trace("*** Exception trying to find showReg supporting "+DvUtils.getSuffix(), 0, true);
            String s = e.toString();
            DvUtils.trace(s, 0, true);
		}
        return retVect;
	}

	// accessor for the lockedObjectsByAddr hashTable
	public static Hashtable getLockedObjectsByAddrHashTable() {
		return lockedObjectsByAddr;
	}


   /*
    * displayDeadlockChain --
    *      output the thread-monitor-thread-monitor-thread deadlock chain.
    *
    * Output is added to theOutput:
    *    thread addresses, thread names, monitor objects.
    */

	public static void displayDeadlockChain(boolean verbose, Vector theOutput) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayDeadlockChain");
        // Each entry in deadlocks is a start thread. The chain follows getBlockingThread until it
        // comes back to that thread, so every chain must form a cycle or the loop does not end.
        for (int deadlock=0; deadlock < deadlocks.size(); deadlock++) {
			String indent = "  ";
			String which = "  ";
			boolean first = true;
			theOutput.add("\n==============================\n");

            Object theThread= deadlocks.elementAt(deadlock);
            Object nextThread = theThread;
            do {
	            theOutput.add(indent+"Thread "+DvThreadDetails.getThreadID(nextThread)+
	                            " \""+DvThreadDetails.getThreadName(nextThread)+"\"");
				long mon;
				// A monitor the thread is waiting to be notified on takes precedence over one it
				// is waiting to enter.
				if ((mon = DvThreadDetails.getWaitMon(nextThread))!=0) {
	                theOutput.add(indent+which+"is waiting to be notified for: ");
	            } else {
					mon = DvThreadDetails.getEnterMon(nextThread);
	                theOutput.add(indent+which+"is waiting to enter: ");
				}

				// Lookup tries the monitor address first, then the system monitor address. The
				// monitor must be registered in one of them, since the result is used without a
				// null check.
				DvMonitor monitor = getMonitorByAddr(Long.toHexString(mon));
				if (monitor == null) monitor = getMonitorBySysMon(Long.toHexString(mon));

				long objAddr = monitor.getObjectAddress();
				// When no Java object is recorded, the monitor's own address is shown instead.
				if (objAddr == 0) objAddr = monitor.getAddress();
				theOutput.add(indent+"    (0x"+Long.toHexString(objAddr)+
					") \"" +monitor.getObjectName()+"\"");

                theOutput.add(indent+"     which is owned by:\n");
				// Each hop indents two more spaces. "which " is added to the prefix only after the
				// first hop.
				indent = indent + "  ";
				nextThread = DvThreadDetails.getBlockingThread(nextThread);

				if (first) {
					first = false;
					which = which+"which ";
				}

            } while (nextThread != theThread);
	        // The loop stops on the start thread, so it is printed again here to close the cycle.
	        theOutput.add(indent+"Thread "+DvThreadDetails.getThreadID(nextThread)+
	                        " \""+DvThreadDetails.getThreadName(nextThread)+"\"");
        }
        // This closing separator is always written, so an empty deadlock list still gives one
        // separator line.
        theOutput.add("\n==============================\n");
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.displayDeadlockChain");
		return;
    }  // end displayDeadlockChain

}
