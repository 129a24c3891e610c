/*
 * Represents one thread from a dump: its pid, thread id, execEnv, registers and Java and native
 * frames. The constructor looks up the thread's status note by pid in the notes map and shares
 * that note's ExRegister, or gives the thread an empty one. getFrameContext starts a context from
 * execEnv and lets the note fill in pc and sp. printSdff writes a THREAD block with the stacks,
 * the registers and fixed padding.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvJavaFrame;
import com.ibm.jvm.dump.format.DvNativeFrame;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.SDFFJavaStack;
import com.ibm.jvm.dump.sdff.SDFFNativeStack;
import com.ibm.jvm.dump.sdff.Sdff;

import java.io.IOException;
import java.util.HashMap;

class ExThread
{
   /**
    * Boxed so that it can be used directly as a key into the notes map, which ElfNotes fills by
    * note.pid.
    */
   Long          pid;
   long          tid;
   long          stackptr;
   long          execEnv;
   long          pc;
   ExRegister    register;
   DvJavaFrame[]   javaFrames;
   DvNativeFrame[] nativeFrames;

   ElfNote       registerNote;
   ThreadContext context;

   ExThread()
   {
      register = new ExRegister();
   }

   ExThread(long pid, long tid, long execEnv, HashMap notesList)
   {
      this.pid = new Long(pid);
      this.tid = tid;
      this.execEnv = execEnv;

      if (notesList.containsKey(this.pid))
      {
         DvUtils.trace("Matched registers for " + this.pid, 1, false);
         this.registerNote = (ElfNote) notesList.get(this.pid);
         // The note's register object is shared, not copied, so banks added to the note also
         // appear here.
         this.register = registerNote.register;
      }
      else
      {
         DvUtils.trace("No registers for " + this.pid, 1, false);
         register = new ExRegister();
      }

   }

   ThreadContext getFrameContext()
   {
      // Without a matching note, every value except execEnv stays 0.
      ThreadContext context =  new ThreadContext(  execEnv,
         0L,
         0L,
         0L,
             0L);

      if (registerNote != null)
          registerNote.getFrameContext(context);

      return context;
   }

    void printSdff(Sdff sdff) throws IOException
    {
        DvUtils.trace("Printing Thread", 0, false);
        // Each THREAD block starts on an 8-byte boundary.
        sdff.align(8);
        long startPtr = sdff.getFilePointer();

        sdff.writeLong(0);
        sdff.writeBytes("THREAD  ");
        sdff.writeLong(this.tid);
        // The -1 ints and zero longs fill fixed slots in the block; only tid and execEnv carry
        // data.
        sdff.writeInt(-1);
        sdff.writeInt(-1);
        sdff.writeLong(0L);
        sdff.writeLong(0L);
        sdff.writeLong(this.execEnv);
        sdff.writeInt(-1);
        sdff.writeInt(-1);

        SDFFJavaStack javaStack = new SDFFJavaStack(javaFrames);
        SDFFNativeStack nativeStack = new SDFFNativeStack(nativeFrames);

        javaStack.printSdff(sdff);
        nativeStack.printSdff(sdff);

        register.printSdff(sdff);

        // Eight copies of "PAD " add 32 bytes after the register block.
        for (int i=0;i<8;i++){
            sdff.writeBytes("PAD ");
        }

        // -1 ends the block before the length goes to printLength with startPtr.
        sdff.writeLong(-1);

        sdff.printLength(startPtr);
    }
 }
