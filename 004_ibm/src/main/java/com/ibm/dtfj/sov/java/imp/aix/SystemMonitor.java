/*
 * Supplies the field paths for the aix layout. The queue head is at mwait_queue.head, and each
 * monitor_waiter node holds its thread in waiting_thread and the next node in next.
 */
package com.ibm.dtfj.sov.java.imp.aix;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeImpl;

public class SystemMonitor extends com.ibm.dtfj.sov.java.imp.SystemMonitor{

	public SystemMonitor(long systemMonitorAddress, JavaRuntimeImpl jvm,	AddressSpaceProxy context) throws CorruptDataException
	{
		super(systemMonitorAddress, jvm, context);
		ownerSpec = "(Long)monitor_owner";
		entryCountSpec = "entry_count";
		monitorWaiterSpec = "(Long)waiting_thread";
		notifyQueueHeadSpec = "mwait_queue.(Long)head";
		waitingThreadSpec = "(Long)waiting_thread";
		nextWaiterSpec = "(Long)next";
		waiterNodeSpec = "monitor_waiter";
	}
}
