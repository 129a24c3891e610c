/*
 * Holds the JVM data block found in a core. Through populate, it follows a pointer to a table of
 * string pointers describing the JVM's configuration. The library directory and the first token of
 * the command line are kept for Executable. jvmRas is kept for Extract, which reads the typedefs
 * pointer and length at jvmRas + 24.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;
import com.ibm.jvm.dump.sdff.Segment;

import java.io.IOException;
import java.util.StringTokenizer;

class JVMModule extends Segment {
  long fileOffset;
  long hpiInfo;
  long threadQueue;
  long threadNum;
  long threadNext;
  long execEnvOffset;
  long pidOffset;
  long tidOffset;
  long pfmData;
  String dll;
  String commandLine;
  String executable;
  long jvmRas;

  JVMModule() {
  }

  /**
   * fileOffset is a core file position, while jvmRas is a virtual address.
   */
  JVMModule(Segment s, long fileOffset, long jvmRas) {
    super(s.moduleName, s.moduleAddress.getAddressAsLong(), s.moduleSize, s.moduleType, s.reader, s.offset);
    this.fileOffset = fileOffset;
    this.jvmRas = jvmRas;
  }

  boolean populate() throws IOException {
    DvUtils.trace("populate JVMModule", 0, false);
    String sysClassPath;
    String libPath;
    String javaHome;
    String extdirs;
    long start;
    int length = (int)this.moduleSize;

    ((DvFileReader)reader).setPos(fileOffset);
    
    ((DvFileReader)reader).readAddress();
    ((DvFileReader)reader).readAddress();      
    
    // The table is addressed virtually, so the reader's mapper turns start into a file offset.
    start = ((DvFileReader)reader).readAddress();
    ((DvFileReader)reader).setAddress(start);
    
    sysClassPath = ((DvFileReader)reader).readStringPtr();
    libPath = ((DvFileReader)reader).readStringPtr();
    dll = ((DvFileReader)reader).readStringPtr();
    javaHome = ((DvFileReader)reader).readStringPtr();
    extdirs = ((DvFileReader)reader).readStringPtr();
    // an "endorsed" entry may precede the command line
    commandLine = ((DvFileReader)reader).readStringPtr();
    if (commandLine.endsWith("endorsed"))
      commandLine = ((DvFileReader)reader).readStringPtr();
    // executable is the command line up to the first space. An empty or all-space command line
    // leaves it null.
    StringTokenizer tok = new StringTokenizer(commandLine," ");
    if (tok.hasMoreTokens()) executable = tok.nextToken();
    DvUtils.trace("sysClassPath="+sysClassPath, 2, false);
    DvUtils.trace("libPath="+libPath, 2, false);
    DvUtils.trace(""+dll, 2, false);
    DvUtils.trace("javaHome="+javaHome, 2, false);
    DvUtils.trace("extdirs="+extdirs, 2, false);
    DvUtils.trace("commandLine="+commandLine, 2, false);

    return true;
  }
}
