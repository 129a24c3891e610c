/*
 * Parses a 64-bit PowerPC register note, with the same flow as the 32-bit form but with every
 * value read through readLong. Four leading values are skipped. Then 32 general registers and
 * sixteen named values are read in order, passed to the inherited register object as a gpr bank
 * and a special-value map, traced, and followed by one trailing value. nip, link and the gpr
 * vector stay in fields, so getFrameContext can later copy pc, lr, sp and bp into a ThreadContext.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

class ElfNotePPC64 extends ElfNote {
	
	/* Fields used by getFrameContext */
	
	long nip;
	long link;
	/**
	 * Holds r0 through r31 as Long objects in register order, so getFrameContext can read index 1
	 * and index 15 directly.
	 */
	Vector gpr = new Vector(32);
	
	ElfNotePPC64(DvFileReader dfr) throws IOException {
		
		// Runs first with the same reader, so the skipped leading values below begin after
		// anything the superclass consumes.
		super(dfr);
		
		String T4 = "    ";
		
		int i;

		// four leading values are skipped
		for (i=0; i<4; i++) {
			// These four values are consumed and dropped so that r0 starts after them. Removing
			// this loop would shift every register and named value by four slots.
			dfr.readLong();
		}
		// r0 r1 r2 ... r31
		for (i=0; i<32; i++) {
			gpr.add(new Long(dfr.readLong()));
		}
		
		// Miscellaneous
		nip = dfr.readLong();
		long msr = dfr.readLong();
		long origgpr3 = dfr.readLong();
		long ctr = dfr.readLong();
		// link is kept in a field, not a local, because getFrameContext needs it once construction
		// is done.
		link = dfr.readLong();
		long xer = dfr.readLong();
		long ccr = dfr.readLong();
		long mq = dfr.readLong();
		long trap = dfr.readLong();
		long dar = dfr.readLong();
		long dsisr = dfr.readLong();
		long result = dfr.readLong();
		long q1 = dfr.readLong();
		long q2 = dfr.readLong();
		long q3 = dfr.readLong();
		long q4 = dfr.readLong();
		
		HashMap m = new HashMap();
		m.put("nip     ", new Long(nip));
		m.put("msr     ", new Long(msr));
		m.put("origgpr3", new Long(origgpr3));
		m.put("ctr     ", new Long(ctr));
		m.put("link    ", new Long(link));
		m.put("xer     ", new Long(xer));
		m.put("ccr     ", new Long(ccr));
		m.put("mq      ", new Long(mq));
		m.put("trap    ", new Long(trap));
		m.put("dar     ", new Long(dar));
		m.put("dsisr   ", new Long(dsisr));
		m.put("result  ", new Long(result));
		m.put("q1      ", new Long(q1));
		m.put("q2      ", new Long(q2));
		m.put("q3      ", new Long(q3));
		m.put("q4      ", new Long(q4));
		
		register.setSpecial(m, 4);
		register.setBank("gpr     ", gpr, 4);
		
		for (i=0; i<32; i++) {
			DvUtils.trace("gpr" + i + " = " + Long.toHexString(((Long)gpr.elementAt(i)).longValue()), 2, false);
		}
		
		DvUtils.trace("nip = " + Long.toHexString(nip), 2, false);
		DvUtils.trace("msr = " + Long.toHexString(msr), 2, false);
		DvUtils.trace("origgpr3 = " + Long.toHexString(origgpr3), 2, false);
		DvUtils.trace("ctr = " + Long.toHexString(ctr), 2, false);
		DvUtils.trace("link = " + Long.toHexString(link), 2, false);
		DvUtils.trace("xer = " + Long.toHexString(xer), 2, false);
		DvUtils.trace("ccr = " + Long.toHexString(ccr), 2, false);
		DvUtils.trace("mq = " + Long.toHexString(mq), 2, false);
		DvUtils.trace("trap = " + Long.toHexString(trap), 2, false);
		DvUtils.trace("dar = " + Long.toHexString(dar), 2, false);
		DvUtils.trace("dsisr = " + Long.toHexString(dsisr), 2, false);
		DvUtils.trace("result = " + Long.toHexString(result), 2, false);
		DvUtils.trace("q1 = " + Long.toHexString(q1), 2, false);
		DvUtils.trace("q2 = " + Long.toHexString(q2), 2, false);
		DvUtils.trace("q3 = " + Long.toHexString(q3), 2, false);
		DvUtils.trace("q4 = " + Long.toHexString(q4), 2, false);
		
		// fpvalid is still the value that immediately follows q4 in the record, because the traces
		// above do not advance the reader.
		long fpvalid = dfr.readLong();
		DvUtils.trace("fpvalid" + fpvalid, 2, false);

	} // end constructor
	
	/**
	 * Copies the saved state: pc from nip, lr from link, sp from r1 and bp from r15. It relies on
	 * the constructor having filled all 32 gpr entries.
	 */
	void getFrameContext(ThreadContext tc) {
	  tc.setPc(nip);
	  tc.setLr(link);
	  tc.setBp((Long)gpr.elementAt(15));
	  tc.setSp((Long)gpr.elementAt(1));
	}

}
