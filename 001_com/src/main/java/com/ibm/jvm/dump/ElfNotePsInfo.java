/*
 * Reads one process-information note body from the reader and only traces it: each field is read
 * in a fixed order into a local, then every value is traced in hex at level 2. Nothing is kept in
 * fields, and construction always ends by throwing, so the reads serve only to walk the record and
 * feed the trace.
 */
package com.ibm.jvm.dump;

import java.io.IOException;

class ElfNotePsInfo extends ElfNote
{
	ElfNotePsInfo(DvFileReader reader) throws IOException 
	{
		long flag,numThreads,pid,ppid,pgid,sid,aslwpid,lwp;
		long agentid,sigpend,prkbase,prksize,stkbase,stksize;
		long cpu,cpuMs,sys,sysMs,ccpu,ccpuMs,csys,csysMs;
		long sigtrace,fault,dmodel;
		long regs1[] = new long[16];
		long regs2[] = new long[16];
		
		// The first word is read and dropped, so every field after it starts one word further on.
		reader.readWord();
		flag = reader.readWord();
		numThreads = reader.readWord();
		pid = reader.readWord();
		ppid = reader.readWord();
		pgid = reader.readWord();
		sid = reader.readWord();
		aslwpid = reader.readWord();
		agentid = reader.readWord();
		sigpend = reader.readWord();
		// The two base addresses and the eight cpu, sys, ccpu and csys values use readLong and the
		// rest use readWord, so the bytes consumed depend on both read widths.
		prkbase = reader.readLong();
		prksize = reader.readWord();
		stkbase = reader.readLong();
		stksize = reader.readWord();
		cpu = reader.readLong();
		cpuMs = reader.readLong();
		sys = reader.readLong();
		sysMs = reader.readLong();
		ccpu = reader.readLong();
		ccpuMs = reader.readLong();
		csys = reader.readLong();
		csysMs = reader.readLong();
		sigtrace = reader.readWord();
		fault = reader.readWord();
		
		// Two blocks of 16 words each are read but never traced.
		for(int i=0;i<16;i++)
			regs1[i] = reader.readWord();
			
		for(int i=0;i<16;i++)
			regs2[i] = reader.readWord();
		
		// dmodel is a single byte; the 3 and then 19 bytes read into throwaway arrays move the
		// position on before lwp is read.
		dmodel = reader.readByte();
		reader.read(new byte[3]);
		reader.read(new byte[19]);
		lwp = reader.readWord();

		DvUtils.trace("flags = " + Long.toHexString(flag),2,false);
		DvUtils.trace("numThreads = " + Long.toHexString(numThreads),2,false);
		DvUtils.trace("pid = " + Long.toHexString(pid),2,false);
		DvUtils.trace("ppid = " + Long.toHexString(ppid),2,false);
		DvUtils.trace("pgid = " + Long.toHexString(pgid),2,false);
		DvUtils.trace("sid = " + Long.toHexString(sid),2,false);
		DvUtils.trace("aslwpid = " + Long.toHexString(aslwpid),2,false);
		DvUtils.trace("agentid = " + Long.toHexString(agentid),2,false);
		DvUtils.trace("sigpend = " + Long.toHexString(sigpend),2,false);
		DvUtils.trace("prkbase = " + Long.toHexString(prkbase),2,false);
		DvUtils.trace("prksize = " + Long.toHexString(prksize),2,false);
		DvUtils.trace("stkbase = " + Long.toHexString(stkbase),2,false);
		DvUtils.trace("stksize = " + Long.toHexString(stksize),2,false);
		DvUtils.trace("cpu = " + Long.toHexString(cpu),2,false);
		DvUtils.trace("cpu_ms = " + Long.toHexString(cpuMs),2,false);
		DvUtils.trace("sys = " + Long.toHexString(sys),2,false);
		DvUtils.trace("sys_ms = " + Long.toHexString(sysMs),2,false);
		DvUtils.trace("ccpu = " + Long.toHexString(ccpu),2,false);
		DvUtils.trace("ccpu_ms = " + Long.toHexString(ccpuMs),2,false);
		DvUtils.trace("csys = " + Long.toHexString(csys),2,false);
		DvUtils.trace("csys_ms = " + Long.toHexString(csysMs),2,false);
		DvUtils.trace("sigtrace = " + Long.toHexString(sigtrace),2,false);
		DvUtils.trace("fault = " + Long.toHexString(fault),2,false);
		DvUtils.trace("dmodel = " + Long.toHexString(dmodel),2,false);
		DvUtils.trace("lwp = " + Long.toHexString(lwp),2,false);

		// This note is always rejected after tracing its contents
		throw new IOException("End");
		
	}
}
