package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaThread;

/* does not extend com.ibm.dtfj.sov.image.Member; */
public interface JavaThreadProxy extends JavaThread {	
	/** Whether this threads lkmonitor_enter field is set. */
	boolean getLkmonitor_enter()
		throws MemoryAccessException, CorruptDataException;
}
