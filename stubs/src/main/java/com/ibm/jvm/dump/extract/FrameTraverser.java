/*
 * Stand-in for the frame walker, whose native library is not here. It does in Java what can be
 * done from the dump reader alone: native frames by the frame-pointer chain from the thread's
 * context. Java frames need the JVM's own structures, so it gives none.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvJavaFrame;
import com.ibm.jvm.dump.format.DvNativeFrame;
import com.ibm.jvm.dump.frame.StackFrame;
import com.ibm.jvm.dump.sdff.DvFileReader;

import java.io.IOException;
import java.util.ArrayList;

class FrameTraverser {
  static final int MAX_FRAMES = 256;

  DvFileReader reader;

  FrameTraverser(DvFileReader reader, long jvmRas, String exe) {
    this.reader = reader;
  }

  DvJavaFrame[] getJavaFrames(ThreadContext context) {
    return new DvJavaFrame[0];
  }

  /**
   * The first frame is the context's pc and sp; each saved frame pointer then holds the caller's
   * frame pointer and, one word above, its return address. The walk stops at a zero, unmapped or
   * non-increasing frame pointer.
   */
  DvNativeFrame[] getNativeFrames(ThreadContext context) {
    ArrayList frames = new ArrayList();
    if (context.pc != 0) frames.add(frame(context.pc, context.sp));
    long bp = context.bp;
    try {
      while (bp != 0 && frames.size() < MAX_FRAMES) {
        reader.setAddress(bp);
        if (reader.getPos() == 0) break;
        long next = reader.readAddress();
        long ret = reader.readAddress();
        if (ret == 0) break;
        frames.add(frame(ret, bp));
        if (next <= bp) break;
        bp = next;
      }
    } catch (IOException e) {
      // the chain ends where the dump does
    }
    return (DvNativeFrame[]) frames.toArray(new DvNativeFrame[frames.size()]);
  }

  private static DvNativeFrame frame(long pc, long sp) {
    DvNativeFrame f = new DvNativeFrame();
    f.setPc(pc);
    f.setSp(sp);
    f.setFrameType(StackFrame.FRAME_TYPE_NATIVE);
    return f;
  }
}
