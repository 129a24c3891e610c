/*
 * Exposes an address space as a process, taking its threads and Java status from the space's TCB
 * list. getThreads keeps only TCBs of a known type, and isJava is true once any TCB is Java. A
 * null TCB list counts as having no threads. The signal, current thread and environment data are
 * fixed answers.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvEnvData;
import com.ibm.jvm.dump.format.DvLoaded;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvThread;

import java.util.Vector;

public class Process extends DvProcess {
	AddressSpace addressSpace;
	public DvAddressSpace getAddressSpace() {return addressSpace;}
	public String id() {return addressSpace.id();}

	public DvThread[] getThreads() {
		Tcb[] t = addressSpace.tcbs();
		if (t == null) return new DvThread[0];
		Vector v = new Vector();
		for (int i = 0; i < t.length; i++) {
			Tcb tcb = t[i];
			if (tcb.isKnownType()) v.add(tcb);
		}
		// The empty DvThread array makes toArray return a DvThread[] so the cast succeeds.
		DvThread[] threads = (DvThread[]) v.toArray(new DvThread[0]);
		return threads;
	}
	
	public boolean isJava(){
		Tcb[] t = addressSpace.tcbs();
		if (t == null) return false;
		for (int i = 0; i < t.length; i++) {
			Tcb tcb = t[i];
			if (tcb.isJava()) return true;
		}
		return false;
	}
	public String getSignal() {return "Unknown";}
	public DvThread getCurrentThread(){ 
		return null;
	}
	public DvEnvData getEnvData() { return null;}
	public DvLoaded getLoaded() { throw new Error("unimplemented method");}
	Process(AddressSpace addressSpace) {
		this.addressSpace = addressSpace;
	}

}
