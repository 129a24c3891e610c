package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Extracts the trace header and trace buffers from a dump into extracted.trc for the "sov" suffix.
 */
public class DvTraceFmtSov extends DvTraceFmtPlugin {

	private static int ptrLength = 4;
	private static String[] commandsSupported = { };
	private static String[] mySuffixes = { "sov" };
	private static DvTraceFmtSov selfRef = null;

	/**
	 * Standard constructor
	 */
	public DvTraceFmtSov() {
		selfRef = this;
		// Each construction overwrites the shared static pointer length with the current platform
		// value.
		ptrLength = DvUtils.pointerLength();
	}

	/**
	 * Returns the new style suffixes
	 */
    public String[] getSuffixes() {
		return mySuffixes;
    }
 
	/**
	 * Returns the name of this plugin
	 */
	public String pluginName() {
		return "General plugin supporting trace format commands (for sov)";
	}

	/**
	 * For return with the Help message
	 */
	public String[] getSyntax() {
		return commandsSupported;
	}

	/**
	 * Where to display commands in the pop up menu
	 */
	public String[] guiPopupSyntax() {
		return null;
	}

	// The trace component names known to this plugin.
	public static StringTokenizer getValidTraceEntries() {
		return (new StringTokenizer (
				"dg,st,lk,xe,xm,ci,cl,dc,hpi,xhpi,java,awt,awt_dnd_datatransfer,Audio,jit,jdwp,mt,fontmanager,net,awt_java2d,awt_print,dbgmalloc", ",") );
	}

	public static Boolean isTraceEnabled() {
		as = (DvAddressSpace)DvUtils.getAPT(DvConsole.getCurrentDump(), "A");
		SovTraceObject sovT = new SovTraceObject(as);
		boolean retVal = sovT.isEnabled();
		return (new Boolean(retVal));
	}

	public static void doCreateTraceFile()
	{
		// Reset on every call so records from an earlier dump are not mixed in.
		traceRecords = new Hashtable<> ();
		outputAndFlush ("Processing Trace File Header\n----------------------------");

		// When TRACE_VERBOSE is absent and the lookup yields null, the NullPointerException is
		// swallowed and verbose keeps its previous value.
		try {
			String tvTemp = DvUtils.getValue("TRACE_VERBOSE");
			if (tvTemp.toUpperCase().equals("TRUE")) {
				verbose = true;
			} else {
				verbose = false;
			}
		} catch (NullPointerException npe1) {
		}

		DvDump dump    = DvConsole.getCurrentDump();
		DvThread thread = (DvThread)DvUtils.getAPT(dump, "T");
		int buffsProcessed = 0;
		// Create the file in the DumpViewer work directory
		String fileDirectory = null;
		fileDirectory = DvUtils.getValue("WorkDir");
		if (null == fileDirectory) {
			snapTraceFileName = "extracted.trc";
		} else {
			// WorkDir is joined without a separator, so it must already end with one.
			snapTraceFileName = fileDirectory + "extracted.trc";
		}

		try {
			// createNewFile does not throw if the file exists; the header write below with "NEW"
			// replaces the old contents.
			new File (snapTraceFileName).createNewFile();
		} catch (Exception e1) {
			outputAndFlush(" Unable to create \"" + snapTraceFileName + "\"");
			return;
		}
		as = (DvAddressSpace)DvUtils.getAPT(dump, "A");
		CTypeObject ee = new CTypeObject("execenv", thread.eeAddress(), as );
		CTypeObject ee_jvmP = ee.getField("jvmP");
		ee_jvmP.deReference();

		as = (DvAddressSpace)DvUtils.getAPT(dump, "A");
		SovTraceObject sovT = new SovTraceObject(as);
		CTypeObject traceFileHeader = sovT.traceFileHeader;
		CTypeObject traceBufferSizeCT = traceFileHeader.getField("bufferSize");
		int traceBufferSize = 0;
		CTypeObject lengthLen = traceFileHeader.getField("header").getField("length");
		int lengthLength = 0;
		long fhaddr = traceFileHeader.getAddr();

		outputAndFlush("address of TraceFileHeader = 0x" +
				Long.toHexString(fhaddr));

		// Get the buffer length
		traceBufferSize = readAnInt(traceBufferSizeCT);
		outputAndFlush("TraceBuffer Size           = " + traceBufferSize 
				+ " (hex 0x" + Long.toHexString(traceBufferSize) + ")");

		// Get the trace file header length
		lengthLength = readAnInt(lengthLen);
		outputAndFlush("TraceFileHeader length     = " + lengthLength
				+ " (hex 0x" + Long.toHexString(lengthLength) + ")");

		//Write the trace file header data - overwrite any existing data
		outputAndFlush("\nwriting TraceFileHeader");
		// The header must be written first with "NEW", since every buffer after it is written with
		// "APPEND".
		writeDataToFile(fhaddr, lengthLength, "NEW");

		outputAndFlush("\nProcessing Trace Buffers\n------------------------");

		CTypeObject traceDataCT = sovT.traceData;
		CTypeObject traceGlobalCT = traceDataCT.getField("traceGlobal");
		long traceGlobal = readPtrAsLong(traceGlobalCT);
		// A null global chain leaves a file holding only the header.
		if (traceGlobal == 0 )
		{
			outputAndFlush("There are no trace buffers on the global chain ("
					+ "traceGlobal==NULL).");
			return;
		}
		outputAndFlush("traceGlobal ptr = 0x" + Long.toHexString(traceGlobal));
		while (traceGlobal != 0) {
			buffsProcessed++;

			//Each trace buffer contains this header followed by trace records
			CTypeObject theBufferCT = traceGlobalCT.deReference(sovT.traceBufferName);

			if (verbose) {
				outputAndFlush("************ Buffer (" + buffsProcessed + ") ************");
				String ss = theBufferCT.toString();
				outputAndFlush(ss);
			}

			// As we process all records in a Major Buffer, store the address
			// of the record in the hash table using the sequence as the key value.
			CTypeObject theRecordDataCT = theBufferCT.getField("record");
			CTypeObject theRecordSequenceCT = theRecordDataCT.getField("sequence");
			long trecord = readLongAsLong(theRecordSequenceCT);	// holds sequence number
			// Buffers are keyed by sequence number, so a repeated sequence replaces the earlier
			// entry and the later count can be lower than buffsProcessed.
			traceRecords.put(new Long(trecord), new Long(theRecordDataCT.getAddr()));

			traceGlobalCT = theBufferCT.getField("globalNext");
			traceGlobal = readPtrAsLong(traceGlobalCT);
		}
		
		int cnt = 0;
		Enumeration<Long> keys = traceRecords.keys();
		while (keys.hasMoreElements()) {
			cnt++;
			keys.nextElement();
		}
		outputAndFlush("There are " + cnt + " buffers");
		Long lkeys[] = new Long[cnt];
		cnt = 0;
		keys = traceRecords.keys();
		// Store the sequence numbers.
		while (keys.hasMoreElements()) {
			lkeys[cnt] = keys.nextElement();
			cnt++;
		}
		// Sort the sequences into ascending order.
		Arrays.sort(lkeys);
		// For each sequence find the address of the corresponding entry and write the entry to the file.
		long traceRecordAddr;
		// Each record is written with the full buffer size from its record address, appended after
		// the header.
		for (cnt = 0; cnt < lkeys.length; cnt++) {
			outputAndFlush(" ");
			// Log the sequence number in the Dumpviewer window.
			outputAndFlush("sequence: 0x" + Long.toHexString(lkeys[cnt].longValue()));
			// Get the address of this record in the dump.
			traceRecordAddr = ((Long) traceRecords.get(lkeys[cnt])).longValue();
			// Write this record to the trace file.
			writeDataToFile(traceRecordAddr, traceBufferSize, "APPEND");
		}
	}
}
