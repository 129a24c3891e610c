package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvMonitor;
import com.ibm.jvm.dump.format.DvMonitorsRepository;
import com.ibm.jvm.dump.format.DvObject;
import com.ibm.jvm.dump.format.DvThreadDetails;
import com.ibm.jvm.dump.format.DvUtils;

import java.util.Hashtable;
import java.util.Vector;

/** A class to hold information about monitors.
 */

public class DvMonitorsSov extends CommandPlugin {

  private static DvMonitorsSov selfRef;

  /**
   * Static, so the monitor analysis runs once per class load and is shared by all instances. It is
   * never reset.
   */
  private static boolean monitorsProcessed = false;

  /**
   * Stays 4 until an instance is constructed. Static callers that run before any constructor
   * subtract 4 from object addresses.
   */
  private static long ptrLength = 4;

  private static DvThreadDetails dvThreadDetails = null;

  /**
   * Written by processInflatedMonitors and processRegisteredMonitors. The display methods use
   * their own local of the same name.
   */
  private static DvAddressSpace as = null;

  private static boolean unknownSystem = false;

//------------------------------------------------------------------------
/** Constructor
 */
  public DvMonitorsSov()
  {
    // Overwritten by each new instance.
    selfRef = this;
    // Sets the pointer size used for all object address adjustments in this class.
    ptrLength = DvUtils.pointerLength();
  }
//------------------------------------------------------------------------
  /** Get the plugin name.
   *
   * @return Message hard coded.
   */

  public String pluginName(){
    return("com.ibm.jvm.dump.plugins.DvMonitorsSov");
  }
//------------------------------------------------------------------------
  /** return command suffixes
   */

  public String[] getSuffixes (){
    return mySuffixes;
  }
//------------------------------------------------------------------------
  /** Set the suffixes that this command will handle
   */

  private static String[] mySuffixes = {"sov"};
//------------------------------------------------------------------------
  /** return command syntax
   */
  public String[] getSyntax (){
    return commandsSupported;
  }
//------------------------------------------------------------------------
  /** return popup syntax
   */
  public String[] guiPopupSyntax (){
    return null;
  }
//------------------------------------------------------------------------
  /** Set the commands that this command will handle
   */

  private static String[] commandsSupported = {};
//------------------------------------------------------------------------
  public static String checkLockingData()
  {
    String msgStr = null;
    DvAddressSpace as = ((DvAddressSpace)DvUtils.getAPT(DvConsole.theDump,"A"));
    String lkGlobal = DvUtils.getJVMHint(as, "LKGLOBALPTR");
    String dyGlobal = DvUtils.getJVMHint(as, "DGGLOBALPTR");

    // Both hints are parsed as hex. If they parse to the same value the locking data is reported
    // unusable. Otherwise null is returned.
    if ( Long.parseLong(lkGlobal,16) == Long.parseLong(dyGlobal,16))
    {
      DvUtils.writetoTrace("Exit:1 DvObjectsCommands.checkLKGLOBALPTR");
      msgStr = new String("Sov Monitor data unavailable - LKGLOBALPTR (hint) error");
    }

    return msgStr;
  }
//------------------------------------------------------------------------
  /** Displays information from the monitor pool.
   *
   * javacore format.
   * <ul>
   * <li>LKPOOLINFO
   * <li>LKPOOLINIT
   * <li>LKPOOLEXPNUM
   * <li>LKPOOLEXPBY
   * <li>LKPOOLTOTAL
   * <li>LKPOOLFREE
   * </ul>
   * <p><b>Some of this data is not available, so "<unknown>" is put in.</b></p>
   *
   * @param sType String containing the output type required. Supported values are: javacore
   * @return Vector containing the monitor details in the given format.
   */

  public Vector displayMonitorPoolInfo(String sType)
  {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.displayMonitorPoolInfo");

    // Any type other than "javacore" gets the linear layout. The counts are fixed text, not read
    // from the dump.
    Vector vInfo = new Vector();

    /*
     * JAVACORE format information.
     */
    if (sType.equals(new String("javacore")))
    {
      // Javacore output is tag lines paired with text lines, ended by "NULL" and a blank line.
      vInfo.add("1LKPOOLINFO");
      vInfo.add("Monitor pool info:");
      vInfo.add("2LKPOOLINIT");
      vInfo.add("  Initial monitor count: 32");
      vInfo.add("2LKPOOLEXPNUM");
      vInfo.add("  Minumum number of free moniors before expansion: 5");
      vInfo.add("2LKPOOLEXPBY");
      vInfo.add("  Pool will next be expanded by: <unknown>");
      vInfo.add("2LKPOOLTOTAL");
      vInfo.add("  Current total number of free monitors: <unknown>");
      vInfo.add("2LKPOOLFREE");
      vInfo.add("  Current number of free monitors: <unknown>");
      vInfo.add("NULL");
      vInfo.add("");
    }
    /*
     * LINEAR format information.
     */
    else
    {
      vInfo.add("");
      vInfo.add("Monitor pool info:");
      vInfo.add("  Initial monitor count: 32");
      vInfo.add("  Minumum number of free moniors before expansion: 5");
      vInfo.add("  Pool will next be expanded by: <unknown>");
      vInfo.add("  Current total number of free monitors: <unknown>");
      vInfo.add("  Current number of free monitors: <unknown>");
      vInfo.add("");
    }

    DvUtils.writetoTrace("Exit:1 DvObjectsCommands.displayMonitorPoolInfo");
    return(vInfo);
  }
//------------------------------------------------------------------------
  /** Displays Monitor Pool information in the format required.
   *
   *
   * @param sType String containing the output type required. Supported values are: [dis ls]
   * @param objDeets DvObject for the given output type
   * @return Vector containing the monitor details in the given format.
   */
  public Vector displayMonitorPoolDump(String sType, DvObject objDeets)
  {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.displayMonitorPoolDump(String, ObjectDetails)");

    Vector vDump = new Vector();

    // Monitors are analysed on first use. The progress lines are added to this output, so the
    // first call's output starts with them.
    if (!monitorsProcessed)
    {
      processMonitors(vDump);
    }

    /*
     * Only produce output for javacore and dis commands - (notused for lock command)
     */
    if (sType.equals(new String("javacore")))
    {
      vDump.addElement("1LKMONPOOLDUMP");
      vDump.addElement("Monitor Pool Dump (flat & inflated object-monitors):");
    }

    if (sType.equals(new String("dis ls")))
    {
      vDump.add("");
      vDump.add("Inflated Object-Monitors:");
    }

    DvAddressSpace as = ((DvAddressSpace)DvUtils.getAPT(DvConsole.theDump,"A"));

    /*
     * This provides the table information that was used to construct the sys_mon's
     * that are about to be displayed.
     */
    if (sType.equals(new String("dis ls")))
    {
      // Reads the same micb field processInflatedMonitors reads, so the table address shown is the
      // one the monitors came from.
      long miCBPtrAddr =  DvUtils.getControlBlockField("_lkgldata","micb",
                                                       Long.parseLong(DvUtils.getJVMHint(as, "LKGLOBALPTR"),16), as);
      vDump.add("     Information is from a table of inflated monitors:");
      vDump.add("         monitor_index_cb_t 0x"+Long.toHexString(miCBPtrAddr));
      vDump.add("");
    }

    int index = 0;

    /*
     * If the locked objects hashtable is still empty, it is filled here from the
     * scanner; otherwise the object details are taken from it.
     */
    int ltHashFullyPopulated = 0;
    // The mode is fixed once, on entry. If the table was empty, this call fills it from the
    // scanner so that displayJavaObjMonDump finds the entries later. Otherwise the entries are
    // taken from it.
    Hashtable ltLBA = DvMonitorsRepository.getLockedObjectsByAddrHashtable();
    if (0 == ltLBA.size())
    {
      ltHashFullyPopulated = 1;
    }

    DvMonitor monitor = DvMonitorsRepository.getInflMon(index);
    while (null != monitor)
    {
      /*
       * JAVACORE format displays inflated object monitors
       */
      if (sType.equals(new String("javacore")))
      {
        vDump.add("2LKMONINUSE");
        vDump.add("  sys_mon_t:0x"+Long.toHexString(monitor.getSysMon())+
                  " infl_mon_t: 0x"+Long.toHexString(monitor.getAddress()));

      }

      /*
       * DIS LS format displays inflated monitors associated with a specific object
       */
      if (sType.equals(new String("dis ls")))
      {
        vDump.add("("+"0x"+Long.toHexString(monitor.getAddress())+")");
      }

      long monObjId = monitor.getObjectAddress();

      // The monitor's object address is ptrLength past the address the scanner knows. With 8-byte
      // pointers, 0x1008 is looked up as 0x1000.
      if ( true == DvObjectsCommands.checkForKnownObject(monObjId-ptrLength))
      {
        DvObject oData = null;

        if (1 != ltHashFullyPopulated)
        {
          oData = (DvObject)ltLBA.get(new Long(monObjId-ptrLength));
          if (null == oData)
          {
            oData = DvObjectsCommands.scanner.getObjectDetails(monObjId-ptrLength);
            ltLBA.put(new Long(monObjId-ptrLength), oData);
          }
        }
        else
        {
          Long ltIndex = new Long(monObjId-ptrLength);
          oData = DvObjectsCommands.scanner.getObjectDetails(monObjId-ptrLength);
          /*
           * Make sure that when we come to print out the displayLockedObject stuff we find
           * the data already in the ltLBA hashtable.
           */
          ltLBA.put(ltIndex, oData);

        }

        String objLine3 = "";
        if (sType.equals(new String("javacore")))
        {
          // Prints the address and the address plus 8. For example, 0x1000 gives "@1000/1008".
          objLine3 = "    "+monitor.getObjectName() +
                     "@"+ Long.toHexString(monitor.getObjectAddress()) + "/" +
                     Long.toHexString(monitor.getObjectAddress()+8) + ":";
        }

        /*
         * As DIS LS presents all inflated monitors, we can only present inflated
         * monitors associated with the current descended to object.
         */
        if ( ((sType.equals(new String("dis ls")))) ||
             ((sType.equals(new String("dis lo"))) &&
              (objDeets.address == oData.address) ) )
        {
          // For "dis ls" every monitor is shown. For "dis lo" only the monitor whose object
          // matches objDeets is shown. objDeets is dereferenced only for "dis lo", so other types
          // may pass null.
          vDump.add("    "+
                    "(0x"+ Long.toHexString(monitor.getObjectAddress())+")" +
                    " "+monitor.getObjectName());
          objLine3 = "";
        }

        // A monitor counts as inflated-owned only when the owner address is non-zero and lies
        // inside the dump. Otherwise the object's flat lock word is checked.
        if (DvUtils.checkAddressInDump(as.createAddress(monitor.getOwnerAddress()), as)
            && 0L != monitor.getOwnerAddress())
        {
          long monitorCount = 0;

          // The use count is read from a different sys_mon field for system type 4 than for other
          // systems.
          if ( DvConsole.theDump.getSystemType() == 4 )
          {
            monitorCount = DvUtils.getControlBlockFieldInt("sys_mon", "monitor_usecount",
                                                           monitor.getSysMon(), as);
          }
          else
          {
            monitorCount = DvUtils.getControlBlockFieldInt("sys_mon", "entry_count",
                                                           monitor.getSysMon(), as);
          }

          if (sType.equals(new String("javacore")))
          {
            objLine3 += " owner \""+monitor.getOwnerName()+"\""+
                        " (0x"+Long.toHexString(monitor.getOwnerAddress())+") "+
                        "entry count "+monitorCount;
          }

          if ( ((sType.equals(new String("dis ls")))) ||
               ((sType.equals(new String("dis lo"))) &&
                (objDeets.address == oData.address) ) )
          {
            objLine3 += "        inflated lock owned by "+
                        DvUtils.rJustify(monitor.getOwnerThreadID(), 10) +
                        " \""+monitor.getOwnerName()+"\", entry count "+monitorCount;
          }
        }
        else if ( (true == oData.lock) && (0 == oData.shapeBit) )
        {
          // Reached when the object's lock flag is set and shapeBit is 0. The owning thread and
          // entry count then come from the object itself.
          if (sType.equals(new String("javacore")))
          {
            objLine3 += " flat locked by thread ident " +
                            DvUtils.rJustify(Long.toString(oData.threadId), 8) + " " +
                            DvUtils.rJustify("(0x" + Long.toHexString(oData.threadId) + ")", 12) +
                            ", entry count " + oData.entryCount + " ";
          }


          if ( ((sType.equals(new String("dis ls")))) ||
               ((sType.equals(new String("dis lo"))) &&
                (objDeets.address == oData.address) ) )
          {
            // The thread details must be built before a thread can be looked up by its id. If no
            // thread matches, nothing is appended.
            DvThreadDetails.processThreads();

            Object ltData = DvThreadDetails.getThreadDetailsById(Long.toHexString(oData.threadId));
            if (ltData != null)
            {
              objLine3 += "        flat locked by "+
                          DvThreadDetails.getThreadID(ltData) +
                          " \""+DvThreadDetails.getThreadName(ltData) + "\""+
                          ", entry count " + oData.entryCount + " ";
            }
          }
        }
        else
        {
          if (sType.equals(new String("javacore")))
          {
            objLine3 += "<unowned>";
          }
          if ( ((sType.equals(new String("dis ls")))) ||
               ((sType.equals(new String("dis lo"))) &&
                (objDeets.address == oData.address) ) )
          {
            objLine3 += "        <unowned>";
          }
        }

        if (sType.equals(new String("javacore")))
        {
          vDump.addElement("3LKMONOBJECT");
          vDump.addElement(objLine3);
        }

        if ( ((sType.equals(new String("dis ls")))) ||
             ((sType.equals(new String("dis lo"))) &&
              (objDeets.address == oData.address) ) )
        {
          vDump.add(objLine3);
          waitAndEnterQ(sType, monitor, vDump);
        }

      }
      else
      {
        // The scanner does not know this object, so only its adjusted address is shown. "dis lo"
        // prints nothing for it.
        if (sType.equals(new String("javacore")))
        {
          vDump.add("3LKWAITNOTIFY");
          vDump.add("    unknown object at: 0x"+ Long.toHexString(monObjId-ptrLength));
        }
        if (sType.equals(new String("dis ls")))
        {
          vDump.add("    unknown object at: 0x"+ Long.toHexString(monObjId-ptrLength));
        }
      }

      if (sType.equals(new String("dis ls")))
      {
        vDump.add("");
      }

      // Monitors are fetched by consecutive index from 0. The first null ends the list.
      monitor = DvMonitorsRepository.getInflMon(++index);
    }

    if (sType.equals(new String("javacore")))
    {
      vDump.add("NULL");
      vDump.add("");
    }

    DvUtils.writetoTrace("Exit:1 DvObjectsCommands.displayMonitorPoolDump(String, ObjectDetails)");
    return(vDump);
  }
//------------------------------------------------------------------------
  /** Displays Registry information for the monitor pool in the format required.
   *
   *
   * @param sType String containing the output type required. Supported values are: [dis ls]
   * @return Vector containing the monitor registry details in the given format.
   */
  public Vector displaySysMonitorDump(String sType)
  {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.displaySysMonitorDump");

    Vector vDump = new Vector();

    if (!monitorsProcessed)
    {
      processMonitors(vDump);
    }

    DvMonitor monitor = null;
    DvAddressSpace as = ((DvAddressSpace)DvUtils.getAPT(DvConsole.theDump,"A"));

    if (sType.equals(new String("javacore")))
    {
      vDump.add("1LKREGMONDUMP");
      vDump.add("JVM System Monitor Dump (registered monitors): ");
    }

    if (sType.equals(new String("dis ls")))
    {
      vDump.add("");
      vDump.add("Registered Monitors: ");
    }

    if (sType.equals(new String("dis ls")))
    {
      String lkGlobal = DvUtils.getJVMHint(as,"LKGLOBALPTR");

      // **** Step 1 ****
      long regAddressLong = DvUtils.getControlBlockField("_lkgldata", "reg",
                                                         Long.parseLong(lkGlobal, 16), as);

      // Shows the value before the extra dereference done in processRegisteredMonitors, not the
      // first reg_mon itself.
      vDump.add(" Pointer to first registry monitor (0x"+ Long.toHexString(regAddressLong) + ")");
      vDump.add("");
    }

    int index = 0;
    monitor = DvMonitorsRepository.getRegMon(index);
    while (null != monitor)
    {
      // **** Step 3 ****
      long addrSysMon = monitor.getSysMon();
      // **** Step 4 ****
      long ownerAddress = monitor.getOwnerAddress();

      // **** Step 5 ****
      if (sType.equals(new String("dis ls")))
      {
        // For "dis ls", showReg prints the owner and both queues. That is why the queue output
        // below is skipped for this type.
        Vector regParams = showReg(monitor);
        vDump.addAll(regParams);
      }

      // **** Step 6 ****
      if (DvUtils.checkAddressInDump(as.createAddress(ownerAddress), as) && 0L != ownerAddress)
      {
        // **** Step 7 ****
        long monitorCount = 0;

        if ( DvConsole.theDump.getSystemType() == 4 )
        {
          monitorCount = DvUtils.getControlBlockFieldInt("sys_mon", "monitor_usecount",
                                                         addrSysMon, as);
        }
        else
        {
          monitorCount = DvUtils.getControlBlockFieldInt("sys_mon", "entry_count",
                                                         addrSysMon, as);
        }

        if (sType.equals(new String("javacore")))
        {
          vDump.add("2LKREGMON");
          vDump.add("    "+monitor.getName()+":"+
                    "owner \""+monitor.getOwnerName()+"\""+
                    " (0x"+Long.toHexString(addrSysMon)+")"+
                    ", entry count "+monitorCount);
        }
      }
      else
      {
        if (sType.equals(new String("javacore")))
        {
          vDump.add("2LKREGMON");
          vDump.add("    "+monitor.getName()+": <unowned>");
        }
      }

      // For other types, the queues follow the owner line here. For "dis ls", showReg has already
      // printed them.
      if (!sType.equals(new String("dis ls")))
      {
        waitAndEnterQ(sType, monitor, vDump);
      }

      monitor = DvMonitorsRepository.getRegMon(++index);
    }

    if (sType.equals(new String("javacore")))
    {
      vDump.add("NULL");
      vDump.add("");
    }

    if (sType.equals(new String("dis ls")))
    {
      vDump.add("");
    }

    DvUtils.writetoTrace("Exit:5 DvObjectsCommands.displaySysMonitorDump");
    return(vDump);
  }
//------------------------------------------------------------------------
  /**
   *
   * Processes the monitors: fills the repository with the inflated and registered
   * monitors, links blocked threads to the threads blocking them and records deadlocks.
   */

  public static void processMonitors(Vector localDump)
  {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.processMonitors");

    if (!monitorsProcessed)
    {

      localDump.add("\n\nAnalysis of Monitors started.... \n");

      // === Initialisation - fill dvMonitorsRepository with registered and inflated monitors.
      processInflatedMonitors();

      processRegisteredMonitors();

      // === detect deadlocks on monitors
      // Build links between monitors - monitors & threads

      for (int i = 0; i < DvThreadDetails.getThreadCount(); i++)
      {
        Object threadD = DvThreadDetails.getThreadDetailsByPosition(i);

        // Check for thread blocked (enter) on monitor
        long l = DvThreadDetails.getEnterMon(threadD);

        // A thread blocked on entry is matched by the sys_mon address. A waiting thread is matched
        // by the monitor's own address, which processMonitor records through addWaitMon. The two
        // lookups use different keys.
        if (l != 0)
        {
          DvMonitor m = DvMonitorsRepository.getMonitorBySysMon(Long.toHexString(l));
          if (m != null)
          {
            // The owner is looked up by its systhr address and may be null, in which case a null
            // blocking thread is recorded.
            DvThreadDetails.addBlockingThread(threadD, DvThreadDetails.getThreadDetailsBySysthr(Long.toHexString(m.getOwnerAddress())));
          }
        }
        //Check for thread waiting.
        l = DvThreadDetails.getWaitMon(threadD);
        if (l != 0)
        {
          DvMonitor m = DvMonitorsRepository.getMonitorByAddr(Long.toHexString(l));
          if (m != null)
          {
            Object t = DvThreadDetails.getThreadDetailsBySysthr(Long.toHexString(m.getOwnerAddress()));
            // If the monitor's owner cannot be resolved, the thread holding a flat lock on the
            // monitor's object is used instead. The object is read at its address minus ptrLength,
            // which is the key the scanner uses.
            if (t == null)
            {
              long ownerId = m.getObjectAddress();
              if (ownerId != 0L)
              {
                DvObject oD = DvObjectsCommands.scanner.getObjectDetails(ownerId - ptrLength);
                t = DvThreadDetails.getThreadDetailsById(Long.toHexString(oD.threadId));
              }
            }
            DvThreadDetails.addBlockingThread(threadD, t);
          }
        }
      }

      //Detects deadlocks and highlights them
      Object localTreadDetails=null;
      // Deadlock search. Each thread has at most one blocking thread, so following the blocking
      // links from any thread either ends at null or runs into a cycle. Each walk marks every
      // thread it visits as processed, so no thread starts a second walk.
      for (int i = 0; i < DvThreadDetails.getThreadCount(); i++)
      {
        localTreadDetails = DvThreadDetails.getThreadDetailsByPosition(i);

        if (!DvThreadDetails.getProcessed(localTreadDetails))
        {
          Object currentLookAt = localTreadDetails;

          // Each visit raises the thread's deadlock counter. The walk stops at the end of the
          // chain, at a thread an earlier walk already processed, or once the next thread's
          // counter has reached 3. On a cycle this last case is the one that ends the loop.
          do
          {
            //Increments by one the deadlock "complexity"...
            DvThreadDetails.incDeadlocked(currentLookAt);
            currentLookAt = DvThreadDetails.getBlockingThread(currentLookAt);
          }
          while (
               currentLookAt != null //Current thread does not have a blocking thread, we are not in deadlock
               && !DvThreadDetails.getProcessed(currentLookAt) // Current thread has not already been walked
               && DvThreadDetails.getDeadlocked(currentLookAt) < 3 //Stop once a thread has been walked more than once
               );

          // The chain ended at null, so there is no deadlock. Every thread on it was visited
          // exactly once, so one decrement each undoes this walk's increments.
          if (currentLookAt == null)
          {
            //Nothing do do on these threads, there are not in deadlock
            //we set the statut to processed and we decrement their deadlock complexity
            currentLookAt = localTreadDetails;
            while (currentLookAt != null)
            {
              DvThreadDetails.setProcessed(currentLookAt,true);
              DvThreadDetails.decDeadlocked(currentLookAt);
              currentLookAt = DvThreadDetails.getBlockingThread(currentLookAt);
            }
          }
          else
          {
            //One of the current threads is in deadlock, we just have to manage
            //the case where does this deadlock start...
            DvThreadDetails.decDeadlocked(currentLookAt);

            // The walk stopped on a thread an earlier walk handled, so this chain only joins a
            // known path. Its new threads are marked up to that point and no new deadlock is
            // recorded.
            if (DvThreadDetails.getProcessed(currentLookAt))
            {
              //Two differents paths in the "graph" have joined somewhere,
              //we just have to set their status to already processed
              //end stop there
              currentLookAt = localTreadDetails;
              while (true != DvThreadDetails.getProcessed(currentLookAt))
              {
                DvThreadDetails.setProcessed(currentLookAt,true);
                currentLookAt = DvThreadDetails.getBlockingThread(currentLookAt);
              }
            }
            else
            {
              //A deadlock has been detect, the first crossed deadlock is the start point
              Object start=currentLookAt;
              // The stop thread lies on the cycle. Marking from it until a processed thread is met
              // again goes once round the cycle and ends back at the start. Threads leading into
              // the cycle stay unmarked here.
              do
              {
                DvThreadDetails.setProcessed(currentLookAt,true);
                currentLookAt = DvThreadDetails.getBlockingThread(currentLookAt);
              }
              while (true != DvThreadDetails.getProcessed(currentLookAt));
              // One entry per cycle, holding the thread where the walk stopped.
              DvMonitorsRepository.getDeadlocksVector().
                             addElement(start);
            }
          }
        }
      }

      // This is set only after the analysis completes. Every display method checks it and skips
      // the repository fill and thread linking on later calls.
      monitorsProcessed = true;

      localDump.add("\nAnalysis of Monitors ended. \n");
    }


  } // endMethods processMonitors

//------------------------------------------------------------------------
  private void waitAndEnterQ(String type, DvMonitor monitor, Vector outString)
  {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.waitAndEnterQ");

    // Only "javacore", "dis ls" and "dis lo" produce lines. Any other type adds nothing.
    if (0L < monitor.getEnterSize())
    {
      if (type.equals(new String("javacore")))
      {
        outString.add("3LKENTERQ ");
        outString.add("       Waiting to enter:");
      }
      if (type.equals(new String("dis ls")) || type.equals(new String("dis lo")))
      {
        outString.add("            Waiting to enter:");
      }
      for (int j = 0; j < monitor.getEnterSize(); j++)
      {
        if (type.equals(new String("javacore")))
        {
          outString.add("3LKWAITENTER ");
          outString.add("          \""+monitor.getEnterName(j)+"\""+" (0x"+Long.toHexString(monitor.getEnterAddress(j))+")");
        }
        if (type.equals(new String("dis ls")) || type.equals(new String("dis lo")))
        {
          outString.add("              " +
                        DvUtils.rJustify(monitor.getEnterThreadID(j), 10) +
                        " \"" + monitor.getEnterName(j) + "\" ");
        }
      }
    }

    if (0L < monitor.getWaiterSize())
    {
      if (type.equals(new String("javacore")))
      {
        outString.add("3LKNOTIFYQ");
        outString.add("       Waiting to be notified:");
      }
      if (type.equals(new String("dis ls")) || type.equals(new String("dis lo")))
      {
        outString.add("            Waiting to be notified:");
      }
      for (int j = 0; j < monitor.getWaiterSize(); j++)
      {
        if (type.equals(new String("javacore")))
        {
          outString.add("3LKWAITNOTIFY");
          outString.add("          \""+monitor.getWaiterName(j)+"\""+" (0x"+Long.toHexString(monitor.getWaiterAddress(j))+")");
        }
        if (type.equals(new String("dis ls")) || type.equals(new String("dis lo")))
        {
          outString.add("              "+DvUtils.rJustify(monitor.getWaiterThreadID(j),10)+" "+
                        " \""+monitor.getWaiterName(j)+"\" ");

        }
      }

      DvUtils.writetoTrace("Exit:DvObjectsCommands.waitAndEnterQ");
      return;
    }
  } // endMethods waitAndEnterQ

//------------------------------------------------------------------------
  public Vector showReg(DvMonitor monitor)
  {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.showReg(MonDetails)");

    Vector outString = new Vector();

    outString.add("(0x" + Long.toHexString(monitor.getAddress()) + ") " +
                  monitor.getName());

    // The owner line is shown for any non-zero owner address, without the in-dump check used in
    // displaySysMonitorDump.
    if (0L != monitor.getOwnerAddress())
    {
      outString.add("    owned by thread "+DvUtils.rJustify(monitor.getOwnerThreadID(), 10)+" \""+
                    monitor.getOwnerName()+"\"");


    }
    // Always uses the "dis ls" layout, whatever the caller's type.
    waitAndEnterQ("dis ls", monitor, outString);
    outString.add("");

    DvUtils.writetoTrace("Exit:1 DvObjectsCommands.showReg(MonDetails)");
    return(outString);
  } // endMethods showReg


//------------------------------------------------------------------------
  /** Processes the inflated monitors table.
   *
   * <p>This routine will:
   * <ul>
   *   <li>locate the inflated monitors table;
   *   <li>process each monitor listed in the table</li>
   * </ul></p>
   */
  private static void processInflatedMonitors()
  {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.processInflatedMonitors");

    as = ((DvAddressSpace)DvUtils.getAPT(DvConsole.theDump,"A"));
    DvConsole.theDump.getSystemType();

    // **** Step 1 ****
    String dJvmLk = "_lkgldata";

    // [1.1]: Get the address of the Monitor Index control block
    long miCBPtrAddr =  DvUtils.getControlBlockField(dJvmLk,"micb",
                                                     Long.parseLong(DvUtils.getJVMHint(as, "LKGLOBALPTR"),16), as);

    // [1.2]: Get the address of the first element of the Monitor Index Table - 1
    long miCBTableAddr = DvUtils.getControlBlockField("monitor_index_cb_t","table",
                                                      miCBPtrAddr, as);

    // [1.3]: Get the number of elements in the Monitor Index Table
    long miCBElementCount = DvUtils.getControlBlockFieldInt("monitor_index_cb_t","count",
                                                            miCBPtrAddr, as);

    long geticb_monitor_addr=0;
    int miIndex=1;

    try {
      // Reads slot 0 of the table. Only a zero there lets processing continue, and the loop below
      // starts at slot 1.
      geticb_monitor_addr = as.readPointer(as.createAddress( miCBTableAddr )).getAddressAsLong();
    }
    catch (DvAddressException e) {
      DvUtils.writetoTrace("Continue:1 processInflatedMonitors DvAddressException");
      return;
    }

    long vectlocation=miCBTableAddr+ptrLength;

    if (geticb_monitor_addr != 0)
    {
      DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processInflatedMonitors(String, ObjectDetails)");
      return;
    }

    // Reads slots 1 to count-1. For example, a count of 5 with 4-byte pointers reads table+4
    // through table+16. A count of 0 or 1 reads nothing.
    while ( (miCBElementCount - miIndex) > 0 )
    {
      try
      {
        geticb_monitor_addr = as.readPointer(as.createAddress( vectlocation )).getAddressAsLong();
      }
      catch (DvAddressException e)
      {
        DvUtils.writetoTrace("Continue:3 DvObjectsCommands.processInflatedMonitors DvAddressException");
        miIndex++;
        vectlocation=vectlocation+ptrLength;
        continue;
      }
      DvMonitor monDet = new DvMonitor(geticb_monitor_addr, true, as);
      // Only monitors that are owned or have waiters are kept. Idle inflated monitors never reach
      // the repository.
      if (monDet.isOwnedOrWaitedOn())
      {
        /*
         * Gather all of the waitQ thread references
         */
        processMonitor(monDet);
        DvMonitorsRepository.addToInflatedMonList(monDet);
      }
      else
      {
        /*
         * This monitor is neither owned nor waited on, so it is not recorded.
         */
        DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processInflSub(long)");
      }
      miIndex++;
      vectlocation=vectlocation+ptrLength;
    }

    return;
  }
//------------------------------------------------------------------------
  /*
   * Processes the registered monitors.
   */
  private static void processRegisteredMonitors()
  {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.processRegisteredMonitors");

    String dJvmLk = "_lkgldata";
    long regAddressLong=0;
    String ownerName = "";

    as = ((DvAddressSpace)DvUtils.getAPT(DvConsole.theDump,"A"));

    try
    {
      // **** Step 1 ****
      regAddressLong = DvUtils.getControlBlockField(dJvmLk, "reg",
                                                    Long.parseLong(DvUtils.getJVMHint(as, "LKGLOBALPTR"),16), as);
      // The reg field is dereferenced once more to reach the first reg_mon.
      regAddressLong =(as.readPointer(as.createAddress(regAddressLong)).getAddressAsLong());
    }
    catch (DvAddressException dvAddressException) {
      DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processRegisteredMonitors DvAddressException in displaySysMonitorDump Unable to get the first reg_mon");
      return;
    }
    // Follows the reg_mon next links until a zero or an address outside the dump. Every registered
    // monitor is kept, whether or not it is in use.
    while ((regAddressLong != 0) && (DvUtils.checkAddressInDump(as.createAddress(regAddressLong), as)))
    {
      DvMonitor monDet = new DvMonitor(regAddressLong, false, as);
      processMonitor(monDet);
      DvMonitorsRepository.addToRegMonList(monDet);
      // next time through the loop, we'll process the next monitor.
      regAddressLong = DvUtils.getControlBlockField("reg_mon", "next", regAddressLong, as);
    } // end while

    DvUtils.writetoTrace("Exit:5 DvObjectsCommands.processRegisteredMonitors");
    return;
  }
//------------------------------------------------------------------------
  /** Process a single monitor
   *
   *
   */
  private static void processMonitor(DvMonitor monitor)
  {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.processMonitor(MonDetails monitor)");

    // The first wait queue is processed before the second one
    long waitQ = monitor.getWaitQ(0);
    // A monitor has two wait queues, walked in order 0 then 1. If queue 0 is empty the walk starts
    // on queue 1.
    long secondLoop = monitor.getWaitQ(1);
    int upto1st = 0;
    if (waitQ == 0L)
    {
      waitQ = secondLoop;
      upto1st = 1;
    }
    //Adding Waiters on this sys mon
    while (waitQ != 0L)
    {
      // get the thread address from the wait queue record
      long waitQThread = monitor.getWaitQThread(waitQ);
      //Add waiting thread in data structure. Beware, we do not build doubly-linked queue, we don't care.
      monitor.addWaiter(waitQThread);
      //Add thread to data structure tree if not already known
      Object threadD = DvThreadDetails.getThreadDetailsBySysthr(Long.toHexString(waitQThread));
      if (null == threadD)
      {
        // An unknown waiter gets a placeholder entry so later lookups by systhr find it, and a
        // warning goes to the trace.
        threadD = DvThreadDetails.createThreadDetails(waitQThread,
                                                      "Dummy!!!",
                                                      0L,
                                                      0L,
                                                      "Dummy!!!");

        DvUtils.trace("\n !!!!!WARNING!!!!!WARNING!!!!!WARNING!!!!!\n"+
                          "\t Lock analysis has detected a problem whereby ...\n"+
                          " The waitQ thread identified by  \""+ Long.toHexString(waitQThread)+"\"\n"+
                          " is specified in monitor with address 0x"+Long.toHexString(monitor.getAddress())+"\n"+
                          " and couldn't be located in threadsBySysthr\n"+
                          "\tThis may be due to a corrupted heap or (more likely)\n"+
                          "\ta dump taken during a GC cycle. Further errors likely for\n"+
                          "\tthis lock as control block addresses may be wrong."+
                          "\n !!!!!WARNING!!!!!WARNING!!!!!WARNING!!!!!\n",
                          0, true);


      }
      // Records the monitor address, which is the key processMonitors uses to find the monitor a
      // thread waits on.
      DvThreadDetails.addWaitMon(threadD, monitor.getAddress());
      //Next item in the list
      waitQ = monitor.getNextWaitQ(waitQ);

      // Switches to the second queue only once. upto1st stops a second switch, so the walk ends
      // when queue 1 ends.
      if (waitQ == 0L && upto1st == 0)
      {
        waitQ = secondLoop;
        upto1st = 1;
      }
    }
    return;
  }

//------------------------------------------------------------------------
  /** Displays the monitor information for the locked objects.
   * <p>All of the monitor information recorded is displayed in the style of
   * the parameter type passed.</p>
   */
   public Vector displayJavaObjMonDump(String sType)
   {
     DvUtils.writetoTrace("Entry:DvObjectsCommands.displayJavaObjMonDump(String)");

     Vector lockedObjMonDump = new Vector();

     /*
      * Print the header/title for this monitor dump
      */
     if (sType.equals(new String("javacore")))
     {
       lockedObjMonDump.add("1LKOBJMONDUMP");
       lockedObjMonDump.add("Java Object Monitor Dump (flat & inflated object-monitors):");
     }

     if (sType.equals(new String("dis ls")))
     {
       lockedObjMonDump.add("");
       lockedObjMonDump.add("Flat & Inflated Object-Monitors:");
     }

     int ltHashFullyPopulated = 0;
     Hashtable ltLBA = DvMonitorsRepository.getLockedObjectsByAddrHashtable();
     if (0 == ltLBA.size())
     {
       ltHashFullyPopulated = 1;
     }
     int index = 0;
     // Locked objects are fetched by consecutive index until the first null. Each value is also
     // the hashtable key for the object's details.
     Long aValue = DvGeneralSov.getLockedObject(index);

     /*
      * Process each of the objects that are locked - either with a flat lockword
      * or are referenced from an inflated monitor.
      */
     while (null != aValue)
     {
// *** Step 1 ***
       long ownerId = ((Long)aValue).longValue();

       DvObject oData = null;

// *** Step 2 ***
       if (1 == ltHashFullyPopulated)
       {
         oData = DvObjectsCommands.scanner.getObjectDetails(ownerId);
             /*
              * Make sure that when we come to print out the displayLockedObject stuff we find
              * the data already in the ltLBA hashtable.
              */
         ltLBA.put(aValue, oData);
       }
       else
       {
         oData = (DvObject)ltLBA.get(aValue);
       }

       // The table may lack an object, so it is read from the scanner and stored, keeping the
       // table filled for later lookups.
       if ( null == oData )
       {
         oData = DvObjectsCommands.scanner.getObjectDetails(ownerId);
         ltLBA.put(aValue, oData);
       }

// *** Step 4 ***
       /*
        * These will be the flat locked objects.
        */
       if (0L == oData.shapeBit)
       {
       /*
        * JAVACORE format displays flat locked objects
        */
         if (sType.equals(new String("javacore")))
         {
           lockedObjMonDump.add("2LKINFLATEDMON");
           lockedObjMonDump.add("    "+
                                oData.objectName + "@"+
                                Long.toHexString(oData.address) +
                                "/" + Long.toHexString(oData.address + 8));

           lockedObjMonDump.add("3LKINFLDETAILS");
           lockedObjMonDump.add("        locknflags " + Long.toHexString(oData.locknflags) +
                                " flat locked by thread ident " + oData.threadId +
                                ", entry count " + oData.entryCount);
         }
         /*
          * DIS LS format displays flat locked objects and the waiters of any inflated
          * monitors associated with this object.
          */
         if (sType.equals(new String("dis ls")))
         {
           DvThreadDetails.processThreads();

           Object ltData = DvThreadDetails.getThreadDetailsById(Long.toHexString(oData.threadId));
           if (ltData != null)
           {
             lockedObjMonDump.add("");
             lockedObjMonDump.add("    "+
                                  "(0x"+Long.toHexString(oData.address)+")" +
                                  " "+
                                  oData.objectName+
                                  " ");

             lockedObjMonDump.add("        flat locked by "+
                                  DvThreadDetails.getThreadID(ltData) +
                                  " \""+DvThreadDetails.getThreadName(ltData) + "\""+
                                  ", entry count " + oData.entryCount);
           }

           // Check for inflated lock workword entries with a reference to this object
           if (!monitorsProcessed)
           {
             // The inflated monitor list is needed below, so the analysis runs here if no earlier
             // call ran it.
             processMonitors(lockedObjMonDump);
           }

           int monitorIndex = 0;
           DvMonitor monDet = DvMonitorsRepository.getInflMon(monitorIndex);

           while (null != monDet)
           {
             // Only waiters are listed here, for inflated monitors whose object address equals
             // this object's address.
             if ( ( monDet.getObjectAddress() == oData.address )
                  &&
                  ( 0L < monDet.getWaiterSize() ) )
             {
               lockedObjMonDump.add("            Waiting to be notified:");
               for (int j = 0; j < monDet.getWaiterSize(); j++)
               {
                 lockedObjMonDump.add("              "+
                                      DvUtils.rJustify("0x" + monDet.getWaiterThreadID(j), 10) +
                                      " \""+monDet.getWaiterName(j)+"\" ");
               }
             }
             monDet = DvMonitorsRepository.getInflMon(++monitorIndex);
           }
         }
       }
       /*
        * These will be the inflated monitors referenced from some objects
        */
       else
       {
       /*
        * JAVACORE format displays inflated object monitors
        */
         if (sType.equals(new String("javacore")))
         {
           lockedObjMonDump.add("2LKINFLATEDMON");
           lockedObjMonDump.add("    "+
                                oData.objectName + "@"+
                                Long.toHexString(oData.address) +
                                "/" + Long.toHexString(oData.address + 8));
           lockedObjMonDump.add("3LKINFLDETAILS");
           lockedObjMonDump.add("        locknflags " + Long.toHexString(oData.locknflags) +
                                " Monitor inflated infl_mon 0x"+Long.toHexString(oData.inflMon));
         }
         /*
          * DIS LS format displays just the objects that have inflated monitors
          */
         if (sType.equals(new String("dis ls")))
         {
           lockedObjMonDump.add("");
           // The object is passed with type "dis lo".
           Vector ltVector = DvMonitorsRepository.displayMonitorPoolDump(
                             "dis lo", oData);
           lockedObjMonDump.addAll(ltVector);
         }
       }

       /*
        * End of processing for a given Locked Object
        */
       aValue = DvGeneralSov.getLockedObject(++index);
     } /* end of while - processing each lockedObject */

     DvUtils.writetoTrace("Exit:1 DvObjectsCommands.displayJavaObjMonDump(String)");
     return lockedObjMonDump;
   } /* end of displayJavaObjMonDump */
//------------------------------------------------------------------------
} // end of DvMonitorsSov
