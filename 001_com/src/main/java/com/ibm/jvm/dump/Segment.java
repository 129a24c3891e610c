package com.ibm.jvm.dump;

import java.io.IOException;

/**
 * Define the format of loaded segments for SDFF
 */

class Segment extends DvModule {

  long offset;
  DvReader reader;
  byte [] flags;

  /**
   * flags starts as 24 zero bytes. The no-argument constructor leaves reader null, so both print
   * methods write nothing for it.
   */
  Segment(String name, long start, long end, int type) {
    super(new SDFFAddress(start), name, end, type);
    flags = new byte [24];
  }

  Segment(String name, long start, long end, int type, DvReader r,
             long offset) {
    this(name, start, end, type);
    this.offset = offset;
    this.reader = r;
  }

  Segment() {
  }


  /**
   * Write the DUMP SEGMENT
   */
  void printSdff(Sdff sdff) throws IOException {
  
    // Do not write empty segments
    if (reader != null) {    

      //Building the DUMP SEGMENT section
      // Length of segment record 8(0)
      sdff.writeLong(0);
  
      //Library Index 8(8)
      sdff.writeLong(0);
  
      // Segment virtual address 8(16)
      sdff.writeLong(moduleAddress.getAddressAsLong());
  
      // Segment length 8(24)
      sdff.writeLong(moduleSize);
  
      // Offset to segment memory image 8(32)
      long lfp = sdff.getFilePointer();
      // the real value is written later by the fixup map
      sdff.fixup.addElement(new Fixup(lfp, offset));
      // Placeholder; fixupMap adds the file pointer at the moment it runs to offset, so offset
      // must be relative to that point.
      sdff.writeLong(0);
  
      // Flags 24(40)
      sdff.writeBytes(new String(flags));
   
    }
  } // printSdff


  /**
   * Write the memory image from the segment to the file
   */
  void printMemory(Sdff sdff) throws IOException {
    int BUFFERSIZE = 4096;

    // Do not write empty segments
    if (reader != null) {    
      // Writing main Memory Image
      long length = moduleSize;
      byte buffer[] = new byte[BUFFERSIZE];
      // Copies moduleSize bytes in 4096-byte chunks: 10000 bytes go as two full buffers, then
      // 1808.
      while (length > BUFFERSIZE) {
        reader.read(buffer);
        sdff.write(buffer);
        length -= BUFFERSIZE;
      }
  
      if (length > 0) {
        reader.read(buffer, 0, (int) length);
        sdff.write(buffer,0,(int) length);
      }
    }
  } // printMemory

  /**
   * Write the loaded module entry
   */
  void printSdffLoaded(Sdff sdff) throws IOException {
  
    DvUtils.trace("Text:(" + moduleName + ") " +
                          Long.toHexString(moduleAddress.getAddressAsLong()),
                    2, false);

    // Do not crash on improperly formed shared libraries
    if (!moduleName.equals("")) {    
      /** Starting Address */
      sdff.writeLong(moduleAddress.getAddressAsLong());
      /** Loaded Ending Address */
      sdff.writeLong(moduleSize);
  
      // Rounds the name length up to a multiple of 8: a 13-character name is followed by 3 spaces,
      // making 16.
      int padLen = (moduleName.length()-1)/8 + 1;
  
      padLen *= 8;
      /** Length of the module name */
      sdff.writeLong(moduleName.length());
      /** Name of Module */
      sdff.writeBytes(moduleName);
  
      if (padLen - moduleName.length() > 0) {
          sdff.writeBytes("        ".substring(0, padLen - moduleName.length()));
      }
    }
  } // printSdffLoaded


} // Segment
