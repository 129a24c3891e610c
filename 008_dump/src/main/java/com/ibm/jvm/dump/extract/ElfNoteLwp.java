/*
 * Parses one LWP status note from the reader into a thread's register set. A long, fixed sequence
 * of reads walks the note field by field. It keeps the four SPARC general banks, the 32 floating
 * point registers and four special registers, and drops or only traces the rest. The kept values
 * go to the inherited register object as named banks and a special-register map, and then the
 * values of interest are traced. The order of reads is the note layout, so adding, removing or
 * resizing any read shifts every field after it.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * The LWP status note for a thread, including its SPARC register set
 * (g, o, l, i banks, the special registers and the floating point registers).
 **/
class ElfNoteLwp extends ElfNote {

	ElfNoteLwp(DvFileReader fdr) throws IOException {
		long flags = fdr.readWord();
		long lwppid = fdr.readWord(); /* lwp id*/

		long why = fdr.readHalf();
		long what = fdr.readHalf();
		long cursig = fdr.readHalf();
		// The fourth half-word is read only to step past it. Like the byte runs that follow, its
		// value is dropped so that the reader lands on the syscall fields.
		fdr.readHalf();

		fdr.read(new byte[128]);
		fdr.read(new byte[16]);
		fdr.read(new byte[16]);
		fdr.read(new byte[32]);
		fdr.read(new byte[12]);
		fdr.readAddress();

		long syscall = fdr.readHalf();
		long nsysarg = fdr.readHalf();
		long errno = fdr.readWord();
		fdr.read(new byte[32]);

		long rval1 = fdr.readWord();
		long rval2 = fdr.readWord();
		fdr.readLong();
		fdr.readLong();
		fdr.read(new byte[48]);
		fdr.readWord();
		long instr = fdr.readWord();

		// Each container is sized to the count its loop below fills: eight per general bank and 32
		// floating point entries. The trace loops index exactly those ranges.
		HashMap special = new HashMap();
		Vector g = new Vector(8);
		Vector o = new Vector(8);
		Vector l = new Vector(8);
		Vector i = new Vector(8);
		Vector fpr = new Vector(32);

		/* general register banks*/
		for (int j = 0; j < 8; j++) {
			g.add(new Long(fdr.readWord() ));
		}
		for (int j = 0; j < 8; j++) {
			o.add(new Long(fdr.readWord() ));
		}
		for (int j = 0; j < 8; j++) {
			l.add(new Long(fdr.readWord() ));
		}
		for (int j = 0; j < 8; j++) {
			i.add(new Long(fdr.readWord() ));
		}

		long elfNote_Lwp_psr = fdr.readWord();
		long elfNote_Lwp_pc  = fdr.readWord();
		long elfNote_Lwp_npc = fdr.readWord();
		long elfNote_Lwp_y   = fdr.readWord();
		// Two more words after Y are consumed and discarded before the floating point registers
		// start.
		fdr.readWord();
		fdr.readWord();

		/* floating point registers*/
		for (int j = 0; j < 32; j++) {
			fpr.add(new Long(fdr.readWord() ));
		}

		long elfNote_lwp_padding = fdr.readWord();
		long elfNote_lwp_fsr       = fdr.readWord();
		// The queue count, entry size and queue flag are read as single bytes and only traced.
		// They do not steer the skip loop below.
		long elfNote_lwp_qcnt      = fdr.readByte();
		long elfNote_lwp_entrysize = fdr.readByte();
		long elfNote_lwp_q_en      = fdr.readByte();

		/* floating point queue entries, skipped*/
		for (int j = 0; j < 32; j++) {
			fdr.readAddress();
			fdr.readWord();
		}
		// After exactly 32 address-and-word pairs, whatever qcnt holds, five more bytes are
		// skipped, so the reader ends past the whole queue area.
		fdr.read(new byte[5]);

		/* register banks*/
		register.setBank("g      ", g, 4);
		register.setBank("o      ", o, 4);
		register.setBank("l      ", l, 4);
		register.setBank("i      ", i, 4);
		register.setBank("fpr    ", fpr, 4);

		/* special registers*/
		special.put("psr     ", new Long(elfNote_Lwp_psr));
		// Special keys and bank names carry trailing spaces, so any code looking them up must use
		// the same padded strings.
		special.put("pc      ", new Long(elfNote_Lwp_pc));
		special.put("npc     ", new Long(elfNote_Lwp_npc));
		special.put("y       ", new Long(elfNote_Lwp_y));

		register.setSpecial(special, 4); /* assume 4 byte data*/
		/*Trace section*/
		DvUtils.trace("flags = " + Long.toHexString(flags), 2, false);
		DvUtils.trace("lwpid = " + Long.toHexString(lwppid), 2, false);
		DvUtils.trace("why = " + Long.toHexString(why), 2, false);
		DvUtils.trace("what = " + Long.toHexString(what), 2, false);
		DvUtils.trace("cursig = " + Long.toHexString(cursig), 2, false);
		DvUtils.trace("syscall = " + Long.toHexString(syscall), 2, false);
		DvUtils.trace("nsysarg = " + Long.toHexString(nsysarg), 2, false);
		DvUtils.trace("errno = " + Long.toHexString(errno), 2, false);
		DvUtils.trace("rval1 = " + Long.toHexString(rval1), 2, false);
		DvUtils.trace("rval2 = " + Long.toHexString(rval2), 2, false);
		DvUtils.trace("instr = " + Long.toHexString(instr), 2, false);
		DvUtils.trace("PSR = " + Long.toHexString(elfNote_Lwp_psr), 2, false);
		DvUtils.trace("PC = " + Long.toHexString(elfNote_Lwp_pc), 2, false);
		DvUtils.trace("nPC = " + Long.toHexString(elfNote_Lwp_npc), 2, false);
		DvUtils.trace("Y = " + Long.toHexString(elfNote_Lwp_y), 2, false);
		// Tracing runs only after every read, so it never moves the reader. Register values are
		// taken back out of the vectors by index and unboxed for hex output.
		for (int j = 0; j < 8; j++) {
			DvUtils.trace("G" + j + " = " + Long.toHexString((((Long) g.elementAt(j)).longValue())), 2, false );
		}
		for (int j = 0; j < 8; j++) {
			DvUtils.trace("O" + j + " = " + Long.toHexString((((Long) o.elementAt(j)).longValue())), 2, false );
		}
		for (int j = 0; j < 8; j++) {
			DvUtils.trace("L" + j + " = " + Long.toHexString((((Long) l.elementAt(j)).longValue())), 2, false );
		}
		for (int j = 0; j < 8; j++) {
			DvUtils.trace("I" + j + " = " + Long.toHexString((((Long) i.elementAt(j)).longValue())), 2, false );
		}
		for (int j = 0; j < 32; j++) {
			DvUtils.trace("FPR" + j + " = " + Long.toHexString((((Long) fpr.elementAt(j)).longValue())), 2, false );
		}
		// The padding, queue count, entry size and queue flag are traced in decimal, unlike the
		// hexadecimal values above.
		DvUtils.trace("filler2 = " + elfNote_lwp_padding, 2, false);
		DvUtils.trace("fsr = " + Long.toHexString(elfNote_lwp_fsr), 2, false);
		DvUtils.trace("qcnt = " + elfNote_lwp_qcnt, 2, false);
		DvUtils.trace("entrysize = " + elfNote_lwp_entrysize, 2, false);
		DvUtils.trace("en = " + elfNote_lwp_q_en, 2, false);
	}  /* end constructor*/

}
