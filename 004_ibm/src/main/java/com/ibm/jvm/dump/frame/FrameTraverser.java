package com.ibm.jvm.dump.frame;

public class FrameTraverser
{

  // number of loadable modules
  int numMaps;
  // loadable modules
  LoadMap[] maps;
  // contain the symbol information for each loadable module
  byte[] symbolMaps;

  // The address of the java "Runtime Associated Structure"
  long jvmRas;

  byte[] exeFileName;

  byte[] libPathName;
  byte[] mapFileName;

  /** The target reader to read memory from. **/
  TargetReader reader;

  // variables to track the state of the native library.
  static boolean initialized = false;
  private int trace = 0;
  private native void setupTraverser (int trace);
  private native JavaFrame[] javaTraverser(ThreadContext tc);
  private native NativeFrame[] nativeTraverser(ThreadContext tc);
  private native byte[] disassemble(long start, long end);

  /**
   * Delegates with trace level 0, so nothing is printed while setting up unless loading fails or
   * the instance is not the first.
   */
  public FrameTraverser (TargetReader theReader, long theJvmRas, LoadMap[] theMaps, String theExeFileName, String theLibPath, String theMapFileName) {
    this(theReader, theJvmRas, theMaps, theExeFileName, theLibPath, theMapFileName, 0);
  }
  public FrameTraverser (TargetReader theReader, long theJvmRas, LoadMap[] theMaps, String theExeFileName, String theLibPath, String theMapFileName, int trc)
  {
    // The trace level is stored before the static check so even an early return keeps it.
    trace=trc;
    // The flag is static, so only the first instance in the JVM loads the library; later
    // instances skip the load but still get their fields set.
    if (initialized) {
      System.out.println("FrameTraverser:Already initialised");
    } else {
      try {
        System.loadLibrary("frame");
      } catch(Throwable e) {
        if (trace > 0) System.out.println("FrameTraverser:Failed to load native frame library");
        return;
      }
      initialized = true;
    }
    reader = theReader;
    jvmRas   = theJvmRas;
    maps     = theMaps;
    // A null map array is treated as zero modules.
    numMaps  = maps==null ? 0 : maps.length;
    exeFileName = theExeFileName==null ? null : theExeFileName.getBytes();
    libPathName = theLibPath==null ? null : theLibPath.getBytes();
    mapFileName = theMapFileName==null ? null : theMapFileName.getBytes();
    if(trace>0) {
      System.out.print("Processing dump symbols ");
    }
    // Runs last so the native side sees every field above already filled in.
    setupTraverser(trace);
  }

  /**
   * The extract's form: memory is read from the core through the reader's address mapping, and a
   * read that fails copies nothing.
   */
  public FrameTraverser (final com.ibm.jvm.dump.sdff.DvFileReader theReader, long theJvmRas, String theExeFileName, LoadMap[] theMaps) {
    this(new TargetReader() {
      public int readBytes(byte[] b, long addr, int len) {
        try {
          theReader.setAddress(addr);
          theReader.read(b, 0, len);
          return len;
        } catch (Exception e) {
          return 0;
        }
      }
    }, theJvmRas, theMaps, theExeFileName, null, null);
  }

  public FrameTraverser() {
    System.out.println("FrameTraverser:null constructor (?)");
  }

  public JavaFrame[] getJavaFrames (ThreadContext threadContext)
  {
    if (initialized==false) {
      return null;
    }
    return javaTraverser(threadContext);
  }

  public NativeFrame[] getNativeFrames (ThreadContext threadContext) {
     // A zero stack pointer returns null without entering native code.
     if(threadContext.sp==0 || initialized==false) {
        return null;
     } else {
       return nativeTraverser(threadContext);
     }
  }

  public String getDisassembly(long start, long end) {
      byte[] dis=null;
      // An end of zero means a default range of 50 bytes, e.g. start 0x1000 gives end 0x1032.
      if(end==0) end=start+50;
      try {
        dis=disassemble(start,end);
      } catch (Throwable t) {}
      if(dis==null) return "No disassembly";
      return new String(dis);
  }

   /** Callback for native code to request memory from the target. **/
   int readBytes(byte[] b , long addr, int len)
   {
      // The result is whatever the reader returns for this range.
      return reader.readBytes(b,addr,len);
   }

}
