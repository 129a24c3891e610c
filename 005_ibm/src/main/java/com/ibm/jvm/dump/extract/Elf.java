/*
 * Reads an ELF core file into a memory map and a process with its threads. The constructor reads
 * the identification bytes and builds the one DvFileReader that every later step shares.
 * readCoreFile then reads the header, picks an ElfType through ElfType.makeElfType, walks the
 * program headers and finally indexes threads against the memory map. That order matters: walking
 * segments needs the header's offsets and the ElfType's readNote, and the thread index needs both
 * the threads created from note segments and the loaded segments. Every step moves the shared
 * reader's position, so each step seeks before reading.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.BigEnd;
import com.ibm.jvm.dump.sdff.DvFileReader;
import com.ibm.jvm.dump.sdff.DvReader;
import com.ibm.jvm.dump.sdff.LittleEnd;
import com.ibm.jvm.dump.sdff.SDFFDump;
import com.ibm.jvm.dump.sdff.WordLength;
import com.ibm.jvm.dump.sdff.WordType;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;

public class Elf extends Layout
  implements AbstractLayout {

  ElfHeader header;
  ElfType elfType;
  MemoryMap memoryMap = new MemoryMap();
  DvFileReader reader;

  static final int ARCH_SOLARIS  = 2;
  static final int ARCH_IA32     = 3;
  static final int ARCH_IA64     = 50;
  static final int ARCH_PPC32    = 20;
  static final int ARCH_PPC64    = 21;
  static final int ARCH_S390     = 22;

  // sniff the header and get byte order and word length
  public Elf(RandomAccessFile core) throws IOException {
    byte member[] = new byte[2];

    // Byte 4 selects word length (1 for 32-bit, 2 for 64-bit) and byte 5 byte order (1 little, 2
    // big), as in the ELF identification; any other value throws IOException before a reader
    // exists.
    core.seek(4);
    core.read(member);

    WordLength wordLength;
    switch (member[0]) {
      case 1:
        DvUtils.trace("32 bits", 2, false);
        wordLength = new WordLength(32);
        break;
      case 2:
        DvUtils.trace("64 bits", 2, false);
        wordLength = new WordLength(64);
        break;
      default:
        throw new IOException("Bad length");
    }

    WordType wordType;
    switch (member[1]) {
      case 1:
        DvUtils.trace("Little end", 2, false);
        wordType = new LittleEnd();
        break;
      case 2:
        DvUtils.trace("Big end", 2, false);
        wordType = new BigEnd();
        break;
      default:
        throw new IOException("Bad type");
    }

    // The single byte at offset 19 is compared with the ARCH_ constants: the two PowerPC values
    // give the reader an alignment of 4, every other value gives 2.
    core.seek(19);
    int osAbi = core.readByte();

    int alignment;
    switch (osAbi) {
      case ARCH_PPC32:
      case ARCH_PPC64:
        alignment = 4;
        break;
      default:
        alignment = 2;
        break;
    }

    reader = new DvFileReader(core, wordType, wordLength, alignment);

  }

  /**
   * The argument is ignored; the reader built by the constructor is returned.
   */
  public DvFileReader getFileReader(RandomAccessFile core)
      throws IOException {
    return reader;
  }

  public void readHeader() throws IOException {
    DvUtils.trace("Create Elf Header", 2, false);
    header = new ElfHeader(reader);
  }

  /**
   * Builds a fresh header from the given reader without storing it in the header field; the cast
   * throws ClassCastException unless the reader is a DvFileReader.
   */
  public SDFFDump readHeader(DvReader dvReader) throws IOException {
    DvUtils.trace("Create Elf Header", 2, false);
    return new ElfHeader((DvFileReader) dvReader);
  }

  /**
   * Returns a new MemoryMap and leaves the memoryMap field, which only the private readSegments
   * fills, untouched.
   */
  public MemoryMap readSegments(DvFileReader dvReader, SDFFDump sdffDump)
      throws IOException {
    DvUtils.trace("Read Elf Segments", 2, false);
    return new MemoryMap(dvReader, (ElfHeader) sdffDump);
  }

  /**
   * Stays empty until readCoreFile has run, since only the private readSegments adds segments to
   * it.
   */
  public MemoryMap getMemoryMap() {
    return memoryMap;
  }
  private void readSegments() throws IOException {
    DvUtils.trace("readSegments", 2, false);
    ElfSegment segment;
    long pos;
    int nNotes = 0;

    reader.setPos(header.programHeaderOffset);
    for (int i = 0; i < header.numProgramHeaders; i++) {
      // Each entry is found from its index rather than from where the previous segment's read
      // stopped; e.g. offset 64, entry size 56 and i = 2 give 176.
      pos = header.programHeaderOffset + i * header.programHeaderEntrySize;
      reader.setPos(pos);
      segment = new ElfSegment(this);
      // Type 1 (a loadable segment in ELF) goes into the memory map, type 4 (a note) is parsed,
      // type 7 is dropped silently and any other type is only traced.
      switch (segment.getType()) {
        case 1:
          memoryMap.addSegment(reader, segment);
          break;

        case 4:
          // When the header's machine equals ARCH_SOLARIS the first note segment is skipped and
          // later ones are read; on other machines every note segment is read.
          if ((nNotes++ != 0) || (header.machine != ARCH_SOLARIS)) {
            this.readNoteSegment(segment);
          }
          break;

        case 7:
          break;

        default:
          DvUtils.trace("Ignoring section type " + segment.getType(),
              
                        2, false);
      }
    }
  }

  private void readNoteSegment(ElfSegment segment) throws IOException {
    long pos = segment.offset;

    reader.setPos(pos);
    DvUtils.trace("Note start:"+Long.toHexString(segment.offset)+" end:"+
                  Long.toHexString(segment.offset+segment.fileSize),
      
                  2, false);
    // Each note holds three words (name length, data size, type), then the name, then the data
    // padded to four bytes; pos tracks where the next note should start.
    while (pos < segment.offset + segment.fileSize) {
      // A note handler may leave the reader short of or past the data it was given, so the
      // position is forced back to the computed start of this note.
      if(reader.getPos()!=pos) {
        System.err.println("Expected to be at offset "+
                           Long.toHexString(pos)+
                           " after reading Note, but find "+
                           "myself at offset "+
                           Long.toHexString(reader.getPos())+
                           ".  Adjusting offset");
        reader.setPos(pos);
      }
      long nameLen = reader.readWord();
      // A name longer than four bytes is read as eight bytes, e.g. a name length of 5 is read as
      // 8.
      if (nameLen > 4) { // alignment
        nameLen = 8; // alignment
      }
      long dataSize = reader.readWord();
      long type = reader.readWord();
      String name = reader.readString((int)nameLen).trim();
      DvUtils.trace("-------------------------------------",
      
                  2, false);
      DvUtils.trace("nameLen = " + nameLen, 2, false);
      DvUtils.trace("dataSize = " + dataSize, 2, false);
      DvUtils.trace("type = " + type, 2, false);
      DvUtils.trace("name = " + name, 2, false);
      DvUtils.trace("Current file offset = " +
                          Long.toHexString(reader.getPos() - 16),
                          2, false);

      if (!name.startsWith("CORE")) {
        DvUtils.trace("Segment named '" + name + "' found",
        
                    2, false);
      }
      // The data size is rounded up to a multiple of four, e.g. 13 becomes 16; pos is computed
      // before readNote so the handler can seek straight to the next note.
      pos = reader.getPos() + ((dataSize + 3) & ~3L);
      DvUtils.trace("Next file offset = " + Long.toHexString(pos),
                          2, false);

      elfType.readNote((int) type,pos);
    }

  }
  /**
   * Relies on a note handler having set elfType.process; if none did, this dereference fails.
   */
  private void createThreadIndex() {
    DvUtils.trace("The thread list has " +
                  elfType.process.thread.size() + " elements",
                  2, false);
    for (Iterator i = elfType.process.thread.iterator(); i.hasNext(); ) {
      elfType.process.addThreadIndex(memoryMap, (ExThread) i.next());
    }

  }

  /**
   * The steps run in this order because readSegments uses the header's fields and passes notes to
   * elfType, and createThreadIndex uses the threads and segments that readSegments collected.
   */
  public void readCoreFile() throws IOException {

    readHeader();
    header.dump();
    elfType = ElfType.makeElfType(this);
    readSegments();
    createThreadIndex();
  }

  public SDFFDump getHeader() { return header; }

  public DvFileReader getReader() { return reader; }

  public ExProcess getProcess() { return elfType.process; }


}
