package com.ibm.jvm.dump;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

class SDFFThread extends DvThread {

   /**
    * Static, so each loadFromFile call overwrites the value the previous call left.
    */
   private static long length;

   private long threadID;
   private int  threadType;
   private int  threadState;
   private long stackptr;
   private long execEnv;
   private long pc;
   private byte metadata[];
   private long metadata_offset;

   private DvProcess        owner;
   private SDFFJStackTr     stackTrace;

   private Vector registerSections = new Vector();
   private Vector jStackSections   = new Vector();

   SDFFThread() {
      super();
      stackTrace = new SDFFJStackTr();
      return;
   }

   SDFFThread(long stackptr, long pc,long execEnv) {
      super();
      stackTrace = new SDFFJStackTr();
      this.stackptr = stackptr;
      this.pc = pc;
      this.execEnv = execEnv;
      return;
   }

   public DvProcess getProcess() {
      return owner;
   }

   public java.lang.String id() {
      return Long.toString(threadID);
   }

   /**
    * -1 in execEnv marks a non-Java thread; any other value counts, including the 0 left by the
    * no-argument constructor.
    */
   public boolean isJava() {
      boolean flag = false;

      if (-1 != this.execEnv)
         flag = true;

      return flag;
   }

   public DvAddress eeAddress() {
      SDFFAddress address = new SDFFAddress();
      address.setAddress(execEnv);

      return address;
   }  

   public DvNativeFrame[] getNativeFrames() {
      return null;

   }  // getNativeFrames()

   public DvJavaFrame[] getJavaFrames() {
      return null;
   }

   public DvAddress getPSW() {
      return null;
   }

   /**
    * Returns null, not an empty array, when no REGISTER sections were loaded.
    */
   public DvRegister[] getRegisters() {
      DvRegister[] registers = null;
      int size = registerSections.size();
      if (0 != size) {
         registers = new DvRegister[size];
         for (int i=0; i < size; i++) {
            registers[i] = (DvRegister)
                            registerSections.get(i);
         }
         return registers;
      }
      return registers;
   } // getRegisters

   public byte[] getMetadata() {
      return metadata;
   }


   /**
    * Reads a THREAD section whose length long is at offset. Its last 8 bytes hold the metadata
    * size, -1 for none, with the metadata just before them: offset 1000, length 200, size 40 puts
    * the metadata at 1152 to 1191.
    */
   public static SDFFThread loadFromFile(long offset, RandomAccessFile reader) {
 
      DvUtils.trace(" Loading SDFFThread object from file offset "+offset,  
                                                             0, false);
      
      SDFFThread thread = new SDFFThread();

     // examine contents of metadata
      try { 
         reader.seek(offset);
         length =  reader.readLong(); 
         reader.seek(offset + length - 8);
         thread.metadata_offset = reader.readLong();

         if (-1 != thread.metadata_offset) {
            thread.metadata = new byte[(int) thread.metadata_offset];
            reader.seek(offset + length - 8 - thread.metadata_offset);
            reader.read(thread.metadata);
         }

        // begin loading main SDFFThread fields
         reader.seek(offset + 8);
         // Skips the 8-byte eyecatcher so threadID is read at +16, as printSdff lays it out.
         reader.skipBytes(8);
         thread.threadID = reader.readLong();
         thread.threadType = reader.readInt();
         thread.threadState = reader.readInt();
         thread.stackptr = reader.readLong();
         thread.pc = reader.readLong();
         thread.execEnv = reader.readLong();

      } catch (IOException e ) { 
         // Errors are only reported; the partly filled thread is still returned.
         DvUtils.errorMsg("IOException in SDFFThread: loadFromFile", 0);
      }
      

      // Load the REGISTER Section subsections, if any
      DvUtils.trace(" Looking for REGISTER sections "+offset, 0, false);
 
      long searchStart = offset;
      long searchEnd   = offset + length;
      int matches      = 0;
      byte[] eye = SdffConstants.SEGMENT_Eye_SdffRegister.getBytes();
      SDFFRegister register;

      // Search for all REGISTER sections
      while (searchStart != -1L) {
        // Find the next REGISTER section
         DvUtils.trace("  Looking for Register eyecatcher...", 0, false); 
         searchStart = DvUtils.findNextInFile(reader, eye, searchStart,
                                              searchEnd, 1);
         DvUtils.trace("  ... returned offset is x" +
                               Long.toHexString(searchStart), 0, false); 
         // Load the section if found
         if ((searchStart != -1L) && 
                             (searchStart < searchEnd)) {
            // A subsection's length long sits 8 bytes before its eyecatcher.
            register = SDFFRegister.loadFromFile(searchStart-8, reader);
            thread.registerSections.add(register);

            // Skip past this section using its length
            try { 
               reader.seek(searchStart-8);
               // searchStart is 8 bytes into this subsection, so adding its length lands where the
               // next eyecatcher would start.
               searchStart += reader.readLong();
            } catch (IOException e ) { 
               System.out.println("IOException in SDFFThread"); 
            }
         }

      }


      // Load the JSTACKTR Section subsections, if any
      DvUtils.trace(" Looking for JSTACKTR subsections "+offset, 0, false);
  
      searchStart = offset;
      searchEnd   = offset + length;
      matches     = 0;
      eye = SdffConstants.SEGMENT_Eye_SdffJstackTr.getBytes();
      SDFFJStackTr jstackTr;

      // Search for all JSTACKTR Sections
      while (searchStart != -1L) {
        // Find the next JSTACKTR Section
         DvUtils.trace("  Looking for JStackTR eyecatcher...", 0, false); 
         searchStart = DvUtils.findNextInFile(reader, eye, searchStart,
                                              searchEnd, 1);
         DvUtils.trace("  ... returned offset is x" +
                               Long.toHexString(searchStart), 0, false); 
        // Load the section and continue if found
         if ((searchStart != -1L) &&
                            (searchStart < searchEnd)) {
            jstackTr = SDFFJStackTr.loadFromFile(searchStart-8, reader);
            thread.jStackSections.add(jstackTr);

            // Skip past this section using its length
            try { 
               reader.seek(searchStart-8);
               searchStart += reader.readLong();
            } catch (IOException e ) { 
               System.out.println("IOException in SDFFThread"); 
            }
         }

      }

      return thread;

   }   // loadFromFile

   /**
    * Writes the layout loadFromFile reads. Type and state are always written as -1; the JSTACKTR
    * sections and metadata loaded from a file are written back, and stackTrace, set by both
    * constructors, stands for the stack data when no section was loaded.
    */
   void printSdff(Sdff sdff) throws IOException {

      System.out.println("Printing Thread");

      // Section length          8(0)
      long lfp = sdff.getFilePointer();
      sdff.writeLong(0); 

      // Section type identifier
      sdff.writeBytes(SdffConstants.SEGMENT_Eye_SdffThread);

      // Thread ID               8(16)
      sdff.writeLong(threadID);

      // Thread Type             4(24)
      sdff.writeInt(-1);

      // Thread State            4(28)
      sdff.writeInt(-1);

      // Stack Pointer           8(32)
      sdff.writeLong(stackptr);

      // Program Counter         8(40)
      sdff.writeLong(pc);

      // Pointer to execEnv      8(48)
      sdff.writeLong(execEnv);

      // Stack Trace             n(56)
      if (jStackSections.isEmpty()) stackTrace.printSdff(sdff);
      for (int i = 0; i < jStackSections.size(); i++) {
         ((SDFFJStackTr)(jStackSections.get(i))).printSdff(sdff);
      }

      // List of registers
      for (int i = 0; i < registerSections.size(); i++) {
         ((SDFFRegister)(registerSections.get(i))).printSdff(sdff);
      }

      // The metadata, then its length; loadFromFile reads a length of -1 as no metadata
      if (null != metadata) sdff.write(metadata);
      sdff.writeLong((null != metadata) ? metadata.length : -1);

      // The patched length counts from lfp, including the length field itself.
      sdff.printLength(lfp);

   } // printSdff


}  // SDFFThread
