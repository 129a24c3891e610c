/*
 * Reads a process status record from a dump file in one fixed sequence of reads and traces a
 * selection of the values in hex. Unlike the register notes, this constructor does not pass the
 * reader to the ElfNote constructor. Java's implicit no-argument superclass call runs instead, so
 * reading starts here with the flags word. Nothing is put in the register map. The register,
 * floating-point, module-name and reserved arrays are filled only so that the reader moves past
 * them.
 */
package com.ibm.jvm.dump;

import java.io.IOException;

class ElfNotePStatus extends ElfNote {
    ElfNotePStatus(DvFileReader dfr) throws IOException {
        long pr_pid,pr_ppid,pr_pgrp,pr_sid;
        long pr_aslwpid, pr_agentid, pr_sigpend, pr_brkbase, pr_brksize,pr_stkbase,pr_stksize;
        long pr_utime, pr_utime_ms, pr_stime, pr_stime_ms, pr_cutime, pr_cutime_ms, pr_cstime, pr_cstime_ms;
        long [] pr_reg1 = new long [16];
        long [] pr_fpreg = new long [16];
        long [] pr_modname = new long [16];
        long [] pr_reserved = new long [19];
        long pr_dmodel;
        long pr_lwpid;
        long pr_info = dfr.readWord();
        long pr_nlwp  = dfr.readWord();
        pr_pid  = dfr.readWord();
        pr_ppid  = dfr.readWord();
        pr_pgrp  = dfr.readWord();
        pr_sid  = dfr.readWord();
        // These three values use readLong, while the surrounding counts and ids use readWord.
        pr_aslwpid  = dfr.readLong();
        pr_agentid  = dfr.readLong();
        pr_sigpend  = dfr.readLong();
        // The break and stack bases are read with readAddress, and their sizes with readWord.
        pr_brkbase = dfr.readAddress();
        pr_brksize = dfr.readWord();
        pr_stkbase = dfr.readAddress();
        pr_stksize = dfr.readWord();
        pr_utime  = dfr.readWord();
        pr_utime_ms  = dfr.readWord();
        pr_stime  = dfr.readWord();
        pr_stime_ms  = dfr.readWord();
        pr_cutime   = dfr.readWord();
        pr_cutime_ms   = dfr.readWord();
        pr_cstime   = dfr.readWord();
        pr_cstime_ms   = dfr.readWord();

        for(int i=0;i<16;i++){
          pr_reg1[i] = dfr.readWord();
        }
        dfr.readWord(); // fpvalid, not reported
        for(int j=0;j<16;j++){
          pr_fpreg[j] = dfr.readWord();
        }
        for(int m=0;m<16;m++){
          pr_modname[m] = dfr.readWord();
        }
        // One byte is read for the data model, and the next three bytes are read into a throwaway
        // array, so pr_lwpid is taken from after them.
        pr_dmodel = dfr.readByte();
        dfr.read(new byte[3]);
        for(int i=0;i<19;i++){
          pr_reserved[i] = dfr.readWord();
        }
        // This is the last value read; pr_lwpid is traced as lwp.
        pr_lwpid = dfr.readWord();

        // Trace labels differ from the variable names: pr_info is reported as flags, pr_nlwp as
        // numThreads, and the utime and stime pairs as cpu and sys.
        DvUtils.trace("flags = " + Long.toHexString(pr_info), 2, false);
        DvUtils.trace("numThreads = " + Long.toHexString(pr_nlwp), 2, false);
        DvUtils.trace("pid = " + Long.toHexString(pr_pid), 2, false);
        DvUtils.trace("ppid = " + Long.toHexString(pr_ppid), 2, false);
        DvUtils.trace("pgid = " + Long.toHexString(pr_pgrp), 2, false);
        DvUtils.trace("sid = " + Long.toHexString(pr_sid), 2, false);
        DvUtils.trace("aslwpid = " + Long.toHexString(pr_aslwpid), 2, false);
        DvUtils.trace("agentid = " + Long.toHexString(pr_agentid), 2, false);
        DvUtils.trace("sigpend = " + Long.toHexString(pr_sigpend), 2, false);
        DvUtils.trace("brkbase = " + Long.toHexString(pr_brkbase), 2, false);
        DvUtils.trace("brksize = " + Long.toHexString(pr_brksize), 2, false);
        DvUtils.trace("stkbase = " + Long.toHexString(pr_stkbase), 2, false);
        DvUtils.trace("stksize = " + Long.toHexString(pr_stksize), 2, false);
        DvUtils.trace("cpu = " + Long.toHexString(pr_utime), 2, false);
        DvUtils.trace("cpu_ms = " + Long.toHexString(pr_utime_ms), 2, false);
        DvUtils.trace("sys = " + Long.toHexString(pr_stime), 2, false);
        DvUtils.trace("sys_ms = " + Long.toHexString(pr_stime_ms), 2, false);
        DvUtils.trace("ccpu = " + Long.toHexString(pr_cutime), 2, false);
        DvUtils.trace("ccpu_ms = " + Long.toHexString(pr_cutime_ms), 2, false);
        DvUtils.trace("csys = " + Long.toHexString(pr_cstime), 2, false);
        DvUtils.trace("csys_ms = " + Long.toHexString(pr_cstime_ms), 2, false);
        DvUtils.trace("dmodel = " + Long.toHexString(pr_dmodel), 2, false);
        DvUtils.trace("lwp = " + Long.toHexString(pr_lwpid), 2, false);
    }
}
