/*
 * Holds one process taken from a core dump: pid and signal from a note, its threads, loaded
 * modules and executable name. Threads are filled in through hpiData.populateThread, and
 * addThreadIndex links each thread to the memory segment that holds its stack pointer. printSdff
 * writes a PROCESS block that contains the LOADED block and one THREAD block per Java thread.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvModule;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.Sdff;
import com.ibm.jvm.dump.sdff.Segment;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

class ExProcess
{

   /**
    * Indexed by signal number from 0 to 31, and each name is exactly eight characters for the
    * fixed field in printSdff. Any other signal number makes the lookup throw.
    */
   static final String sigName[] = { "        ",  // unused
                                  "SIGHUP  ",
                                  "SIGINT  ",
                                  "SIGQUIT ",
                                  "SIGILL  ",
                                  "SIGTRAP ",
                                  "SIGABRT ",
                                  "SIGBUS  ",
                                  "SIGFPE  ",
                                  "SIGKILL ",
                                  "SIGUSR1 ",
                                  "SIGSEGV ",
                                  "SIGUSR2 ",
                                  "SIGPIPE ",
                                  "SIGALRM ",
                                  "SIGTERM ",
                                  "SIGSTKFL",
                                  "SIGCHLD ",
                                  "SIGCONT ",
                                  "SIGSTOP ",
                                  "SIGTSTP ",
                                  "SIGTTIN ",
                                  "SIGTTOU ",
                                  "SIGURG  ",
                                  "SIGXCPU ",
                                  "SIGXFSZ ",
                                  "SIGVTALR",
                                  "SIGPROF ",
                                  "SIGWINCH",
                                  "SIGIO   ",
                                  "SIGPWR  ",
                                  "SIGSYS  "
   };
   /**
    * Only the note constructor creates this and module. printSdff needs javaThread and loaded to
    * be set.
    */
   Vector         javaThread;
   Vector         module;
   HPIModule      hpiData;
   JVMModule      jvmData;
   DvModule       hpiText;
   long           signalNumber = 0;
   long           pid          = 0;
   byte[]         commandLine;
   ExEnvData      environment;
   ExLoaded       loaded;
   Vector         thread       = new Vector();
   /**
    * Keyed by stack segment, so a second thread whose stack pointer is in the same segment
    * replaces the first.
    */
   HashMap        threadIndex  = new HashMap();
   String         executable;

   ExProcess()
   {
   }

   ExProcess(ElfNote note)
   {
      javaThread    = new Vector();
      module        = new Vector();
      // A fresh 256-byte buffer; nothing here fills it.
      commandLine   = new byte[256];

      pid           = note.pid;
      signalNumber  = note.signal;
   }

   ExProcess(ExEnvData environment, ExLoaded loaded, ExThread[] thread)
   {
   }

   /**
    * Keeps the first space-separated token of the command line as the executable.
    */
   void generateExecutable(String command, String commandLine)
   {
      StringTokenizer st = new StringTokenizer(commandLine, " ");
      // For example, "/usr/bin/java -Xmx1g" gives "/usr/bin/java". A command line with no tokens
      // leaves executable unchanged, and the command argument is not read.
      if (st.hasMoreTokens()) executable = st.nextToken();
   }

   /**
    * Indexes the thread by the segment that holds its stack pointer.
    */
   void addThreadIndex(MemoryMap map, ExThread t)
   {
      // The thread's context must already be set, because its stack pointer picks the segment.
      Segment segment = map.getSegmentContaining(t.context.getSp());
      if (segment != null) threadIndex.put(segment, t);
      else System.err.println("Unable to match stack pointer 0x" + Long.toHexString(t.context.getSp())
                              + " to a data segment");
   }

   boolean populate(HashMap notesList) throws IOException
   {
      // Requires hpiData to be set; the result is whatever populateThread returns.
      return hpiData.populateThread(this, notesList);
   }

   /**
    * Layout: placeholder, "PROCESS ", pid, Java thread count, -1 for the environment, signal
    * number and its eight-character name, the LOADED block, the threads, and then -1.
    */
   void printSdff(Sdff sdff, MemoryMap memMap) throws IOException
   {
      DvUtils.trace("Printing Process", 2, false);
      long startPtr = sdff.getFilePointer();

      sdff.writeLong(0);
      sdff.writeBytes("PROCESS ");
      sdff.writeLong(pid);
      sdff.writeLong(javaThread.size());

      // The environment is not written; -1 marks it as absent
      sdff.writeLong(-1);

      sdff.writeLong(signalNumber);
      DvUtils.trace("Signal " + signalNumber, 2, false);
      // The signal number is cast to int and used as an index, so it must be between 0 and 31.
      sdff.writeBytes(sigName[(int)signalNumber]);

      // LOADED writes its own placeholder and length at its aligned start; this second printLength
      // uses the position before that alignment.
      long loadedPtr = sdff.getFilePointer();
      loaded.printSdff(sdff);
      sdff.printLength(loadedPtr);

      Enumeration it = javaThread.elements();
      while (it.hasMoreElements())
      {
         ExThread  oneThread = (ExThread) it.nextElement();
         oneThread.printSdff(sdff);
      }

      // -1 marks the end of the thread list before the total length goes to printLength.
      sdff.writeLong(-1);
      sdff.printLength(startPtr);
   }
}
