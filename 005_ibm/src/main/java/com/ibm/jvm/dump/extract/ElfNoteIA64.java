/*
 * Decodes an IA-64 register note into the register banks of an ExThread. Values are read in the
 * note's fixed order and scattered into three sparse vectors: general registers r, branch
 * registers b and floating registers f. Named special registers go into a map, and all four are
 * handed to thread.register. The no-argument constructor serves ElfLinux, which calls read for
 * each status note. The reader constructor decodes a whole note itself into a throwaway thread and
 * keeps only that thread's register object.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

class ElfNoteIA64 extends ElfNote implements ElfRegister {

  ElfNoteIA64() {
  }

  /**
   * super(reader) runs before read, so read starts wherever the ElfNote constructor leaves the
   * reader.
   */
  ElfNoteIA64(DvFileReader reader) throws IOException {
    super(reader);
    ExThread thread = new ExThread();
    read(reader, thread);
    register = thread.register;
  }

  public void read(DvFileReader reader, ExThread thread)
      throws IOException {

    HashMap reg = new HashMap();
    Vector generalPurposeRegisters = new Vector(32);
    Vector branchRegisters = new Vector(7);
    Vector fpRegisters = new Vector(9);
    long crIpsr;
    long crIip;
    long crIfs;
    long arUnat;
    long arPfs;
    long arRsc;
    long arRnat;
    long arBspstore;
    long pr;
    long loadrs;
    long arCcv;
    long arFpsr;

    // setSize pads each vector with nulls so setElementAt can store registers by number in any
    // order; the capacities 7 and 9 given to the constructors are smaller than these sizes, and
    // the vectors simply grow.
    generalPurposeRegisters.setSize(32);
    branchRegisters.setSize(8);
    fpRegisters.setSize(10);

      // The read sequence is the note's layout, so adding or dropping one read shifts every later
      // value into the wrong register.
      crIpsr = reader.readLong();
      crIip = reader.readLong();
      crIfs = reader.readLong();
      arUnat = reader.readLong();
      arPfs = reader.readLong();
      arRsc = reader.readLong();
      arRnat = reader.readLong();
      arBspstore = reader.readLong();
      pr = reader.readLong();
      // b6 comes early in the layout and b0 and b7 come late; b1 to b5 are never filled and stay
      // null.
      branchRegisters.setElementAt(new Long(reader.readLong()), 6);
      loadrs = reader.readLong();
      // General registers arrive as r1 to r3, r12 to r15, r8 to r11 and r16 to r31, so r0 and r4
      // to r7 stay null.
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 1);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 2);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 3);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 12);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 13);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 14);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 15);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 8);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 9);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 10);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 11);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 16);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 17);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 18);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 19);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 20);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 21);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 22);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 23);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 24);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 25);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 26);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 27);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 28);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 29);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 30);
      generalPurposeRegisters.setElementAt(new Long(reader.readLong()), 31);
      arCcv = reader.readLong();
      arFpsr = reader.readLong();
      branchRegisters.setElementAt(new Long(reader.readLong()), 0);
      branchRegisters.setElementAt(new Long(reader.readLong()), 7);
      // Only f6 to f9 are in the note; f0 to f5 stay null.
      fpRegisters.setElementAt(new Long(reader.readLong()), 6);
      fpRegisters.setElementAt(new Long(reader.readLong()), 7);
      fpRegisters.setElementAt(new Long(reader.readLong()), 8);
      fpRegisters.setElementAt(new Long(reader.readLong()), 9);

    // Every key is exactly eight characters, padded with spaces or cut short (the ar_bspstore
    // value is stored under "ar_bpsto"), so lookups must use these exact strings.
    reg.put("cr_ipsr ", new Long(crIpsr));
    reg.put("cr_iip  ", new Long(crIip));
    reg.put("cr_ifs  ", new Long(crIfs));
    reg.put("ar_unat ", new Long(arUnat));
    reg.put("ar_pfs  ", new Long(arPfs));
    reg.put("ar_rsc  ", new Long(arRsc));
    reg.put("ar_rnat ", new Long(arRnat));
    reg.put("ar_bpsto", new Long(arBspstore));
    reg.put("pr      ", new Long(pr));
    reg.put("loadrs  ", new Long(loadrs));
    reg.put("ar_ccv  ", new Long(arCcv));
    reg.put("ar_fpsr ", new Long(arFpsr));
    thread.register.setBank("r",
                            generalPurposeRegisters,
                            8);
    thread.register.setBank("f",fpRegisters,8);
    thread.register.setBank("b",branchRegisters,8);
    thread.register.setSpecial(reg, 8);

    DvUtils.trace("cr_ipsr " + Long.toHexString(crIpsr),
                        2, false);
    DvUtils.trace("cr_iip = " + Long.toHexString(crIip),
                        2, false);
    DvUtils.trace("cr_ifs = " + Long.toHexString(crIfs),
                        2, false);
    DvUtils.trace("ar_unat = " + Long.toHexString(arUnat),
                        2, false);
    DvUtils.trace("ar_pfs = " + Long.toHexString(arPfs),
                        2, false);
    DvUtils.trace("ar_rsc = " + Long.toHexString(arRsc),
                        2, false);
    DvUtils.trace("ar_rnat = " + Long.toHexString(arRnat),
                        2, false);
    DvUtils.trace("ar_bpstore = " + Long.toHexString(arBspstore),
                        2, false);
    DvUtils.trace("pr = " + Long.toHexString(pr),
                        2, false);
    DvUtils.trace("loadrs = " + Long.toHexString(loadrs),
                        2, false);
    DvUtils.trace("ar_ccv = " + Long.toHexString(arCcv),
                        2, false);
    DvUtils.trace("ar_fpsr = " + Long.toHexString(arFpsr),
                        2, false);
    // The trace loops skip null slots, so only registers present in the note are printed.
    for (int i = 0; i < generalPurposeRegisters.size(); i++) {
      if (generalPurposeRegisters.elementAt(i) != null) {
        DvUtils.trace("r" + i + " = " +
                            Long.toHexString( ( (Long)
            generalPurposeRegisters.elementAt(i)).longValue()),
                            2, false);
      }
    }
    for (int i = 0; i < fpRegisters.size(); i++) {
      if (fpRegisters.elementAt(i) != null) {
        DvUtils.trace("f" + i + " = " +
                            Long.toHexString( ( (Long) fpRegisters.elementAt(i)).
                                            longValue()),
                            2, false);
      }
    }
    for (int i = 0; i < branchRegisters.size(); i++) {
      if (branchRegisters.elementAt(i) != null) {
        DvUtils.trace("b" + i + " = " +
                            Long.toHexString( ( (Long)
            branchRegisters.elementAt(i)).longValue()),
                            2, false);
      }
    }

    // The context is built with the no-argument constructor; unlike the S390 decoder, no program
    // counter or stack pointer from the note is put into it.
    thread.context = new ThreadContext();

  }
}
