/*
 * Base class for stack frames, holding an integer type that should be one of the six FRAME_TYPE
 * constants. The four is-methods each compare against one constant, so JIT-inlined and JITing
 * frames answer false to all four.
 */
package com.ibm.jvm.dump.frame;

public class StackFrame {
   public static final int FRAME_TYPE_MMI    = 0;
   public static final int FRAME_TYPE_JAVA   = 1;
   public static final int FRAME_TYPE_JIT    = 2;
   public static final int FRAME_TYPE_NATIVE = 3;
   public static final int FRAME_TYPE_JIT_INLINED = 4;
   public static final int FRAME_TYPE_JITING = 5;
   /**
    * Defaults to 0, which is FRAME_TYPE_MMI, so a frame whose type is never set reports isMmi() as
    * true.
    */
   int frameType;

   public StackFrame() {
   }
   public boolean isJit() {
      if (frameType == FRAME_TYPE_JIT) {
         return true;
      } else {
         return false;
      }
   }
   public boolean isNative() {
      if (frameType == FRAME_TYPE_NATIVE) {
         return true;
      } else {
         return false;
      }
   }
   public boolean isMmi() {
      if (frameType == FRAME_TYPE_MMI) {
         return true;
      } else {
         return false;
      }
   }
   public boolean isJava() {
      if (frameType == FRAME_TYPE_JAVA) {
         return true;
      } else {
         return false;
      }
   }   
   /**
    * The base version has no metadata to give and returns null.
    */
   public byte[] getMetadata() {
      return null;
   }
   public void setFrameType(int type) {
      frameType = type;
   }
   public int getFrameType() {
      return frameType;   
   }
}
