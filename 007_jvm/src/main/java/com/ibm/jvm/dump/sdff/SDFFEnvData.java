package com.ibm.jvm.dump.sdff;

import com.ibm.jvm.dump.format.DvEnvData;
import com.ibm.jvm.dump.format.DvUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * Environment data for one process, read from an EnvData subsection. The text getters return null
 * for any field that was never read.
 */
public class SDFFEnvData extends DvEnvData {

  private int     java_version_size;
  private byte[]  java_version;
  private int     jhd_size;
  private byte[]  java_home_dir;
  private int     jdd_size;
  private byte[]  java_dll_dir;
  private int     env_var_size;
  private byte[]  env_var;
  private int     classpath_size;
  private byte[]  classpath;
  private byte[]  metadata;
  private long    metadata_offset;




  public String javaHomeDir() {
     String ret=null;
     if(null != java_home_dir) ret = new String(java_home_dir);
     return ret;
  }

  public String javaDllDir() {
     String ret=null;
     if(null != java_dll_dir) ret = new String(java_dll_dir);
     return ret;
  }

  public String javaVersion() {
    String ret=null;
    if(null != java_version) ret = new String(java_version);
    return ret;
  }

  /**
   * Splits env_var at zero bytes. Runs of consecutive zeros are skipped, and trailing text with no
   * closing zero byte is never added.
   */
  public Vector envVars() {
    Vector envs = new Vector();
    int offset   = 0;
    int endpos   = 0;
    String tmp   = null;
    byte[] tmpbb = null;
    for(int i = 0; env_var != null && i < env_var.length; i++) {
      if(env_var[i] != (byte)0) { // Not end of substring
        endpos++;
      } else {
        if(endpos != 0) { // Got non-NULL substring
          // The copy is endpos bytes long and starts at offset, just after the previous
          // separator. So "A=1\0B=2\0" yields "A=1" and then "B=2".
          tmpbb = new byte[endpos];
          for(int j=0;j<endpos;j++) {
            tmpbb[j] = env_var[ j + offset ];
          }
          tmp = new String(tmpbb);
          DvUtils.trace("\tAdding environment variable:" + tmp, 0, false);
          envs.add( tmp );
          tmp   = null;
          tmpbb = null;
        }
        endpos = 0;
        offset = i + 1;
      }
    }
    return envs;
  }

  public String classpath() {
     String ret=null;
     if(null != classpath) ret = new String(classpath);
     return ret;
  }

  public byte[] getMetadata() {
   return metadata;
  }


public static SDFFEnvData loadFromFile(long offset, RandomAccessFile rfile) {
  DvUtils.trace("Entry to SDFFEnvData:loadFromFile...",0,false);
  long fileOffset = offset;
  DvUtils.trace("  .... Loading SDFFEnvData object from file :" + offset,0,false);
  SDFFEnvData tmp = new SDFFEnvData();
  long length = 0;
  try {
    // We need to read in the header to get the length of the enviroment variable
    // data in the file.
    rfile.seek(fileOffset);
    length = rfile.readLong();
    DvUtils.trace("\tEnvData length is:" + length, 0, false);
    // 48 covers the 8-byte length, the 8 unused bytes and the 32-byte version. A shorter section
    // leaves every field null.
    if (length>=(long)48) {
      rfile.skipBytes(8); //Miss out 8 unused
      tmp.java_version_size = 32; // Hard-coded size
      tmp.java_version = new byte[tmp.java_version_size];
      rfile.read(tmp.java_version);

      tmp.jhd_size = rfile.readInt();
      // readableSize throws IOException for a negative size or one that runs past end of file,
      // before anything is allocated.
      tmp.java_home_dir = new byte[readableSize(tmp.jhd_size, rfile)];
      rfile.read(tmp.java_home_dir);

      tmp.jdd_size = rfile.readInt();
      tmp.java_dll_dir = new byte[readableSize(tmp.jdd_size, rfile)];
      rfile.read(tmp.java_dll_dir);

      tmp.env_var_size = rfile.readInt();
      DvUtils.trace("\t Environment variable length is:"+tmp.env_var_size,0,false);
      if(0 == tmp.env_var_size) {       // Problem loading the environment variable length
                                // workaround is to subtract the size of the fixed
                                // fields from the total length.  We need to read
                                // the correct amount here!
        DvUtils.trace("\tAlternative loading of EnvData",0,false);
        // A recorded size of zero is not trusted, so the size is derived from the section length
        // instead: less its 72 bytes of fixed fields and the two directory strings, leaving no room
        // for a classpath or metadata.
        tmp.env_var = new byte[readableSize(length - 72 - tmp.jhd_size - tmp.jdd_size, rfile)];
        rfile.read(tmp.env_var);
      } else {
        tmp.env_var = new byte[readableSize(tmp.env_var_size, rfile)];
        rfile.read(tmp.env_var);
      }

      tmp.classpath_size = rfile.readInt();
      tmp.classpath = new byte[readableSize(tmp.classpath_size, rfile)];
      rfile.read(tmp.classpath);

      // Read metadata offset
      rfile.seek(fileOffset + length - 8);
      tmp.metadata_offset = rfile.readLong();

      // Got a useful meta data offset, so load it in.  We
      // won't assume the eyecatcher is ok since it's big
      // enough to display in its entirety...
      if((long)-1 != tmp.metadata_offset) {
        // Metadata ends right before the pointer. With length 200 and metadata_offset 40 it spans
        // section bytes 152 to 191.
        rfile.seek( (fileOffset + length - 8 ) - tmp.metadata_offset);
        tmp.metadata = new byte[readableSize(tmp.metadata_offset, rfile)];
        rfile.read(tmp.metadata);
      }

    }
  } catch (IOException ioe) {
    DvUtils.errorMsg("IOException in SDFFEnvData: loadFromFile",0);
    String msg = ioe.getMessage();
    if(null != msg) System.out.println(msg);
    ioe.printStackTrace(System.out);
  } catch (OutOfMemoryError oome) {
    DvUtils.errorMsg("OutOfMemoryError in SDFFEnvData: loadFromFile",0);
  } // end catch
  DvUtils.trace("Exit from SDFFEnvData:loadFromFile",0,false);
  return tmp;
}

/**
 * Measures size against the bytes left after the file pointer, so callers must seek first.
 */
private static int readableSize(long size, RandomAccessFile rfile) throws IOException {
  if (size < 0 || size > rfile.length() - rfile.getFilePointer()) {
    throw new IOException("Invalid data size in dump file: " + size);
  }
  return (int)size;
}


} // End of class SDFFEnvData
