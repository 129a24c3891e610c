/*
 * Decodes an S390 register note into an ExThread. The PSW, 16 general registers and 16 access
 * registers are read in order, and the general and access banks go to thread.register. The PSW
 * address and general register 15 become the thread context's pc and sp.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

class ElfNoteS390
    implements ElfRegister {

  private long pc;
  private long sp;

  Vector generalPurposeRegisters =
      new Vector(16);
  Vector accessRegisters = new Vector(16);
  HashMap registerMap =
      new HashMap();

  ElfNoteS390() { }

  public void read(DvFileReader reader,ExThread thread)
      throws IOException {

    long origgpr2;
    long trap;
    long oldIlc;
    long ilc;


    //Parse psw
    if (reader.wordLength.size == 8) {
      // With 8-byte words, four addresses are read and discarded before the PSW mask and address.
      for (int i = 0; i < 4; i++) {
          reader.readAddress();
      }
    }
    long mask = reader.readAddress();
    long addr = reader.readAddress();
    pc = addr;

    DvUtils.trace("mask= " + Long.toHexString(mask),
                        2, false);
    DvUtils.trace("addr = " + Long.toHexString(addr),
                        2, false);
    String indent = "    ";
    long gprValue;
    for (int i = 0; i < 16; i++) {
      gprValue = reader.readAddress();
      DvUtils.trace( "gpr" + i + ": " +
                     Long.toHexString(gprValue), 2, false);
      generalPurposeRegisters.add(new Long(gprValue));
    }
    // General register 15 supplies the stack pointer passed to the thread context below.
    sp = ((Long) generalPurposeRegisters.get(15)).longValue();
    for (int i = 0; i < 16; i++) {
      accessRegisters.add(new Long(reader.readWord()));
    }

    origgpr2 = reader.readAddress();
    trap = reader.readWord();
    oldIlc = reader.readWord();
    ilc = reader.readWord();

    registerMap.put( "origgpr2", new Long(origgpr2));
    registerMap.put( "trap    ", new Long(trap));
    registerMap.put( "old_ilc ", new Long(oldIlc));

    // General registers take the reader's word size as their width, while access registers take a
    // fixed 4.
    thread.register.setBank("gpr     ", generalPurposeRegisters,
                            reader.wordLength.size);

    thread.register.setBank("ac      ", accessRegisters,
                            4);

    DvUtils.trace( "origgpr2 = " +
                   Long.toHexString(origgpr2), 2, false);
    DvUtils.trace( "trap = " +
                   Long.toHexString(trap), 2, false);
    DvUtils.trace( "old_ilc = " +
                   Long.toHexString(oldIlc), 2, false);

    thread.context =
        new ThreadContext(0, pc, 0, sp, 0);

  }
}
