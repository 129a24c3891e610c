/*
 * Finds the JVM and HPI data blocks in a core. It scans file-backed segments for a marker that
 * depends on byte order and checks the three characters just before each match. Each hit creates a
 * JVMModule or HPIModule on the process, and the scan stops once two hits have been counted.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.BigEnd;
import com.ibm.jvm.dump.sdff.DvFileReader;
import com.ibm.jvm.dump.sdff.Segment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

class JVMLayout {

  /**
   * Scans the data segments for the JVM and HPI eye-catchers and records
   * where they were found in the process.
   */
  JVMLayout(ExProcess process, MemoryMap mm, DvFileReader reader) throws IOException {
    DvUtils.trace("JVMLayout", 0, false);
    Segment currentModule;
    Enumeration e = mm.segments.elements();
    // Counts down the modules still wanted; scanning stops when it reaches zero.
    int found = 2;
    String search;

    if (reader.endType instanceof BigEnd) {
      DvUtils.trace("Look for big-end patterns", 2, false);
      search = "RAS\0\0\u00aa\u0055\u00aa\u0055";
    } else {

      DvUtils.trace("Look for little-end patterns", 2, false);
      search = "RAS\0\0\u0055\u00aa\u0055\u00aa";
    }

    while (e.hasMoreElements()) {
      currentModule = (Segment)e.nextElement();
      DvUtils.trace("Segment type="+currentModule.moduleType+" length="+currentModule.moduleSize+" offset="+Long.toHexString(currentModule.offset), 2, false);
      // Only type 2 segments up to 0x2000000 bytes are scanned, since these carry file data.
      if (currentModule.moduleType == 2 && currentModule.moduleSize <= 0x2000000 ) {      
        DvUtils.trace("Segment type="+currentModule.moduleType+" length="+currentModule.moduleSize+" offset="+Long.toHexString(currentModule.offset), 2, false);
        int CHUNKSIZE = 2048;
        int bytesToLookAt = (int)currentModule.moduleSize;
        byte b[] = new byte[CHUNKSIZE];
        long moduleAddress = currentModule.moduleAddress.getAddressAsLong();
        reader.setPos(currentModule.offset);
        // The segment is read in 2048-byte chunks. ISO-8859-1 maps each byte to one char, so
        // string indexes equal byte offsets within the chunk. Only the first marker in each chunk
        // is examined.
        while (bytesToLookAt > 0) {
          reader.read(b);
          bytesToLookAt -= CHUNKSIZE;
          String s = new String(b, StandardCharsets.ISO_8859_1);
          int offset = s.indexOf(search);
          if (offset != -1){
            DvUtils.trace("RAS Found", 2, false);
            String substring = s.substring(offset-3,offset);
            DvUtils.trace("Substring=<"+substring+">", 2, false);
            // The reader position minus the chunk size is where the chunk starts in the file. This
            // value is therefore the marker's file offset plus 21, which each module later reads
            // with setPos.
            long jvmRas = reader.getPos() - CHUNKSIZE + offset +21;
            if (substring.compareTo("HPI") == 0) {
              DvUtils.trace("HPI Found", 2, false);
              process.hpiData = new HPIModule(currentModule, jvmRas);

              found --;
            } else if (substring.compareTo("JVM") == 0) {
              DvUtils.trace("JVM Found", 2, false);
              // The third argument is the virtual address of the "JVM" prefix: the chunk's virtual
              // start plus the match index minus 3.
              process.jvmData = new JVMModule(currentModule, jvmRas, moduleAddress + offset-3);
              found --;
            }
            if (found == 0) return;
          }
          // Keeps moduleAddress equal to the virtual address of the next chunk.
          moduleAddress += CHUNKSIZE;
        }
      }
    }
  }
}
