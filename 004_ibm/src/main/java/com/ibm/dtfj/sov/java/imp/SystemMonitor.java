/*
 * Reads a virtual machine system monitor from a memory image, through a DataObject placed at the
 * monitor's address and field paths that a platform subclass sets in its constructor. getInstance
 * picks that subclass by reflection from the platform name. The owner and entry count are read
 * afresh on each call. The waiter queue is walked once, on the first call to either waiter getter,
 * and its threads are split into enter and notify lists by each thread's enter flag.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.java.JavaThreadProxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Vector;

public abstract class SystemMonitor {

    /**
     * Guards parseNotifyWaiters so that the walk fills both lists at most once per instance.
     */
    protected boolean notifyWaitersParsed = false;
    // these vectors are lists of JavaThreadProxy's
    protected Vector enterWaiters = new Vector();
    protected Vector notifyWaiters = new Vector();
    /**
     * Placed over "sys_mon" at the monitor address; equals, hashCode and getID all go through it.
     */
    protected DataObject systemMonitorDO;
    protected JavaRuntimeImpl jvm;
    protected AddressSpaceProxy context;
    
    /**
     * Field paths read through the DataObjects; they stay null until the subclass constructor sets
     * them after super returns.
     */
    protected String ownerSpec;
	protected String entryCountSpec;				
	protected String monitorWaiterSpec;				
	protected String notifyQueueHeadSpec;				
	protected String waitingThreadSpec;
	protected String nextWaiterSpec;
	protected String waiterNodeSpec;
    
				
    protected SystemMonitor (long systemMonitorAddress, JavaRuntimeImpl jvm, AddressSpaceProxy context) throws CorruptDataException {
    	this.jvm = jvm;
    	this.context = context;
    	systemMonitorDO = new DataObject(null, "sys_mon", context);
    	systemMonitorDO.setAddress(systemMonitorAddress);
    }

    public JavaThreadProxy getOwner() throws CorruptDataException {

        try {
			// The owner is stored as a system thread pointer; it is mapped to its execenv and then
			// to the Java thread.
			Long sysThread = systemMonitorDO.getReader().getLong(ownerSpec);
			Long execenv = jvm.getExecenvForThread(sysThread);    	
			return jvm.getJavaThread(execenv);
		} catch (MemoryAccessException e) {
			// The memory error is reported as corrupt data at the failing pointer, with the
			// original kept as cause.
			CorruptDataException cde = new CorruptDataException(new CorruptDataImpl(e.getPointer(), "Memory access exception: " + e.getMessage()));
			cde.initCause(e);
			throw cde;
		}
    }

    public int getEntryCount() throws MemoryAccessException, CorruptDataException {
        return systemMonitorDO.getReader().getInteger(entryCountSpec);
    }

    // take the process waiter queue and turn it into a java vector
    protected synchronized void parseNotifyWaiters() throws CorruptDataException, MemoryAccessException {
    	// The flag is set before the walk, so the queue is parsed once only. After a failure
    	// partway the getters list the failure after the waiters already found.
    	if(notifyWaitersParsed) return;
        notifyWaitersParsed = true;
        // A single DataObject is reused for every node by moving its address.
        DataObject monitorWaiterDO = new DataObject(null, waiterNodeSpec, context);
        long thisWaiterNode = systemMonitorDO.getReader().getLong(notifyQueueHeadSpec);
        // The queue is circular: the walk ends when the next pointer is 0 or returns to the head,
        // so for nodes A, B linking back to A it visits A and B and then stops.
        long firstWaiterNode = thisWaiterNode;
        while (thisWaiterNode != 0) 
        {
            Long sysThread = null;

            monitorWaiterDO.setAddress(thisWaiterNode);
            // This is a reference test: it holds when the subclass assigns the same String object
            // to both fields, and then the node address itself is taken as the system thread.
            if (waiterNodeSpec == waitingThreadSpec) {
            	sysThread = new Long(thisWaiterNode);
            } else {
            	sysThread = monitorWaiterDO.getReader().getLong(waitingThreadSpec);
            }
            
            Long thisWaiterExecenv = jvm.getExecenvForThread(sysThread);    	
            // A waiter with no execenv is skipped, and the walk goes on to the waiters after it.
            if (thisWaiterExecenv != null) {
                JavaThreadProxy javaThread = jvm.getJavaThread(thisWaiterExecenv);
                // Threads flagged as entering the monitor go to the enter list; all others go to
                // the notify list.
                if(javaThread.getLkmonitor_enter()==true)
                	addEnterWaiter(javaThread);
                else
                	addNotifyWaiter(javaThread);
            }
            
            thisWaiterNode = monitorWaiterDO.getReader().getLong(nextWaiterSpec);
            if (thisWaiterNode == firstWaiterNode) {
                thisWaiterNode = 0;
            }
        }
    }

    public void addNotifyWaiter()
    {
    }

    public Iterator getNotifyWaiters() {
        Vector excpVec;
        // Parse failures are not rethrown; the iterator covers the waiters collected before
        // the failure, followed by a corrupt-data entry.
        try {
			// Whichever of the two getters is called first runs the walk for both lists.
			parseNotifyWaiters();
		} catch (CorruptDataException e) {
            excpVec = new Vector(1);
			excpVec.add(e.getCorruptData());
			return failedParse(notifyWaiters, excpVec);
		} catch (MemoryAccessException e) {
            excpVec = new Vector(1);
			// The failing pointer and message become a corrupt-data entry in the list.
			excpVec.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
			return failedParse(notifyWaiters, excpVec);
		}
        return notifyWaiters.iterator();
    }

    /**
     * This handles errors the same way as getNotifyWaiters and uses the same single walk.
     */
    public Iterator getEnterWaiters() {
        Vector excpVec;
        try {
			parseNotifyWaiters();
		} catch (CorruptDataException e) {
            excpVec = new Vector(1);
			excpVec.add(e.getCorruptData());
			return failedParse(enterWaiters, excpVec);
		} catch (MemoryAccessException e) {
            excpVec = new Vector(1);
			excpVec.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
			return failedParse(enterWaiters, excpVec);
		}
        return enterWaiters.iterator();
    }

    // The walk is not repeated, so the failure stays in both lists, after the waiters found.
    private synchronized Iterator failedParse(Vector waiters, Vector excpVec) {
        // The entry goes into both lists, so the other getter also reports it on later calls.
        notifyWaiters.addAll(excpVec);
        enterWaiters.addAll(excpVec);
        return waiters.iterator();
    }
    
    public void addNotifyWaiter(JavaThreadProxy javaThread) {
    	notifyWaiters.add(javaThread);
    }
    
    protected void addEnterWaiter(JavaThreadProxy javaThread) {
    	enterWaiters.add(javaThread);
    }
    
    public static SystemMonitor getInstance(long systemMonitorAddress, JavaRuntimeImpl jvm, AddressSpaceProxy context)
    {
        // load the platform-specific subclass named after the address space's platform
        String packageName = jvm.getClass().getPackage().getName();
        String platform = context.getPlatformName();
        String className = packageName + "." + platform + ".SystemMonitor";
    	try {
    		Class platformClass = Class.forName(className);
    		// The subclass must declare a public constructor with exactly these parameter types:
    		// long, JavaRuntimeImpl, AddressSpaceProxy.
    		Class[] constructorDef = {long.class, Class.forName("com.ibm.dtfj.sov.java.imp.JavaRuntimeImpl"), 	
    				Class.forName("com.ibm.dtfj.sov.image.AddressSpaceProxy")};
    		Constructor platformClassConstructor = platformClass.getConstructor(constructorDef);
    		Object[] constructorArgs = {new Long(systemMonitorAddress), jvm, context};
    		SystemMonitor systemMonitor = (SystemMonitor)platformClassConstructor.newInstance(constructorArgs);
    		return systemMonitor;
		} catch (Exception e) {
			// Runtime exceptions pass through as they are. Checked ones, such as a class or
			// constructor that cannot be found, are wrapped. When the constructor itself throws,
			// its stack trace is printed to stderr first.
			if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			}
			RuntimeException re = new RuntimeException("Exception " + e);
			re.initCause(e);
			if (e instanceof InvocationTargetException) {
				((InvocationTargetException)e).getTargetException().printStackTrace(System.err);
			}
			throw re;
		}
	}

	/**
	 * Both hashCode and equals defer to the DataObject, so they stay consistent with each other.
	 */
	public int hashCode() {
		return systemMonitorDO.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof SystemMonitor) {
			return ((SystemMonitor)obj).systemMonitorDO.equals(systemMonitorDO);
		}
		return false;
	}
	
	public long getID ()
	{
		// The value returned is the monitor address given to the constructor.
		return systemMonitorDO.getAddress();
	}

}
