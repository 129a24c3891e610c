package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.sdff.DvFileReader;

import java.io.IOException;

/**
 * Reads one machine's registers from a status note into a thread: its register banks and its
 * frame context.
 */
interface ElfRegister {
  void read(DvFileReader reader, ExThread thread) throws IOException;
}
