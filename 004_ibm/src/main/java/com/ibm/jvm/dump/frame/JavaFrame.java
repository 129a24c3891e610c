/*
 * Holds one Java stack frame: mb, pc, sp, args, vars and a byte-array name, each set through a
 * setter and read back through a matching getter. The stack pointer doubles as the frame's
 * identity, and a zero mb marks the frame as pseudo.
 */
package com.ibm.jvm.dump.frame;

import java.io.UnsupportedEncodingException;

public class JavaFrame extends StackFrame {
      long mb;
      long pc;
      long sp;
      long args;
      long vars;
      int nameLen;
      byte[] name;

      /**
       * The frame's sp is returned as its identifier.
       */
      public long frameid() {
         return sp;
      }
      /**
       * The pseudo test looks only at mb; toString uses a different test and reports "pseudo
       * frame" when the name is null, so the two can disagree.
       */
      public boolean isPseudo() {
         if (this.mb == 0) return true;
         else return false;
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
      public void setArgs(long l) {
         args = l;
      }
      public void setVars(long l) {
         vars = l;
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
      public long getArgs() {
         return args;
      }
      public long getVars() {
         return vars;
      }
      public byte[] getName() {
         return name;
      }

   public String toString()
   {
      byte[] name = getName();
      if (name == null) return "pseudo frame";
      String s = "";
      try {
         // ASCII names a charset every Java platform must support, so the fallback to the default
         // charset is not normally reached.
         s = new String(name, "ASCII");
      } catch (UnsupportedEncodingException ex) {
         s = new String(name);
      }
      return s;
   }
}
