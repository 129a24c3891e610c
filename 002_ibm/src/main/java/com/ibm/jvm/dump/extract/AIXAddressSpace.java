package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.sdff.Sdff;

import java.io.IOException;

/**
 * The one address space of an AIX process, written as an ADDRSPC section around the process.
 */
class AIXAddressSpace {
  AIXProcess process;

  AIXAddressSpace(AIXProcess p) {
    process = p;
  }

  void printSdff(Sdff s, AIXMemoryMap map) throws IOException {
    long start = s.getFilePointer();
    s.writeLong(0);
    s.writeBytes("ADDRSPC ");
    s.writeLong(0);
    s.writeLong(1);
    s.writeInt(0);
    for (int i = 0; i < 15; i++) {
      s.writeBytes("PAD ");
    }
    process.printSdff(s, map);
    s.writeLong(-1);
    s.printLength(start);
  }
}
