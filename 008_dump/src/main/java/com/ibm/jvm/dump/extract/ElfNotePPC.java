package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.sdff.DvFileReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * PowerPC registers of a status note, 32-bit or 64-bit by the reader's word length: the 32
 * general registers, then nip, msr, origgpr3, ctr, link, xer, ccr, mq, trap, dar, dsisr, result.
 */
class ElfNotePPC implements ElfRegister {

  static final String[] SPECIALS = {"nip     ", "msr     ", "origgpr3", "ctr     ", "link    ",
      "xer     ", "ccr     ", "mq      ", "trap    ", "dar     ", "dsisr   ", "result  "};

  ElfNotePPC() {
  }

  public void read(DvFileReader reader, ExThread thread) throws IOException {
    int size = reader.wordLength.size;
    // 64-bit notes hold four more words of times than the status fields read
    if (size == 8) {
      for (int i = 0; i < 4; i++) {
        reader.readLong();
      }
    }
    Vector gpr = new Vector(32);
    for (int i = 0; i < 32; i++) {
      gpr.add(new Long(reader.readAddress()));
    }
    HashMap m = new HashMap();
    for (int i = 0; i < SPECIALS.length; i++) {
      m.put(SPECIALS[i], new Long(reader.readAddress()));
    }
    thread.register.setBank("gpr     ", gpr, size);
    thread.register.setSpecial(m, size);
    thread.context = new ThreadContext(0, (Long)m.get("nip     "), (Long)m.get("link    "),
        (Long)gpr.get(1), (Long)gpr.get(15));
  }
}
