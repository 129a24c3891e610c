package com.ibm.jvm.dump;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A process from the dump. The constructor scans the process's byte range for EnvData, Loaded and
 * Thread subsections.
 */
public class SDFFProcess extends DvProcess {
  long id;
  long numThreads;
  long currentThread;
  long signalNumber;
  String signalName;
  String commandLine;
  boolean hasJavaThreads;
  Vector threads = new Vector();
  DvAddressSpace aSpace;
  long processOffset;
  long processLength;
  SDFFEnvData envInfo ;
  SDFFLoaded loadList;

  public SDFFProcess(long id,
                     long numThreads,
                     long currentThread,
                     long signalNumber,
                     String signalName,
                     String commandLine,
                     long offset,
                     long length,
                     RandomAccessFile rfile,
                     DvAddressSpace aSpace) {
    this.id = id;
    this.numThreads = numThreads;
    this.currentThread = currentThread;
    this.signalNumber = signalNumber;
    this.signalName = signalName;
    this.commandLine = commandLine;
    this.processOffset = offset;
    this.processLength = length;
    this.aSpace = aSpace;
    this.hasJavaThreads = false;

    //***************************************************************************
    //  Find out whether there is an EnvData subsection and create
    //  the SDFFEnvData object if so
    //***************************************************************************

    // Eyecatchers, offsets etc needed for EnvData
    byte[] searchBytes = SdffConstants.SEGMENT_Eye_SdffEnvData.getBytes();
    // The search covers the whole process range, and only the first EnvData found is loaded.
    long  searchEnd   = processOffset + processLength;
    long  searchStart = processOffset;
    long searchOffset = 0;

    DvUtils.trace("Looking for EnvData eyecatcher...",0,false);
    searchOffset = DvUtils.findNextInFile(rfile, searchBytes, searchStart, searchEnd, 1 );
    DvUtils.trace("... returned offset is x" + Long.toHexString(searchOffset),0,false);

    // Load the environment data if we can
    if(-1 != searchOffset) {
      // A subsection starts 8 bytes before its eyecatcher, where its length field sits.
      envInfo = SDFFEnvData.loadFromFile( searchOffset-8, rfile );
    } else {
      envInfo = null;
    }

    //***************************************************************************
    //  Find out whether there is a loaded subsection and create
    //  the SDFFLoaded object if so
    //***************************************************************************

    // Loaded list eyecatchers, offsets etc
    searchBytes = SdffConstants.SEGMENT_Eye_SdffLoaded.getBytes();
    searchEnd   = processOffset + processLength;
    searchStart = processOffset;
    searchOffset = 0;

    DvUtils.trace("Looking for Loaded eyecatcher...",0,false);
    searchOffset = DvUtils.findNextInFile(rfile, searchBytes, searchStart, searchEnd, 1 );
    DvUtils.trace("... returned offset is x" + Long.toHexString(searchOffset),0,false);

    // Find a loaded list if we can
    if(-1 != searchOffset) {
      // As for EnvData, the subsection starts at its length field, 8 bytes before the eyecatcher.
      loadList = SDFFLoaded.loadFromFile( searchOffset-8, rfile );
    } else {
      loadList = null;
    }

    //***************************************************************************
    //  Create the thread objects for this process
    //***************************************************************************

    long tmpOffset = -1;
    long tmpStart = 0;
    long tmpLength = 0;
    int  threadNum = 0;
    searchEnd   = processOffset + processLength;
    searchBytes = SdffConstants.SEGMENT_Eye_SdffThread.getBytes();

    // Step through our collection of threads, starting at the process offset
    searchStart = processOffset;
    tmpOffset   = searchStart;
    // The loop ends when findNextInFile returns -1, meaning no further thread eyecatcher before
    // searchEnd.
    while(tmpOffset != -1) {  // ie. while further threads exist
      DvUtils.trace("  Looking for Thread eyecatcher...",0,false);
      tmpOffset = DvUtils.findNextInFile(rfile, searchBytes, tmpOffset, searchEnd, 1 );
      DvUtils.trace("  ... returned offset is x" + Long.toHexString(tmpOffset),0,false);

      // If we found something, do something with it...
      if(tmpOffset != -1) {
        SDFFThread thread;
        threadNum++;
        thread = SDFFThread.loadFromFile( (tmpOffset-8), rfile );
        threads.add( thread );

        // Set the flag to indicate whether or not there are java threads in this
        // process...
        if((false == this.hasJavaThreads) && (true  == thread.isJava()) ) hasJavaThreads = true;

        thread = null;
        tmpLength=0;
        tmpStart = tmpOffset;

        //***************************************************************************
        // Move the file pointer to beyond the current thread and then loop
        // around to create the next one.
        //***************************************************************************
        try {
        // Reads the thread's length field, 8 bytes before its eyecatcher.
        rfile.seek(tmpStart-8);
        tmpLength = rfile.readLong();
        } catch (IOException ignore) {
        System.out.println("IOException in SDFFProcess");
        }
        // The next search resumes beyond this thread's data, so the same eyecatcher is not found
        // again.
        tmpOffset = tmpStart+tmpLength;  // Will make search on next iteration
      }
    }
  }

public DvAddressSpace getAddressSpace() {
  return aSpace;
}

public String id() {
  return Long.toString(id);
}

/**
 * Returns an empty array, not null, when there are no threads.
 */
public DvThread[] getThreads() {
  DvThread[] ret = new DvThread[threads.size() ];
  for(int i=0;i<threads.size(); i++) {
    ret[i] = (DvThread)threads.get(i);
  }
  return ret;
}

public boolean isJava() {
  return hasJavaThreads;
}

public byte[] getMetaData() {
  return null;
}

public String getSignal() {
  return signalName;
}

/**
 * Matches threads by comparing id() with currentThread written in decimal. Returns null for -1 or
 * when no thread matches.
 */
public DvThread getCurrentThread() {
  if(-1 == currentThread) {
    // There is no current thread signal processed for this process
    return null;
  }
  DvThread ret = null;
  DvThread tmp = null;
  for(int i=0;i< threads.size();i++) {
   tmp= (DvThread)threads.get(i);
   if((tmp.id()).equals( Long.toString(currentThread) ) ) {
    return tmp;
   }
   tmp = null;
  }
  return ret;
}

public DvEnvData getEnvData() {
  return envInfo;
}

public DvLoaded getLoaded() {
  return loadList;
}

  /**
   * Layout: length placeholder, "PROCESS ", thread count, -1, signal number, then the signal name
   * bytes with no length prefix. Env data, loaded list, threads and a -1 metadata pointer follow.
   */
  void printSdff(Sdff sdff, MemoryMap memoryMap) throws IOException {
  System.out.println("Printing Process");
    long startOfProcess = sdff.getFilePointer();
    sdff.writeLong(0); // Placeholder, until later we know!
    sdff.writeBytes("PROCESS ");    // 8 bytes
    sdff.writeLong(threads.size()); // 8 bytes Number of threads in this process
    sdff.writeLong(-1);             // 8 bytes
    sdff.writeLong(signalNumber);   // 8 bytes Numeric representation of signal
    sdff.writeBytes(signalName);    // Signal name

    long envOffset = sdff.getFilePointer();
    // envInfo is null when the constructor found no EnvData subsection; nothing is written then.
    if (envInfo != null) {
      envInfo.printSdff(sdff);
    }

    memoryMap.printLoaded(sdff);

    sdff.printLength(envOffset);

    // Write out the threads
    for (Enumeration e = threads.elements() ; e.hasMoreElements() ;) {
      SDFFThread t = (SDFFThread)e.nextElement();
      t.printSdff(sdff);
    }


    sdff.writeLong(-1);  // No metadata
    sdff.printLength(startOfProcess);
  }

} // End of SDFFProcess class
