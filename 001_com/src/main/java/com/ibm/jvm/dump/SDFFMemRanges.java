package com.ibm.jvm.dump;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One 64-byte memory range entry, made of eight 8-byte fields read in declaration order.
 */
public class SDFFMemRanges extends DvMemRanges {

  private long memory_id;
  private long spare;
  private long start_address;
  private long memory_length;
  private long offset;
  private long flags1;
  private long flags2;
  private long flags3;

  public DvAddress addressStart() {
    SDFFAddress ret= new SDFFAddress();
    ret.setAddress(start_address);
    return ret;
  }

  public long length() {
    return memory_length;
  }

  public byte[] getMetadata() {
    return null;
  }

  public long getOffset() {
    return offset;
  }

  /**
   * Must stay equal to the eight longs read in loadFromFile.
   */
  public static int getSize() {
    return 64;
  }

  /************************************************************************
*   Count the memory ranges held in this section.
*************************************************************************/
public static int countThem(long offset, long sstotalLength, RandomAccessFile rfile) {
  int count=0;
  DvUtils.trace("Entry SDFFMemRanges:countThem - offset = " + offset + "  length= "  + sstotalLength,0 ,false);
  long startingOffset = offset;
  long sectionLength = sstotalLength;
  // Here the trailing 8 bytes are read as an absolute file offset to the metadata, not as a length
  // counted back.
  long metaOffset = startingOffset + sectionLength - 8;
  boolean meta_ok = true;
  long lmeta_offset=0;
  try {
    rfile.seek(metaOffset);
    lmeta_offset = rfile.readLong();
    // Zero, negative values and -1 all count as no usable metadata.
    if((0L >= lmeta_offset)) {
      meta_ok = false; // Uh oh meta data has dodgy offset
    } else {
      meta_ok = true;
      byte[] eyecronb = new byte[8];
      rfile.seek(lmeta_offset);
      rfile.read(eyecronb, 0, 8);
      String eyecatcher = new String(eyecronb);
      // A mismatched eyecatcher is only traced. meta_ok stays true and the offset is still used
      // below.
      if(!eyecatcher.equals( SdffConstants.SEGMENT_Eye_SdffMeta ) ) {
        DvUtils.trace("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n" +
                      "!!! SDFFMemRanges:countThem      !!!\n" +
                      "!!! METADATA Eyecatcher not nice !!!\n" +
                      "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!",0,true);
      }
    }
  } catch (IOException ignore) { // Not our main concern, meta is for debug, be nice...
    System.out.println("!!!!! IOEXception out of SDFFMemRanges:countThem");
    meta_ok = false;
  }
  // lengthMod is the part of the section left for memory ranges,
  // excluding the header and the metadata (or its pointer)
  int lengthMod = 0;
  if (meta_ok) {
    // With metadata, everything from its start to the section end is excluded, pointer included.
    // Without metadata, only the 8-byte pointer is excluded.
    lengthMod = (int)(sectionLength - SdffStd.getSize()) - (int)(startingOffset + sectionLength - lmeta_offset) ;
  } else {
    lengthMod = (int)(sectionLength - SdffStd.getSize() - 8);
  }
  // number of memranges should be... (length - size of sdffstd) / size of a memR entry
  count = (lengthMod / SDFFMemRanges.getSize()); //Remaining data was mem ranges
  DvUtils.trace("Exit SDFFMemRanges:countThem - count = " + count  ,0,false);
  return count;
}

public void loadFromFile(long offset, long length, RandomAccessFile rfile, long position) {
  long fileOffset = offset;
  long newOffset=0;
  long memnum = position;  // Zero-based index of this memory range
  // New offset is initial offset + (size of sdffstd section) + whatever entry we're looking at
  newOffset = fileOffset + SdffStd.getSize() + ( memnum * SDFFMemRanges.getSize() );
  try {
    rfile.seek( newOffset );
    memory_id = rfile.readLong();
    spare = rfile.readLong();
    start_address = rfile.readLong();
    memory_length = rfile.readLong();
    // this. is required because the parameter offset hides the field.
    this.offset = rfile.readLong();
    flags1 = rfile.readLong();
    flags2 = rfile.readLong();
    flags3 = rfile.readLong();
  } catch (IOException ignore) {
    memory_length = 0; // Incomplete entry, treat as an empty range
    DvUtils.trace("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n" +
                  "!!! SDFFMemRanges:loadFromFile   !!!\n" +
                  "!!! Memory range entry unreadable!!!\n" +
                  "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!",0,true);
  }
  DvUtils.trace("Memory range "+ (position) +
                "address: x"+ Long.toHexString(start_address) +
                "  len: "    + memory_length +
                "  offset: x"+ Long.toHexString(newOffset),0,false);
}

} // End of SDFFMemRanges
