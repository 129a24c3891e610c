/*
 * Supplies the field paths for the windows layout, where each queue node is a sys_thread record.
 * The head is read from monitor_waiter and the links from next_waiter.
 */
package com.ibm.dtfj.sov.java.imp.windows;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeImpl;

public class SystemMonitor extends com.ibm.dtfj.sov.java.imp.SystemMonitor{

	public SystemMonitor(long systemMonitorAddress, JavaRuntimeImpl jvm,	AddressSpaceProxy context) throws CorruptDataException
	{
		super(systemMonitorAddress, jvm, context);
		ownerSpec = "(Long)monitor_owner";
		entryCountSpec = "entry_count";
		nextWaiterSpec = "(Long)next_waiter";
		waiterNodeSpec = "sys_thread";
		// Sharing this String object makes the base walk treat each node address as the waiting
		// thread.
		waitingThreadSpec = waiterNodeSpec;
		monitorWaiterSpec = waiterNodeSpec;
		notifyQueueHeadSpec = "(Long)monitor_waiter";
	}
}
