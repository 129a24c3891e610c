package com.ibm.jvm.dump.sdff;

import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvLoaded;
import com.ibm.jvm.dump.format.DvModule;
import com.ibm.jvm.dump.format.DvUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * Module list of a process, read from a Loaded subsection.
 */
public class SDFFLoaded extends DvLoaded {
  Vector modules= new Vector();

  /**
   * Returns null, not an empty array, when no modules were read.
   */
  public DvModule[] getModules() {
                     DvModule[] ret = null;
                     if(modules.size()>0){
                        ret = new DvModule[modules.size()];
                        for(int i=0;i<modules.size();i++)ret[i]=(DvModule)modules.get(i);
                     }
                     return ret;
                   }

  private byte[] metadata;
  private long   metadata_offset;

   public byte[] getMetadata() {
     return null;
   }


public static SDFFLoaded loadFromFile(long offset, RandomAccessFile rfile) {
  DvUtils.trace("Entry to SDFFLoaded:loadFromFile...",0,false);
  long fileOffset = offset;
  SDFFLoaded tmp = new SDFFLoaded();

  try {
    rfile.seek(fileOffset);
    long subsectionLength;
    subsectionLength = rfile.readLong();

    DvUtils.trace("/tOffest of loaded subsection is " + fileOffset + " :  length=" + subsectionLength ,0,false);

    rfile.seek( (fileOffset + subsectionLength - 8) );  //Metadata pointer at end of structure
    tmp.metadata_offset = rfile.readLong();
    // Got a useful meta data offset, so load it in.  We
    // won't assume the eyecatcher is ok since it's big
    // enough to display in its entirety...
    if ((long) -1 != tmp.metadata_offset) {
      rfile.seek( (fileOffset + subsectionLength - 8) - tmp.metadata_offset);
      tmp.metadata = new byte[ readableSize(tmp.metadata_offset, rfile) ];
      rfile.read(tmp.metadata);
    }
    // Subtracts the length field, the eyecatcher, the trailing metadata pointer and any metadata.
    // The table starts at offset 16 and ends where the metadata (or the trailing pointer) begins.
    long size_of_modinfo_table=subsectionLength - 8 - 8 - 8 - (((long) -1 != tmp.metadata_offset) ? tmp.metadata_offset : 0);
    if(size_of_modinfo_table > 0) {
      rfile.seek( (fileOffset + 16) );
      boolean done = false;
      boolean err  = false;

      long addr = 0;
      long size = 0;
      int  len  = 0;
      byte[] modnamebb = null;
      String modname = null;
      DvModule module = null;

      // Each entry is addr, size and name length as 8-byte fields, then the name padded to a
      // multiple of 8. A 5-byte name takes 8 bytes, making a 32-byte entry.
      while((false == done) && (false == err)) {
        try {
          addr = rfile.readLong();
          size = rfile.readLong();
          // The 8-byte length is narrowed to int. A zero or negative length gives an empty name.
          len  = (int)rfile.readLong();
          if(len > 0) { // Got a character name
            modnamebb = new byte[readableSize(len, rfile)];
            rfile.read(modnamebb);
            modname = new String(modnamebb);
          } else { // No name for this module
            modname = "";
          }
          module = new DvModule(new DvAddress((addr)), modname, size, 0);
          tmp.modules.add( module );
          // Skip any padding between module entries again
          int pad = len % 8;
          if(pad > 0) {
            byte[] tmpbb = new byte[8-pad];
            rfile.read(tmpbb); // Don't want to store these though...
          }

          // The end test runs after each read, so a positive table size always attempts at least
          // one entry.
          if(rfile.getFilePointer() >= (fileOffset + size_of_modinfo_table + 16) ) {
            // Stop once we have run past the end of the module table
            done = true;
          }
        } catch(Exception e) { // Problem reading in these records, so stop
          DvUtils.errorMsg("Exception in SDFFLoaded: loadFromFile (format error whilst loading module names/addresses)",0);
          String msg = e.getMessage();
          if(null != msg) System.out.println(msg);
          e.printStackTrace(System.out);
          err = true;
          done = true;
        } catch(Error e) {
          DvUtils.errorMsg("Error in SDFFLoaded: loadFromFile (format error whilst loading module names/addresses)",0);
          String msg = e.getMessage();
          if(null != msg) System.out.println(msg);
          e.printStackTrace(System.out);
          err = true;
          done = true;
        }
      } // end of while loop to process the modules
      module = null;
      modnamebb = null;
      modname = null;
      len = 0;
      size = 0;
      addr = 0;
  } //end if (size_of_modinfo_table > 0)
  } catch (IOException ioe) {
    DvUtils.errorMsg("IOException in SDFFLoaded: loadFromFile",0);
    String msg = ioe.getMessage();
    if(null != msg) System.out.println(msg);
    ioe.printStackTrace(System.out);
  } //end main try block & catch
  DvUtils.trace("Exit from SDFFLoaded:loadFromFile...",0,false);
  return tmp;
}

private static int readableSize(long size, RandomAccessFile rfile) throws IOException {
  if (size < 0 || size > rfile.length() - rfile.getFilePointer()) {
    throw new IOException("Invalid data size in dump file: " + size);
  }
  return (int)size;
}


} // End of class SDFFLoaded
