/*
 * Holds the HPI data block found in a data segment of the core and walks the native thread list it
 * describes. populate must run first. It reads the head of the thread queue and the offsets used
 * inside each thread record, starting at the file offset recorded at construction. populateThread
 * then follows that queue through virtual addresses. For each entry it builds an ExThread with
 * Java and native frames and adds it to the process.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;
import com.ibm.jvm.dump.sdff.Segment;

import java.io.IOException;
import java.util.HashMap;

class HPIModule extends Segment {
  long fileOffset;
  long hpiInfo;
  long threadQueue;
  long threadNum;
  long threadNext;
  long execEnvOffset;
  long pidOffset;
  long tidOffset;
  long pfmData;

  HPIModule() {
  }

  /**
   * fileOffset is a position in the core file, not a virtual address, so populate reads it with
   * setPos rather than setAddress.
   */
  HPIModule(Segment s, long fileOffset) {
    super(s.moduleName, s.moduleAddress.getAddressAsLong(), s.moduleSize, s.moduleType, s.reader, s.offset);
    this.fileOffset = fileOffset;
  }

  boolean populate() throws IOException {
    DvUtils.trace("populate HPIModule", 0, false);
    ((DvFileReader)reader).setPos(fileOffset);
    
    // The block holds two address-sized values followed by four address-sized offsets. threadNext
    // is read as an address but is used below as an offset within each thread record.
    threadQueue = ((DvFileReader)reader).readAddress();
    threadNext = ((DvFileReader)reader).readAddress();
    execEnvOffset = ((DvFileReader)reader).readAddressOffset();
    pidOffset = ((DvFileReader)reader).readAddressOffset();
    tidOffset = ((DvFileReader)reader).readAddressOffset();
    pfmData = ((DvFileReader)reader).readAddressOffset();
    
    DvUtils.trace("threadQueue="+Long.toHexString(threadQueue), 2, false);
    DvUtils.trace("threadNext="+Long.toHexString(threadNext), 2, false);
    DvUtils.trace("execEnvOffset="+Long.toHexString(execEnvOffset), 2, false);
    DvUtils.trace("pidOffset="+Long.toHexString(pidOffset), 2, false);
    DvUtils.trace("tidOffset="+Long.toHexString(tidOffset), 2, false);
    DvUtils.trace(""+Long.toHexString(pfmData), 2, false);

    return true;
  }

  boolean populateThread(ExProcess jvmProcess, HashMap threadData) throws IOException {
    DvUtils.trace("populateThread: process="+jvmProcess+" reader="+reader, 0, false);
    ((DvFileReader)reader).setAddress(threadQueue);
    long thread = ((DvFileReader)reader).readAddress();
    DvUtils.trace("Thread: "+Long.toHexString(thread), 2, false);
    FrameTraverser frameTraverser = new FrameTraverser((DvFileReader)reader, jvmProcess.jvmData.jvmRas, Extract.getExeName());

    // The queue is a linked list ended by a zero pointer, so an empty queue adds no threads.
    while (thread != 0) {
      // The exec env is an address inside the thread record, not a value read from it.
      long execEnv = thread + execEnvOffset;
      DvUtils.trace("thread="+thread+" execEnvOffset="+execEnvOffset+" execEnv="+execEnv, 1, false);
      DvUtils.trace("execEnv : " + Long.toHexString(execEnv), 2, false);
      ((DvFileReader)reader).setAddress(thread + pidOffset);
      // pid is read as a word, while tid is read as a full address.
      long pid = ((DvFileReader)reader).readWord();
      DvUtils.trace("pid address: " + Long.toHexString(thread + pidOffset) + " value = " + Long.toHexString(pid), 2, false);
      DvUtils.trace("Thread: "+Long.toHexString(thread), 2, false);
      ((DvFileReader)reader).setAddress(thread + tidOffset);
      long tid = ((DvFileReader)reader).readAddress();
      ExThread t = new ExThread(pid, tid, execEnv, threadData);
      jvmProcess.javaThread.add(t);

      ThreadContext context = t.getFrameContext();
      t.javaFrames = frameTraverser.getJavaFrames(context);
      t.nativeFrames = frameTraverser.getNativeFrames(context);

      ((DvFileReader)reader).setAddress(thread + threadNext);
      thread = ((DvFileReader)reader).readAddress();
      DvUtils.trace("Thread: "+Long.toHexString(thread), 2, false);
    }

    return true;
  }
}
