/*
 * Reads one process status note field by field. It keeps only the process id, in the inherited pid
 * field, and traces the rest. Counts, ids, break and stack bases and sizes, and paired CPU-time
 * words are read into locals, and signal and system-call sets go into byte arrays. The remaining
 * byte runs are skipped, so the reader finishes past the whole fixed layout. The read order is the
 * layout, so changing any read shifts everything after it.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;

import java.io.IOException;

class ElfNotePStatus extends ElfNote {
	// Process status note
	ElfNotePStatus(DvFileReader fdr) throws IOException {
		DvUtils.trace("Read PStatus", 1, false);
		long status_flags = fdr.readWord();
		long status_nlwp = fdr.readWord();
		// pid is the only value kept beyond the constructor. It is boxed as a Long into the
		// inherited field, and the trace below unboxes it.
		pid = new Long(fdr.readWord());
		long status_ppid = fdr.readWord();
		long status_pgid = fdr.readWord();
		long status_sid = fdr.readWord();
		long status_aslwpid = fdr.readWord();
		long status_agentid = fdr.readWord();
		byte[] status_sigpend = new byte[16];
		fdr.read(status_sigpend);
		// The bases are read with readAddress and the sizes with readWord, so each field's width
		// follows the reader's width for that kind of value.
		long status_brkbase = fdr.readAddress();
		long status_brksize = fdr.readWord();
		long status_stkbase = fdr.readAddress();
		long status_stksize = fdr.readWord();
		long status_cpu = fdr.readWord();
		// Each time value is a pair of words, the base value and then its _ms companion, read in
		// this fixed order for cpu, sys, ccpu and csys.
		long status_cpu_ms = fdr.readWord();
		long status_sys = fdr.readWord();
		long status_sys_ms = fdr.readWord();
		long status_ccpu = fdr.readWord();
		long status_ccpu_ms = fdr.readWord();
		long status_csys = fdr.readWord();
		long status_csys_ms = fdr.readWord();
		byte[] status_sigtrace = new byte[16];
		fdr.read(status_sigtrace);
		// The 16 bytes after sigtrace, and the 64 after sysentry below, go into throwaway arrays
		// only to advance the reader.
		fdr.read(new byte[16]);
		byte[] status_sysentry = new byte[64];
		fdr.read(status_sysentry);
		fdr.read(new byte[64]);
		// dmodel is a single byte. The 3, 76 and 896 byte runs after it are skipped so the reader
		// ends at the close of the note's fixed layout.
		long status_dmodel = fdr.readByte();
		fdr.read(new byte[3]);
		fdr.read(new byte[76]);
		fdr.read(new byte[896]);

		/* Trace section*/
		DvUtils.trace("flags = " + Long.toHexString(status_flags), 2, false);
		// Tracing starts only after every read, so it never moves the reader. The counts and ids
		// are printed in hexadecimal.
		DvUtils.trace("numThreads = " + Long.toHexString(status_nlwp), 2, false);
		DvUtils.trace("pid = " + Long.toHexString(pid.longValue()), 2, false);
		DvUtils.trace("ppid = " + Long.toHexString(status_ppid), 2, false);
		DvUtils.trace("pgid = " + Long.toHexString(status_pgid), 2, false);
		DvUtils.trace("sid = " + Long.toHexString(status_sid), 2, false);
		DvUtils.trace("aslwpid = " + Long.toHexString(status_aslwpid), 2, false);
		DvUtils.trace("agentid = " + Long.toHexString(status_agentid), 2, false);
		DvUtils.trace("sigpend = " + status_sigpend, 2, false);
		DvUtils.trace("brkbase = " + Long.toHexString(status_brkbase), 2, false);
		DvUtils.trace("brksize = " + Long.toHexString(status_brksize), 2, false);
		DvUtils.trace("stkbase = " + Long.toHexString(status_stkbase), 2, false);
		DvUtils.trace("stksize = " + Long.toHexString(status_stksize), 2, false);
		DvUtils.trace("cpu = " + Long.toHexString(status_cpu), 2, false);
		DvUtils.trace("cpu_ms = " + Long.toHexString(status_cpu_ms), 2, false);
		DvUtils.trace("sys = " + Long.toHexString(status_sys), 2, false);
		DvUtils.trace("sys_ms = " + Long.toHexString(status_sys_ms), 2, false);
		DvUtils.trace("ccpu = " + Long.toHexString(status_ccpu), 2, false);
		DvUtils.trace("ccpu_ms = " + Long.toHexString(status_ccpu_ms), 2, false);
		DvUtils.trace("csys = " + Long.toHexString(status_csys), 2, false);
		DvUtils.trace("csys_ms = " + Long.toHexString(status_csys_ms), 2, false);
		DvUtils.trace("sigtrace = " + status_sigtrace, 2, false);
		DvUtils.trace("sysentry = " + status_sysentry, 2, false);
		DvUtils.trace("dmodel = " + Long.toHexString(status_dmodel), 2, false);

	} // end constructor
}
