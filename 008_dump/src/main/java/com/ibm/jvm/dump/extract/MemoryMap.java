/*
 * Builds the list of segments of an ELF core from its program headers and translates virtual
 * addresses into core file offsets. This is how the reader resolves setAddress once this map is
 * set as its mapper. Segments with file bytes are kept as type 2 with their file offset, and those
 * without are type 1. Lookups scan the list in order, so when ranges overlap the earliest segment
 * wins.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;
import com.ibm.jvm.dump.sdff.Mapper;
import com.ibm.jvm.dump.sdff.SDFFMemoryMap;
import com.ibm.jvm.dump.sdff.SDFFProcess;
import com.ibm.jvm.dump.sdff.Segment;

import java.io.IOException;

/**
 * Represents the virtual memory map of an ELF 'core' file.
 * 
 * @see SDFFMemoryMap
 * @see Mapper
 */
class MemoryMap extends SDFFMemoryMap implements Mapper {

  SDFFProcess process;

  MemoryMap() {
  }

  /**
   * Adds a loadable program segment: a data segment when the core holds its bytes, else text.
   */
  void addSegment(DvFileReader reader, ElfSegment s) {
    // Same rule as the constructor: any nonzero file size makes the segment file-backed.
    if (s.fileSize > 0) {
      segments.add(new Segment("", s.vaddr, s.memSize, 2, reader, s.offset));
    } else {
      segments.add(new Segment("", s.vaddr, s.memSize, 1));
    }
  }

  MemoryMap(DvFileReader reader, ElfHeader header) throws IOException {
    process = process;
    DvUtils.trace("creating MemoryMap", 2, false);
    reader.setPos(header.programHeaderOffset);
    // Every program header is added, whatever its p_type.
    for (int i = 0; i < header.numProgramHeaders; i++) {
      // Each entry is found from the table start plus the index times the declared entry size, so
      // any bytes past the fields read here are skipped.
      reader.setPos(header.programHeaderOffset + i
          * header.programHeaderEntrySize);
      long offset;
      long vaddr;
      long fileSize;
      long memSize;
      // As the ELF layouts define, 64-bit headers put p_flags second and use 8-byte sizes. 32-bit
      // headers put p_flags after p_memsz and use 4-byte words.
      if (reader.wordLength.size == 8) {
        reader.readWord(); // unused p_type
        reader.readWord(); // unused p_flags
        offset = reader.readAddress();
        vaddr = reader.readAddress();
        reader.readAddress(); // unused p_paddr
        fileSize = reader.readLong();
        memSize = reader.readLong();
        reader.readLong(); // unused p_align
      } else {
        reader.readWord(); // unused p_type
        offset = reader.readAddress();
        vaddr = reader.readAddress();
        reader.readAddress(); // unused p_paddr
        fileSize = reader.readWord();
        memSize = reader.readWord();
        reader.readWord(); // unused p_flags
        reader.readWord(); // unused p_align
      }
      Segment segment;
      // memSize sets the address range covered; fileSize only decides whether the bytes are
      // present in the core.
      if (fileSize > 0) {
        segment = new Segment("", vaddr, memSize, 2, reader,
            offset);
        DvUtils.trace("Data Segment", 2, false);
      } else {
        segment = new Segment("", vaddr, memSize, 1);
        DvUtils.trace("Text Segment", 2, false);
      }
      segments.add(segment);
      DvUtils.trace("Entry " + i + " " + Long.toHexString(memSize) + " "
          + Long.toHexString(offset) + " " + Long.toHexString(vaddr) + " "
          + Long.toHexString(memSize), 2, false);
    }
  }

  /**
   * Returns the file offset of the address in the first segment whose half-open range contains it.
   * For example, start 0x8000, offset 0x2000 and target 0x8010 give 0x2010. An address in no
   * segment gives 0.
   */
  public long getOffset(long targetAddress) {
    DvUtils.trace("getOffset(" + Long.toHexString(targetAddress) + ")",
        2, false);
    for (int i = 0; i < segments.size(); i++) {
      Segment segment = (Segment)segments.get(i);
      if (targetAddress >= segment.moduleAddress.getAddressAsLong()
          && targetAddress < segment.moduleAddress.getAddressAsLong()
              + segment.moduleSize) {
        DvUtils.trace("Segment start="
            + Long.toHexString(segment.moduleAddress.getAddressAsLong())
            + " offset=" + Long.toHexString(segment.offset) + " return="
            + Long.toHexString(segment.offset + targetAddress
                - segment.moduleAddress.getAddressAsLong()),
            2, false);
        return segment.offset + targetAddress
            - segment.moduleAddress.getAddressAsLong();
      }
    }
    return 0;
  }

  /**
   * Uses the same containment test as getOffset but returns the segment, or null when none
   * contains the address.
   */
  Segment getSegmentContaining(long address) {
    for (int i = 0; i < segments.size(); i++) {
      Segment segment = (Segment)segments.get(i);
      long start = segment.moduleAddress.getAddressAsLong();
      if (address >= start && address < start + segment.moduleSize) {
        return segment;
      }
    }
    return null;
  }

  /**
   * Matches only a segment that starts exactly at the address, returning null when none does.
   */
  Segment getSegment(long targetAddress) {
    for (int i = 0; i < segments.size(); i++) {
      Segment segment = (Segment)segments.get(i);
      if (targetAddress == segment.moduleAddress.getAddressAsLong()) {
        return segment;
      }
    }
    return null;
  }
}
