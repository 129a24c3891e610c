/*
 * Reads a thread's register record from a dump file into index-aligned name and value lists, and
 * formats those lists as sorted text. loadFromFile fills count, size, names and values, which
 * getStringValue then reads. printSdff uses none of them and writes only a fixed-layout empty
 * record.
 */
package com.ibm.jvm.dump.sdff;

import com.ibm.jvm.dump.format.DvRegister;
import com.ibm.jvm.dump.format.DvUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Vector;

class SDFFRegister extends DvRegister {
  private Vector names = new Vector();
  private Vector values = new Vector();
  private long count;
  private long size;


/**
 * Each entry is its 8-byte name followed by the padded hex value, so sorting the strings orders
 * them by name. For example, with size 8 the value 0x1f becomes 000000000000001f. Entries print
 * four per line, and a count of zero yields the no-data message.
 */
public String getStringValue() {  // Arrange registers in order of their names
  String ret = "";
  String tmp=null;
  Vector sort_list = new Vector();
  for(int i=0;i<count;i++) {
    tmp = Long.toHexString( ((Long)values.get(i)).longValue() ) ;
    while(tmp.length() < 2*size) {  // Pad with zeros to two hex digits per byte
      tmp = "0" + tmp;
    }
    // Sort them first by the register name
    sort_list.add(names.get(i) + tmp);
    tmp = null;
  }

  Collections.sort(sort_list);

  for(int i=0;i<count;i++) {
    if(0 == i % 4)     ret = ret + "\n   ";
      ret = ret + sort_list.get(i);
  }
  sort_list = null;

  if(ret.equals("")) ret = "\n  --- No register data for this thread --- \n";

  return ret;
}

  public void printSdff(Sdff file) throws IOException {
    long startOfRecord = file.getFilePointer();
    file.writeLong(0); // Placeholder for record length
    file.writeBytes(new String("REGISTER"));
    // Count and size sit at +16 and +24, where loadFromFile reads them, so writing a zero count
    // gives any reader no registers.
    file.writeLong(0);
    file.writeLong(0);
    file.writeLong(0);
    file.writeLong(0);
    file.writeLong(-1);  // No metadata
    file.printLength(startOfRecord);
  }

 public static SDFFRegister loadFromFile(long offset, RandomAccessFile rfile) {
   DvUtils.trace("Entry to SDFFRegister:loadFromFile...",0,false);
   long fileOffset = offset;
   DvUtils.trace("  .... Loading SDFFRegister object from file :" + offset ,0,false);
   SDFFRegister tmp = new SDFFRegister();

   try {
     rfile.seek(fileOffset);
     rfile.readLong(); // Section length, unused
     rfile.skipBytes(8); // Past eyecatcher
     tmp.count = rfile.readLong();
     tmp.size  = rfile.readLong();
       DvUtils.trace("  .... count of registers in this section is:" + tmp.count + " with size " + tmp.size  ,0,false);

       // Any register width other than 4, 8 or 16 bytes is treated as a bad record, so no entries
       // are read.
       if((tmp.size != 4) &&(tmp.size != 8)  && (tmp.size != 16)) {
         tmp.count = 0;
         tmp.size = 0;
       }

     for(int i=0;i<tmp.count;i++) {
       byte[] rname = new byte[8];
       rfile.read(rname);
       String sr=new String(rname);

       long value = rfile.readLong();
       tmp.names.add(sr);
       tmp.values.add(Long.valueOf(value));
       }
   } catch (IOException ioe) {
     DvUtils.errorMsg("IOException in SDFFThread: loadFromFile",0);
     // Limits count to the entries fully read, since a name is added only after its value is read,
     // so getStringValue never indexes past the lists.
     tmp.count = tmp.names.size();
   }  // end catch
   DvUtils.trace("Exit from SDFFRegister:loadFromFile",0,false);
   return tmp;
 }
} // End of SDFFRegister class
