package com.ibm.jvm.dump.sdff;

import java.io.IOException;

/**
 * Turns a dump memory address into its offset in the dump file, for DvFileReader.setAddress. The
 * extract's memory maps (extract.MemoryMap, AIXMemoryMap) implement it.
 */
public interface Mapper {
  long getOffset(long address) throws IOException;
}
