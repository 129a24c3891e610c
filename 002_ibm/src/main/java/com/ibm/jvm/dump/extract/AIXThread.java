/*
 * Holds one AIX kernel thread's id, context, registers and frames, and writes them as a THREAD
 * section of an Sdff file. printSdff wraps each frame in its Dv form, then writes the Java stack,
 * the native stack and the registers, in that order, inside the section.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvJavaFrame;
import com.ibm.jvm.dump.format.DvNativeFrame;
import com.ibm.jvm.dump.frame.JavaFrame;
import com.ibm.jvm.dump.frame.NativeFrame;
import com.ibm.jvm.dump.sdff.SDFFJavaStack;
import com.ibm.jvm.dump.sdff.SDFFNativeStack;
import com.ibm.jvm.dump.sdff.Sdff;

import java.io.IOException;

/**
 * A kernel thread of an AIX process, attached to a Java thread's execution environment when the
 * HPI thread queue names it.
 */
class AIXThread {
  long tid;
  ThreadContext context = new ThreadContext();
  AIXRegister register = new AIXRegister();
  JavaFrame[] javaFrames;
  NativeFrame[] nativeFrames;

  void attach(long execEnv) {
    context.setEE(execEnv);
  }

  ThreadContext getFrameContext() {
    return context;
  }

  long getThreadNumber() {
    return tid;
  }

  /**
   * The THREAD section as ExThread writes it, with this thread's stacks and registers.
   */
  void printSdff(Sdff sdff) throws IOException {
    sdff.align(8);
    long startPtr = sdff.getFilePointer();
    // This zero long sits at startPtr; the same position is handed to printLength once the section
    // is complete.
    sdff.writeLong(0);
    sdff.writeBytes("THREAD  ");
    sdff.writeLong(tid);
    sdff.writeInt(-1);
    sdff.writeInt(-1);
    sdff.writeLong(0L);
    sdff.writeLong(0L);
    sdff.writeLong(context.ee);
    sdff.writeInt(-1);
    sdff.writeInt(-1);
    // A null frame array yields an empty stack rather than a failure.
    DvJavaFrame[] jf = new DvJavaFrame[javaFrames == null ? 0 : javaFrames.length];
    for (int i = 0; i < jf.length; i++) {
      jf[i] = new DvJavaFrame(javaFrames[i]);
    }
    DvNativeFrame[] nf = new DvNativeFrame[nativeFrames == null ? 0 : nativeFrames.length];
    for (int i = 0; i < nf.length; i++) {
      nf[i] = new DvNativeFrame(nativeFrames[i]);
    }
    new SDFFJavaStack(jf).printSdff(sdff);
    new SDFFNativeStack(nf).printSdff(sdff);
    register.printSdff(sdff);
    // Eight four-byte PAD markers close the body before the -1 terminator.
    for (int i = 0; i < 8; i++) {
      sdff.writeBytes("PAD ");
    }
    sdff.writeLong(-1);
    sdff.printLength(startPtr);
  }
}
