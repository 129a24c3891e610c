package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.sdff.DvFileReader;

import java.io.IOException;

/**
 * One ELF program header, read at the reader's position (the 32-bit or 64-bit field order).
 */
class ElfSegment {
  long type;
  long offset;
  long vaddr;
  long fileSize;
  long memSize;

  ElfSegment(Elf elf) throws IOException {
    DvFileReader reader = elf.reader;
    type = reader.readWord();
    if (reader.wordLength.size == 8) {
      reader.readWord(); // p_flags
      offset = reader.readAddress();
      vaddr = reader.readAddress();
      reader.readAddress(); // p_paddr
      fileSize = reader.readLong();
      memSize = reader.readLong();
    } else {
      offset = reader.readAddress();
      vaddr = reader.readAddress();
      reader.readAddress(); // p_paddr
      fileSize = reader.readWord();
      memSize = reader.readWord();
    }
  }

  int getType() {
    return (int)type;
  }
}
