/*
 * Walks a z/OS system monitor's enter-wait queue in the dump and turns each waiting native thread
 * into a Java thread. The constructor sets the field paths for this monitor layout, and
 * parseEnterWaiters reads through them. parseEnterWaiters follows the circular queue from its head
 * node until it comes back to the first node or meets a zero pointer, and it does this at most
 * once per instance. getEnterWaiters runs that parse, adds any failure to the waiter list as
 * corrupt data, and then returns the superclass iterator.
 */
package com.ibm.dtfj.sov.java.imp.zos;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.java.JavaThreadProxy;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeImpl;

import java.util.Iterator;
import java.util.Vector;

public class SystemMonitor extends com.ibm.dtfj.sov.java.imp.SystemMonitor
{
	private String enterQueueHeadSpec;

	public SystemMonitor (long systemMonitorAddress,
						  JavaRuntimeImpl jvm, 
						  AddressSpaceProxy context) 
		throws CorruptDataException
	{
		super (systemMonitorAddress, jvm, context);

		// Field paths for this monitor layout; waiterNodeSpec, waitingThreadSpec and
		// nextWaiterSpec are also read by parseEnterWaiters, and enterQueueHeadSpec is read only
		// there.
		ownerSpec = "(Long)monitor_owner";
		entryCountSpec = "monitor_usecount";
		monitorWaiterSpec = "condq";
		notifyQueueHeadSpec = "sleep_waitq.(Long)queue";
		waitingThreadSpec = "(Long)thread";
		nextWaiterSpec = "(Long)Next";
		waiterNodeSpec = "condq";
		enterQueueHeadSpec = "enter_waitq.(Long)queue";
	}

	private boolean enterWaitersParsed = false;
    protected synchronized void parseEnterWaiters() 
		throws CorruptDataException, MemoryAccessException
	{
		if (enterWaitersParsed)
			return;
		// The flag is set before the walk, so a parse that fails part way is not retried and a
		// later getEnterWaiters call adds no second corrupt-data record.
		enterWaitersParsed = true;

		// Made with no address and moved to each queue node in turn, so one DataObject serves the
		// whole walk.
		DataObject monitorWaiterDO = new DataObject (null, 
													 waiterNodeSpec,
													 context);
		long thisWaiterNode = systemMonitorDO.getReader().getLong (enterQueueHeadSpec);
		long firstWaiterNode = thisWaiterNode;
		while (thisWaiterNode != 0l)
		{
			Long sysThread = null;
			monitorWaiterDO.setAddress (thisWaiterNode);
			sysThread = monitorWaiterDO.getReader().getLong (waitingThreadSpec);
			Long thisWaiterExecenv = jvm.getExecenvForThread (sysThread);

			// A waiter whose thread has no execenv is skipped, and the walk goes on to the waiters
			// after it.
			if (thisWaiterExecenv != null)
				addEnterWaiter (jvm.getJavaThread (thisWaiterExecenv));

			thisWaiterNode = monitorWaiterDO.getReader().getLong (nextWaiterSpec);
  		    // The queue is circular, so reaching the first node again ends the walk just as a zero
  		    // pointer does.
  		    if (thisWaiterNode == firstWaiterNode)
  		    	thisWaiterNode = 0L;
		}
	}

	/**
	 * Inserts at index 0, so the waiter added last comes first in the list.
	 */
	public void addNotifyWaiter (JavaThreadProxy javaThread)
	{
		// add waiter to head of list
		notifyWaiters.add (0, javaThread);
	}

	/**
	 * Parse errors are caught here, and the iterator lists a corrupt-data record describing the
	 * failure after the waiters found.
	 */
	public Iterator getEnterWaiters()
	{
		try 
		{
			parseEnterWaiters();
		} 
		catch (CorruptDataException e)
		{
			enterWaiters.add (e.getCorruptData());
		}
		catch (MemoryAccessException e)
		{
			// A memory fault becomes a corrupt-data record built from the failing pointer and
			// message, so both kinds of failure show up the same way in the iterator.
			enterWaiters.add (new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}	
		return super.getEnterWaiters();
	}
}
