package com.ibm.jvm.dump;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Minimal SDFF - to learn what we need to know to get bytes
 * to non-addressable sections
 * SDFF Standard header, 32 bytes                     +00
 * [Section Length in bytes                           8]
 * [Symbol index type identifier                      8]
 * [SDFF section eyecatcher xxxxxxxx                  8]
 * [Version                                           8]
 */
public class SdffStd {
  /** Section Length */
  long sectionLen;
  /** Symbol index type identifier */
  long sectionType;
  /** SDFF eyecatcher xxxxxxxx */
  byte[] sectionEye = new byte[8];
  /** @serial version information 1-0-0: 100 */
  long sectionVer;

  /**
   * Only detail for SdffStd, 32 bytes
   */
  public static long getSize() {
    // Four 8-byte fields: length, type, eyecatcher, version.
    return 32;
  }


  /**
   * Set up SdffStd empty for writing to sdff file
   */
  public SdffStd (long sectionType,long sectionVer) {
    /** Constant eyecatcher strings for Std section types */
    String [] ss = new String [] 
    {SdffConstants.SEGMENT_Eye_SdffHead,SdffConstants.SEGMENT_Eye_SdffPrth,
     SdffConstants.SEGMENT_Eye_SdffMmem,SdffConstants.SEGMENT_Eye_SdffMem};
    this.sectionType=sectionType;
    // sectionType indexes ss, so only 0 to 3 are accepted, matching the SEGMENT_ indexes
    // checkMatch tests. sectionLen stays 0 because printSdff computes the length.
    sectionEye= ss[(int) sectionType].getBytes();
    this.sectionVer = sectionVer;
  } // SdffStd with fields


  /**
   * Presume that all reads/seeks were done outside this object;
   * byte [] from disk goes into object fields
   */
  public SdffStd (byte [] SdffStdFromDisk) throws IOException {
    try {
      // The array must hold at least 32 bytes, or a read throws EOFException, which is printed and
      // rethrown; extra bytes are ignored.
      ByteArrayInputStream bis = new ByteArrayInputStream(SdffStdFromDisk);  //32 bytes
      DataInputStream dis = new DataInputStream(bis);
      // remember to read in same order it was written out!!
        /** Section Length */
        sectionLen=dis.readLong();        // +0 (0)
        /** Section type */
        sectionType=dis.readLong();       // +8 (8)
        dis.readFully(sectionEye);        // +16 (16)

        /** SDFF Version 1-0-0 */
        sectionVer=dis.readLong();        // +24 (24)
        return;
    } catch (IOException e) {
        System.out.println("\nIn IOException for SdffStd");
        throw e;
    }
               
  } // Constructor for SdffStd


  /**
   * Checks to see if submitted sectionType and eyecatcher match
   * what was found by the constructor.
   */
  public boolean checkMatch () {
    /** Make a string to avoid "equals" oddities. */
    String s = new String(sectionEye);
    // True only when the eyecatcher is one of the four standard ones and sectionType is that
    // eyecatcher's index; any other eyecatcher gives false.
    boolean match = true;

    // Check the validity of the section
    if (true == s.equals(SdffConstants.SEGMENT_Eye_SdffHead)) {
      // Verify that this looks like non-addressable
      if ((int) sectionType != SdffConstants.SEGMENT_SdffHead) match = false;
    } else if (true == s.equals(SdffConstants.SEGMENT_Eye_SdffPrth)) {
      if ((int) sectionType != SdffConstants.SEGMENT_Sdffprth) match = false;
    } else if (true == s.equals(SdffConstants.SEGMENT_Eye_SdffMmem)) {
      if ((int) sectionType != SdffConstants.SEGMENT_Sdffmmap) match = false;
    } else if (true == s.equals(SdffConstants.SEGMENT_Eye_SdffMem)) {
      if ((int) sectionType != SdffConstants.SEGMENT_Sdffmem) match = false;
    } else match = false;

    return match;
  } // checkMatch


  /**
   * Add standard header to new Sdff file.
   */
  void printSdff(Sdff sdff) throws IOException {

    DvUtils.trace("Writing SdffStd", 0, false);

    // The length written is always 32, the size of this header.
    long lfp = sdff.getFilePointer();
    /** Generic section length is calculated after writing */
    sdff.writeLong(0);

    /** Section type */
    sdff.writeLong(sectionType);

    /** Eyecatcher */
    sdff.write(sectionEye);

    /** Section version */
    sdff.writeLong(sectionVer);

    // Go back and apply the correct length in the Big Endian long pos
    sdff.printLength(lfp);

  } // printSdff


}  // class SdffStd
