package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.sdff.DvFileReader;

import java.io.IOException;

/**
 * The operating system's reading of an ELF core's notes: it builds the process and its threads.
 */
abstract class ElfType {
  ExProcess process;
  DvFileReader reader;

  ElfType(Elf elf) {
    reader = elf.reader;
  }

  /**
   * Linux is the one type here.
   */
  static ElfType makeElfType(Elf elf) {
    return new ElfLinux(elf, (int)elf.header.machine);
  }

  /**
   * Reads a note of the given type at the reader's position; pos is where the next note starts.
   */
  abstract void readNote(int type, long pos) throws IOException;
}
