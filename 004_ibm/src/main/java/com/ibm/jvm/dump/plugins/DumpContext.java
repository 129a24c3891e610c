/*
 * Builds ThreadContext values for a dump thread. Only getDumpContext constructs one; the other two
 * methods return null.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.frame.LoadMap;
import com.ibm.jvm.dump.frame.ThreadContext;

import java.io.File;

class DumpContext
{
   static File getJvmMapFile(LoadMap[] maps)
   {
      return null;
   }

   static ThreadContext getHpiContext(DvThread tid, DvAddressSpace as)
   {
      return null;
   }

   static ThreadContext getDumpContext(DvThread tid)
   {
      long ee = 0L;
      // A thread with no ee address gets 0 in that position, and the other four context values are
      // always 0.
      if (tid.eeAddress() != null) ee = tid.eeAddress().getAddressAsLong();
      return new ThreadContext(ee, 0L, 0L, 0L, 0L);
   }
}
