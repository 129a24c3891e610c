/*
 * Locates a dump's trace data from the current thread's execution environment and reports whether
 * trace was on. The constructor follows execenv to the JVM and its DgData, then picks one of two
 * layouts. It keeps the chosen structure, its file header and the matching buffer type name in the
 * fields for other plugin code to read.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;

/***********************************************************************************************************************
	SovTraceObject
 **********************************************************************************************************************/
public class SovTraceObject
	{
	CTypeObject traceFileHeader;
	CTypeObject traceData;
	/**
	 * Either utTraceBuffer or DgTraceBuffer, matching the layout the constructor found.
	 */
	String      traceBufferName;

	SovTraceObject(DvAddressSpace apt)
		{ // obtain DgData
			DvThread   thread = (DvThread)DvUtils.getAPT( DvConsole.getCurrentDump(), "T");
			CTypeObject execEnv = new CTypeObject( "execenv", thread.eeAddress(), apt );
			CTypeObject jvmPtr = execEnv.getField("jvmP").deReference(); 
			CTypeObject vmVarsFacadeSdkUserD = jvmPtr.getField("facade.dg.dataP").deReference("DgData");
			
			// A null utGlobalDataP field selects the layout where DgData itself holds the trace
			// header.
			if ((traceData = vmVarsFacadeSdkUserD.getField("utGlobalDataP")) != null)
				{ // trace data held in utGlobalData
					traceData = traceData.deReference();
					traceFileHeader = traceData.getField("traceHeader").deReference("utTraceFileHdr");
					traceBufferName = "utTraceBuffer";
				}
			else
				{ // trace data held directly in DgData
					traceData = vmVarsFacadeSdkUserD;
					traceFileHeader = traceData.getField("traceHeader").deReference("TraceFileHeader");
					traceBufferName = "DgTraceBuffer";
				}
		}

	/***********************************************************************************************************************
		isEnabled - 
		@return	true if trace is enabled in the dump
	 **********************************************************************************************************************/
	public boolean isEnabled()
		{
			try
			{
				// Trace counts as enabled when the traceGlobal pointer is non-zero.
				if (DvTraceFmtPlugin.readPtrAsLong(traceData.getField("traceGlobal")) != 0)
					return true;
					
				return false;
			}
			catch (Exception e)
			{
				// Any failure while reading the dump is reported on the plugin output along with a
				// stack trace, and trace is then treated as off.
				DvTraceFmtPlugin.outputAndFlush(e.toString());
				
				DvTraceFmtPlugin.outputAndFlush("*** Unexpected exception received in isTraceEnabled() ***\n" +
										   "If there are any dump buffers present, they cannot be formatted.");
				e.printStackTrace();
			}
			
			return false;
		}
	}
