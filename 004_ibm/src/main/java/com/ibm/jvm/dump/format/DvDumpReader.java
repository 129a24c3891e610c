/*
 * Adapts a DvAddressSpace to TargetReader so frame code can read dump memory. readBytes returns
 * the number of bytes copied, or 0 when the space returns null or throws.
 */
package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.frame.TargetReader;

public class DvDumpReader extends TargetReader {
  DvAddressSpace addrSpace;
  
  public DvDumpReader(DvAddressSpace as) {
    addrSpace = as;
  }
  
  public int readBytes(byte[] dest, long src, int numBytes) {
    try {
      byte[] bytesRead = addrSpace.readBytes(src, numBytes);
      if (bytesRead == null) {
        return 0;
      } else {
        System.arraycopy(bytesRead,0,dest,0,bytesRead.length);
        return bytesRead.length;
      }
    } catch (Exception e) {
      return 0;
    }
  }
}
