/*
 * Holds one native stack frame: mb, pc, sp and a byte-array name, with sp serving as the frame's
 * identity. Unlike JavaFrame it has no pseudo test of its own.
 */
package com.ibm.jvm.dump.frame;

import java.io.UnsupportedEncodingException;

public class NativeFrame extends StackFrame
{
      long mb;
      long pc;
      long sp;
      int nameLen;
      byte[] name;

      public long frameid() {
         return sp;
      }

      public void setMb(long l) {
         mb = l;
      }
      public void setPc(long l) {
         pc = l;
      }
      public void setSp(long l) {
         sp = l;
      }
      public void setName(byte[] b) {
         name = b;
      }

      public long getMb() {
         return mb;
      }
      public long getPc() {
         return pc;
      }
      public long getSp() {
         return sp;
      }
      public byte[] getName() {
         return name;
      }
      
   /**
    * Decodes the name as ASCII, falling back to the default charset, and returns "pseudo frame"
    * when no name was set.
    */
   public String toString()
   {
      byte[] name = getName();
      if (name == null) return "pseudo frame";
      String s = "";
      try {
         s = new String(name, "ASCII");
      } catch (UnsupportedEncodingException ex) {
         s = new String(name);
      }
      return s;
   }      
   

}
