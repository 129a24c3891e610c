package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.plugins.DvGeneralSov;
import com.ibm.jvm.dump.plugins.DvObjectsCommands;

import java.util.Vector;

/**
 * DvMonitor
 * class to hold the details of an Inflated or Reg Monitor
 */
public class DvMonitor {

	/**
	 * Only the constructor fills the addresses, owner and enter lists. The add... methods change
	 * just the name, object, owner or waiter data they are given.
	 */
	private String category;
	private long monAddr = 0; //inflatable monitor addr
	private long sysMon = 0;  //system monitor addr
	private long ownerAddr = 0; // address of the thread that owns this monitor
	private long waitQ1 = 0;  //first wait queue
	private long waitQ2 = 0;  //second wait queue
	private String ownerThreadID = null;
	private String ownerName = null;
	private Vector waiterAddr = new Vector(); // Vector of waiting threads addr
	private Vector waiterThreadID = new Vector(); // Vector of waiting threads IDs
	private Vector waiterName = new Vector(); // Vector of waiting threads names
	private Vector enterAddr = new Vector(); // threads that may enter the monitor if it becomes available
	private Vector enterThreadID  = new Vector(); //threads that may enter the monitor if it becomes available and their IDs
	private Vector enterName = new Vector(); // threads that may enter the monitor if it becomes available and their names
    private long objectAddr = 0;
    private String nameTag = null;

	/**
	 * Starts at 4 but the constructor always replaces it with DvUtils.pointerLength(). So the
	 * object lookup below steps back by the real pointer size.
	 */
	int ptrLength = 4;
	private DvAddressSpace as;
    private DvThreadDetails dvThreadDetails;


	// constructor for inflated & reg
	public DvMonitor(long addr, boolean inflatable, DvAddressSpace asIn) {

		DvUtils.writetoTrace("DvMonitor constructor (long "+addr+")");
		ptrLength = DvUtils.pointerLength();
		long nameAddr = 0;
		this.as = asIn;
		// make sure the thread details are processed so the thread structure can be filled in
		DvThreadDetails.processThreads();

		this.monAddr = addr;

		if (inflatable) {

		 	//find the monitor data
			sysMon = DvUtils.getControlBlockField("infl_mon", "_sysmon", addr, as);
			objectAddr = DvUtils.getControlBlockField("infl_mon", "object", addr, as);

			// The known-object check uses one pointer length below the object field. With 8-byte
			// pointers, an object field of 0x1008 is checked at 0x1000. If no object is found
			// there, nameTag stays null.
			if (DvObjectsCommands.checkForKnownObject(objectAddr - this.ptrLength)) {
				//need to call processObjectName passing objectAddr and use the returned name
			    nameTag = DvGeneralSov.processObjectName(objectAddr, this.as, null, new ReaderProxy(this.as));
			} else {
				DvUtils.writetoTrace("DvMonitor warning: unknown object at: 0x" +Long.toHexString(objectAddr - this.ptrLength));
			}

		} else {  // regular
			
		 	//find the monitor data
			sysMon = DvUtils.getControlBlockField("reg_mon", "mid", addr, as);  // sysmon

			nameAddr = DvUtils.getControlBlockField("reg_mon", "name", addr, as);  // name ptr
		
		 	//find the name of the regular monitor
			try{
				// Up to 256 bytes are read at the name pointer. If the address cannot be read,
				// nameTag stays null.
				nameTag = DvUtils.getStringFromBytes(as.readBytes(as.createAddress(nameAddr),256));
		 	} catch(DvAddressException e) { 
                DvUtils.writetoTrace("DvMonitor warning: DvAddressException nameTag");
            }
	 	} //endif inflated or reg

		// Every monitor is registered by its own address, including those whose system monitor is
		// 0. DvMonitorsRepository must have been constructed first, or this table is null.
		DvMonitorsRepository.monitorsByAddr.put(Long.toHexString(addr),this);   // this = DvMonitor

		// With no system monitor there is no owner, wait queue or enter list to read. The monitor
		// is also left out of monitorsBySysmon.
		if (this.sysMon == 0) {

				return;
		}

		// For type -1 or any unknown type, only a trace is written. Owner and both queues stay 0,
		// so the monitor looks neither owned nor waited on.
		int system = DvConsole.theDump.getSystemType();
		switch (DvConsole.theDump.getSystemType()) {
			case -1 : DvUtils.writetoTrace("DvMonitor warning:  Error SYSTEM IS UNKNOWN ("+ system+")");
						   break;
			case 1 : //classic
			        //owner
					ownerAddr = DvUtils.getControlBlockField("sys_mon", "monitor_owner", sysMon, as);
					//wait q1 this is a list
					waitQ1 = DvUtils.getControlBlockField("sys_mon", "monitor_waiter", sysMon, as);
					break;
			case 2 : //J9
			case 3 : //J9 64
					//owner
					ownerAddr = DvUtils.getControlBlockField("sys_mon", "monitor_owner", sysMon, as);
					//wait q1 this is a list
					waitQ1 = DvUtils.getControlBlockField("sys_mon", "mwait_queue", "head", sysMon, as);
					break;
			// Only J9Z dumps fill the second wait queue. On other types waitQ2 stays 0.
			case 4 : // J9Z
					//owner
					ownerAddr = DvUtils.getControlBlockField("sys_mon", "monitor_owner", sysMon, as);
					//wait q1 this is a list
					waitQ1 = DvUtils.getControlBlockField("sys_mon", "enter_waitq", "queue", sysMon, as);
					//wait q2 this is a list
					waitQ2 = DvUtils.getControlBlockField("sys_mon", "sleep_waitq", "queue", sysMon, as);
					break;
			default : DvUtils.writetoTrace("DvMonitor warning: Error SYSTEM IS UNKNOWN ("+	system+")");
						   break;
		}
		// Entering threads are only gathered when the monitor has an owner. Every thread is
		// compared, so if several match the owner, the last one's name and ID win.
		if (ownerAddr != 0) {
			//have owner find the name and ID, the thread that also entered
			for(int threadNo = 0; threadNo < DvThreadDetails.getThreadCount(); threadNo++) {
				Object refObj = DvThreadDetails.getThreadDetailsByPosition(threadNo);
				if (ownerAddr == DvThreadDetails.getSysThr(refObj)) { //get the owner data
					ownerName = DvThreadDetails.getThreadName(refObj);
					ownerThreadID = DvThreadDetails.getThreadID(refObj);
				}
				//does this thread enter the monitor
				long threadEntersAddr = DvThreadDetails.getEnterMon(refObj);
				if (threadEntersAddr == sysMon) {
					addEnter(DvThreadDetails.getSysThr(refObj));	
				} //endif enter
			} //next threadNo
		} //endif ownerAddr

		// A later monitor with the same system monitor replaces the earlier entry.
		DvMonitorsRepository.monitorsBySysmon.put(Long.toHexString(sysMon),this);   // this = DvMonitor

	} // end constructor

	// is the monitor current being owned or waited for
    public boolean isOwnedOrWaitedOn() {
        // The OR is non-zero exactly when at least one of the three addresses is non-zero.
        if ((ownerAddr | waitQ1 | waitQ2) != 0) {
            return true;
        } else {
            return false;
        }
    } // end isOwnedOrWaitedOn


	// get monitor address
	public long getAddress() {
		 return monAddr;
	}

	// add name to monitor data 
	public void addName(String name) {
		nameTag = name;
	}

	// get monitor name associated with object
	public String getName() {
		return nameTag; 
	}

	// add system monitor   
	public void addSysMon(long addr) {
		sysMon = addr;
	}

	// get system monitor   
	public long getSysMon() {
		return sysMon;
	}

	// get the address of a wait queue controlblock using index 0..1	
	//    returns 0 if no waiting threads are waiting on this queue
	public long getWaitQ(int index) {
        // Any index other than 0 returns the second queue, e.g. 1 or 7.
        return (index == 0 ? waitQ1 : waitQ2);
	}


	// get the address of the next waiter
	// return address of next control block address 
	public long getNextWaitQ(long waitQ) {
		// An unknown system type gives 0, the same value as the end of a queue.
		long nextWQ = 0;
   		switch (DvConsole.theDump.getSystemType()) {
			case 1 : // classic  
				nextWQ = DvUtils.getControlBlockField("sys_thread", "next_waiter", waitQ, as); 
				break;
			case 2 : // J9
			case 3 : // J9 64bit
				nextWQ = DvUtils.getControlBlockField("monitor_waiter", "next", waitQ, as); 
				break;
			case 4 : // J9Z
				nextWQ = DvUtils.getControlBlockField("condq", "Next", waitQ, as); 
				break;
	        default: nextWQ = 0;
		}
   		return nextWQ;
	}

	// get the address of the thread associated with this queue entry
	public long getWaitQThread(long waitQ) {
		long thread = 0;
   		switch (DvConsole.theDump.getSystemType()) {
			case 1 : // classic   
				// On classic dumps the queue entry is the thread block itself, so its address is
				// the thread address.
				thread = waitQ; 
				break;
			case 2 : // J9
			case 3 : // J9 64bit
				thread = DvUtils.getControlBlockField("monitor_waiter", "waiting_thread", waitQ, as); 
				break;
			case 4 : // J9Z
				thread = DvUtils.getControlBlockField("condq", "thread", waitQ, as); 
				break;
	        default: thread = 0;
		}
		return thread;
	}

	// add java object name/address to the monitor data
	public void addObject(long addr, String objName) {
		 objectAddr = addr; 
		 nameTag = objName;
	}

    public long getObjectAddress() {
        return objectAddr;
    } //getObjectAddress

    public String getObjectName() {
        return nameTag;
    } //getObjectName


	// add owner data   
	public void addOwner(String monName, String theThreadID) {
	    this.ownerName = monName;
	    this.ownerThreadID = theThreadID;
	}

	// get owner name
	public String getOwnerName() {
	    return ownerName;
	}

	// get owner threadID
	public String getOwnerThreadID() {
	    // Returns "" instead of null when no owner was matched.
	    if (this.ownerThreadID == null) return "";
	    else return this.ownerThreadID;
	}

	// get owner address
	public long getOwnerAddress() {
	    return ownerAddr;
	}

	// add waiter data   
	public void addWaiter(long thread) {
		// The key is Long.toHexString form: lowercase with no 0x. Threads not found are dropped,
		// so the three waiter vectors always stay the same length and index-aligned.
		Object refObj = DvThreadDetails.getThreadDetailsBySysthr(Long.toHexString(thread));
		if (refObj != null) {
			waiterAddr.add(new Long(thread));
			waiterName.add(DvThreadDetails.getThreadName(refObj));
			waiterThreadID.add(DvThreadDetails.getThreadID(refObj));
		} 
	}

	// get the address of waiter thread
	public long getWaiterAddress(int index) {
		// An index past the end gives 0, but a negative index throws. getWaiterName and
		// getWaiterThreadID do no range check.
		if (index >= waiterAddr.size()) return 0;
		else {
			return ((Long)waiterAddr.elementAt(index)).longValue();
		}
	}

	// get the name of a waiting thread
	public String getWaiterName(int index) {
		return (String)waiterName.elementAt(index);
	}

	// get the threadID of a waiting thread
	public String getWaiterThreadID(int index) {
		if (waiterThreadID.elementAt(index) == null) return "";
	    else return (String)waiterThreadID.elementAt(index);
	}

	// get the number in the waiter queue 
	public long getWaiterSize() {
		return waiterAddr.size();
	}

	// add thread which enters monitor (when it becomes available) data   
	public void addEnter(long thread) {
		// Same rule as addWaiter: unknown threads are skipped so the enter vectors stay aligned.
		Object refObj = DvThreadDetails.getThreadDetailsBySysthr(Long.toHexString(thread));
		if (refObj != null) {
			enterAddr.add(new Long(thread));
			enterName.add(DvThreadDetails.getThreadName(refObj));
			enterThreadID.add(DvThreadDetails.getThreadID(refObj));
		}
		
	}

	// get the address of thread which enters monitor (when it becomes available)
	public long getEnterAddress(int index) {
		if (index >= enterAddr.size()) return 0;
		return ((Long)enterAddr.elementAt(index)).longValue();
	}

	// get the name of a thread which enters monitor (when it becomes available)
	public String getEnterName(int index) {
		return (String)enterName.elementAt(index);
	}

	// get the threadID of a thread which enters monitor (when it becomes available)
	public String getEnterThreadID(int index) {
		if (enterThreadID.elementAt(index) == null) return "";
	    else return (String)enterThreadID.elementAt(index);
	}

	// get the number in the entering queue 
	public long getEnterSize() {
		return enterAddr.size();
	}

	/**
	 ** toString
	 **/
	public String toString() {
		// Thread IDs and the enter lists are not included in this text.
		return	"inflMonAddr "+Long.toHexString(monAddr)+	//inflatable monitor addr
				"\nsysMon "+Long.toHexString(sysMon)+   	//system monitor addr
				"\nwaitQ1 "+Long.toHexString(waitQ1)+	//first wait queue
				"\nwaitQ2 "+Long.toHexString(waitQ2)+		//second wait queue
				"\nownerAddr "+Long.toHexString(ownerAddr)+ 		// address of thread that owns this monitor
				"\nownerName "+ownerName+  					// name of thread that owns this monitor
				"\nwaiterAddr "+waiterAddr+ 					// vector of waiting threads addr
				"\nwaiterName "+waiterName+  				// Vector of waiting threads names
				"\nobjectAddress "+Long.toHexString(objectAddr)+	
				"\nobjectName "+nameTag+ 					// object name from monitor data
				"\n\n";
	} // end toString()

} //end class
