/*
 * Reads one Java stack-trace record from a dump file and writes a stand-alone record of the same
 * layout. loadFromFile takes the record length from its first 8 bytes and reads the trailing
 * metadata pointer at the record's end, loading and printing the metadata when that pointer is not
 * -1. It then returns to offset 16 to read the six 8-byte frame fields. printSdff writes a length
 * placeholder, the eyecatcher, six -1 fields, padding and a -1 metadata pointer, then calls
 * printLength on the record start.
 */
package com.ibm.jvm.dump;

import java.io.IOException;
import java.io.RandomAccessFile;

class SDFFJStackTr extends DvJStackTR {

  private byte[]  metadata;
  private long    metadata_offset;
  private long    frameid;
  private long    methodblock;
  private long    lastpc;
  private long    argsptr;
  private long    varsptr;
  private long    is_JIT_frame;


public static SDFFJStackTr loadFromFile(long offset, RandomAccessFile rfile) {
  DvUtils.trace("Entry to SDFFJStackTr:loadFromFile...",0,false);
  long fileOffset = offset;
  DvUtils.trace("  .... Loading SDFFRegister object from file :" + offset ,0,false);
  SDFFJStackTr tmp = new SDFFJStackTr();
  try {
    rfile.seek(fileOffset);
    long subsectionLength;
    subsectionLength = rfile.readLong();
    rfile.skipBytes(8); // Skip the eyecatcher

    String metadataText;
    // The last 8 bytes of the record hold the metadata length, and the metadata ends just before
    // them; -1 means there is none.
    rfile.seek( (fileOffset + subsectionLength - 8) );
    tmp.metadata_offset = rfile.readLong();
    if ((long)-1 != tmp.metadata_offset) {
      // For example, a record at 1000 with length 200 and metadata length 40 has its pointer at
      // 1192, so the metadata starts at 1152.
      rfile.seek( (fileOffset + subsectionLength - 8) - tmp.metadata_offset );
      tmp.metadata = new byte[readableSize(tmp.metadata_offset, rfile)];
      rfile.read(tmp.metadata);
      metadataText = new String(tmp.metadata);
      System.out.println("jstackmd:"+ metadataText);
    }

    // The frame fields start after the 8-byte length and the 8-byte eyecatcher, so they are read
    // after the metadata seek.
    rfile.seek( (fileOffset + 2*8) );
    tmp.frameid      = rfile.readLong();
    tmp.methodblock  = rfile.readLong();
    tmp.lastpc       = rfile.readLong();
    tmp.argsptr      = rfile.readLong();
    tmp.varsptr      = rfile.readLong();
    tmp.is_JIT_frame = rfile.readLong();
  } catch (IOException ioe) {
    DvUtils.errorMsg("IOException in SDFFJStackTr: loadFromFile",0);
  }  // end catch
  DvUtils.trace("Exit from SDFFJStackTr:loadFromFile",0,false);
  return tmp;
}

void printSdff(Sdff file) throws IOException {

  long startOfRecord = file.getFilePointer();
  file.writeLong(0);   // Placeholder for record length
  file.writeBytes(new String("JSTACKTR"));   // Eyecatcher
  file.writeLong(-1);  // frame ID
  file.writeLong(-1);  // method block
  file.writeLong(-1);  // last PC
  file.writeLong(-1);  // argument data ptr
  file.writeLong(-1);  // local variable data ptr
  file.writeLong(-1);  // is this a jitted frame flag
  // Simple loop to write out pad eyecatcher...
  for(int padcount=0;padcount<8;padcount++)file.writeBytes("PAD ");
  file.writeLong(-1);  // metadata length to end
  file.printLength(startOfRecord);
}

/**
 * Rejects a negative size, or a size larger than the bytes between the current position and the
 * end of the file, before any array is allocated from it.
 */
private static int readableSize(long size, RandomAccessFile rfile) throws IOException {
  if (size < 0 || size > rfile.length() - rfile.getFilePointer()) {
    throw new IOException("Invalid data size in dump file: " + size);
  }
  return (int)size;
}

} // End of class SDFFJStackTr
