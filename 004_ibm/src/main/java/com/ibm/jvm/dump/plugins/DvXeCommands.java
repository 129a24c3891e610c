/*
 * Implements console commands that print the Java and native stacks of threads in a dump, list
 * JIT-compiled methods, walk stack frames from a register context, and disassemble memory. Each
 * public command reads the inherited paramString, collects text lines in a Vector, passes them to
 * cpr.output and sets forcedEnd. Platform-specific work is reached by reflection through
 * DvUtils.findMethodForCurrentSuffix, and each found plugin and Method pair is cached in static
 * fields. Frame walking and disassembly share one lazily built static FrameTraverser. parseParams
 * rewrites the static filter and showDetail on every call, so it has to run before any output that
 * reads showDetail.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvDumpReader;
import com.ibm.jvm.dump.format.DvJavaFrame;
import com.ibm.jvm.dump.format.DvLoaded;
import com.ibm.jvm.dump.format.DvModule;
import com.ibm.jvm.dump.format.DvNativeFrame;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.frame.FrameTraverser;
import com.ibm.jvm.dump.frame.JavaFrame;
import com.ibm.jvm.dump.frame.LoadMap;
import com.ibm.jvm.dump.frame.NativeFrame;
import com.ibm.jvm.dump.frame.ThreadContext;

import java.io.File;
import java.lang.reflect.Method;
import java.util.StringTokenizer;
import java.util.Vector;

public class DvXeCommands extends CommandPlugin {

  /**
   * Cached plugin and Method pairs for the reflective delegates. Each pair stays null until a
   * lookup returns a two-element result, so a failed lookup is retried on the next call.
   */
  private static CommandPlugin showJavaFrameDetailsCP = null;
  private static Method showJavaFrameDetailsMethod = null;
  private static CommandPlugin findAvlTreeRootCP = null;
  private static Method findAvlTreeRootMethod = null;
  private static CommandPlugin displayCCCP = null;
  private static Method displayCCMethod = null;
  private static CommandPlugin getTotMemP = null;
  private static Method getTotMemMethod = null;

  private static String thisName = "com.ibm.jvm.dump.plugins.DvXeCommands";

  private static Vector theOutput = new Vector();

  /**
   * Each entry is a comma-separated list whose fifth field names a public method of this class.
   * JAVASTACK, NATIVESTACK, JITMETHODS and INSTR appear under both DISPLAY/DIS and DISP/D, and the
   * FRAME commands appear with both long and one-letter short forms.
   */
  private static String[] commandsSupported = { "DISPLAY,DIS,JAVASTACK,js,displayJavaStack",
                                                "DISPLAY,DIS,NATIVESTACK,ns,displayNativeStack",
                                                "DISPLAY,DIS,JITMETHODS,jitm,displayJitMethods",
                                                "FRAME,FR,JAVA,js,runJavaFrameTraverser",
                                                "FRAME,FR,NATIVE,ns,runNativeFrameTraverser",
                                                "DISPLAY,dis,INSTR,ins,disassemble",
                                                "DISP,D,JAVASTACK,js,displayJavaStack",
                                                "DISP,D,NATIVESTACK,ns,displayNativeStack",
                                                "DISP,D,JITMETHODS,jitm,displayJitMethods",
                                                "FRAME,FR,JAVA,j,runJavaFrameTraverser",
                                                "FRAME,FR,NATIVE,n,runNativeFrameTraverser",
                                                "DISP,d,INSTR,ins,disassemble",
                                                "HELP,?,ns,js,doXeHelp,N,N",
                                                "HELP,?,Frame,ins,doXeHelp,N,N",
                                                "HELP,?,xe,jitm,doXeHelp,N,N",
                                                "ns,disns,?,help,doXeHelp,N,N",
                                                "js,disjs,?,help,doXeHelp,N,N",
                                                "jitm,disjitm,?,help,doXeHelp,N,N",
                                                "frame,fr,?,help,doXeHelp,N,N",
                                                "ins,ins,?,help,doXeHelp,N,N" };

  /**
   * Set by the constructor, so it always refers to the most recently created instance.
   */
  public static DvXeCommands selfRef;
  private static DvAddressSpace as;
  // list of thread ids whose stacks are dumped
  protected static Vector filter;
  // tells whether stack frame details should be shown
  protected static boolean showDetail;

  /**
   * Built once by setupFrameTraverser and then reused by every later frame command and by
   * disassemble, so it keeps the load maps of the address space that was current when it was first
   * built.
   */
  static FrameTraverser frameTraverser;


  public DvXeCommands(){
    selfRef = this;
  }

  public String[] getSyntax() {
      return commandsSupported ;
  }

  public String pluginName(){
    return("XE commands Plugin");
  }

  public static Object getGenericHelp() {
    Vector v = DvUtils.getMultiplePropertyValues("GeneralHelp", "DvXeCommands.properties");
    return(v);
  }

  /**
   * Outputs every value of the multi-valued XEHelp property from DvXeCommands.properties.
   */
  public void doXeHelp() {
    Vector helpLines =
    DvUtils.getMultiplePropertyValues( "XEHelp",
                                         "DvXeCommands.properties");

    cpr.output(helpLines);
    forcedEnd = true;
  }

  public String help() {
    return(null);
  }

  /**
   * With parameters, every thread of every process in every address space is tested with
   * DvUtils.filtrate against the parsed filter. Without parameters, only the thread that getAPT
   * returns for "T" is shown. For example, "-detail" on its own takes the first path: the filter
   * is empty after the prefix, so it falls back to the current thread's id.
   */
  public void displayJavaStack() {
    Vector out = new Vector();
    DvDump theDump = DvConsole.theDump;
    DvAddressSpace as[] = theDump.getAddressSpaces();

    // This runs even when paramString is null, which resets showDetail to false before any stack
    // is printed.
    Vector filter = parseParams(paramString , true);

    if (paramString!=null) {
      for (int i = 0; i < as.length; ++i) {

        DvProcess[] proc = as[i].getProcesses();
        for (int j = 0; j < proc.length; ++j){
          DvThread[] threads = proc[j].getThreads();

          // print java stack for each thread in list
          for (int k = 0; k < threads.length; k++) {
            if (DvUtils.filtrate(threads[k].id(), filter))
            showJavaStack(threads[k], out);
          }
        }
      }
    } else {
      // just print java stack for current thread
      DvThread currThread = (DvThread)DvUtils.getAPT(theDump, "T");
      showJavaStack(currThread, out);
    }
    cpr.output(out);
    forcedEnd = true;
  }

  /**
   * Appends a header and then one "at" line per non-pseudo frame, each followed by any
   * platform-specific frame details. If the dump, the thread or its Java stack is null, only "No
   * java stack." is appended.
   */
  private void showJavaStack(DvThread currThread, Vector out) {
    DvDump theDump = DvConsole.theDump;

    if(  theDump != null &&
         currThread != null &&
         currThread.getJavaStack() != null
      ){

        DvAddressSpace as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");
        out.add( (new StringBuffer())
        .append("\n Java stack for thread ")
        .append(currThread.id())
        .append(" - ")
        .append(currThread.getThreadName(as))
        .append("\n ==========================\n")
        .toString()
        );

        for (int i = 0; i<currThread.getJavaStack().getNumFrames(); i++) {
          if( !currThread.getJavaStack().getFrame(i).isPseudo() ){
            out.add( (new StringBuffer())
            .append("\tat ")
            .append(currThread.getJavaStack().getFrame(i).toString())
            .toString()
            );

            showJavaFrameDetails(out, as, currThread.getJavaStack().getFrame(i));
          }
        }

    } else
      out.add("No java stack.");
  }

  /**
   * Follows the same selection of threads as displayJavaStack, but prints native frames.
   */
  public void displayNativeStack() {
    Vector out = new Vector();

    DvDump theDump = DvConsole.theDump;
    DvAddressSpace as[] = theDump.getAddressSpaces();

    Vector filter = parseParams(paramString , true);

    if (paramString!=null) {
      for (int i = 0; i < as.length; ++i) {
        DvProcess[] proc = as[i].getProcesses();
        for (int j = 0; j < proc.length; ++j){
          DvThread[] threads = proc[j].getThreads();

          // print native stack for each thread in list
          for (int k = 0; k < threads.length; k++) {
            if (DvUtils.filtrate(threads[k].id(), filter))
            showNativeStack(threads[k], out);
          }
        }
      }
    } else {
      // just print native stack for current thread
      DvThread currThread = (DvThread)DvUtils.getAPT(theDump, "T");
      showNativeStack(currThread, out);
    }
    cpr.output(out);
    forcedEnd = true;
  }

  private void showNativeStack(DvThread currThread, Vector out) {
    DvDump theDump = DvConsole.theDump;

    if(  theDump != null &&
         currThread != null &&
         currThread.getNativeStack() != null
      ){

        DvAddressSpace as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");
        out.add( (new StringBuffer())
        .append("\n Native stack for thread ")
        .append(currThread.id())
        .append(" - ")
        .append(currThread.getThreadName(as))
        .append("\n ============================\n")
        .toString()
        );

        for (int i = 0; i < currThread.getNativeStack().getNumFrames(); i++) {
          DvNativeFrame nf = currThread.getNativeStack().getFrame(i);
          // With 4-byte pointers the pc is cast to int, which drops the high 32 bits and gives at
          // most eight hex digits. For example, a pc of 0x80001000 becomes a negative int that
          // still prints as "80001000".
          if( as.pointerSize()==4 ){
            out.add( (new StringBuffer())
            .append("\tat 0x")
            .append(Integer.toHexString((int)nf.getPc()))
            .append(" in ")
            .append(nf.toString())
            .toString()
            );
          } else {
            out.add( (new StringBuffer())
            .append("\tat 0x")
            .append(Long.toHexString(nf.getPc()))
            .append(" in ")
            .append(nf.toString())
            .toString()
            );
          }

          // Prints nothing unless the preceding parseParams call saw the "-detail" prefix.
          showNativeFrameDetails(out, as, nf);
        }
      } else
        out.add("Native stack not available.");
  }

  /**
   * Looks up the suffix-specific showJavaFrameDetails on the first call and reuses the cached pair
   * after that. If the invocation throws, two trace lines are written and the frame gets no
   * details. If the lookup failed, an error trace is written on every call.
   */
  private void showJavaFrameDetails( Vector out,
                                     DvAddressSpace as,
                                     DvJavaFrame javaFrame ){

      if (showJavaFrameDetailsCP == null) {
          Vector result = DvUtils.findMethodForCurrentSuffix(
                                                            "showJavaFrameDetails",
                                                            new Class[] {Vector.class,DvAddressSpace.class,DvJavaFrame.class}
                                                          );
          if (result!=null && result.size()==2) {
              showJavaFrameDetailsCP = (CommandPlugin) result.get(0);
              showJavaFrameDetailsMethod = (Method) result.get(1);
          }
      }

      if (showJavaFrameDetailsCP != null) {
          try {
              showJavaFrameDetailsMethod.invoke(showJavaFrameDetailsCP, new Object[] {out,as,javaFrame});
          }
          catch(Exception e) {
              DvUtils.trace("*** Exception trying to utilise \" showJavaFrameDetails \" supporting " +
                              DvUtils.getSuffix(),
                            0,
                            true
                          );
              String s = e.toString();

              DvUtils.trace( s,
                             0,
                             true
                           );
          }
      } else {
          DvUtils.trace( "*** Error trying to find \" +showJavaFrameDetails \" supporting " +
                              DvUtils.getSuffix(),
                            0,
                            true
                       );
      }
  }

  private void showNativeFrameDetails(Vector out,
                                      DvAddressSpace as,
                                      DvNativeFrame nativeFrame ){
  	// Frames whose stack pointer is zero get no detail line, even in detail mode.
  	if(!showDetail || nativeFrame.getSp()==0)
  		return;
  	if( as.pointerSize()==4 ){
		out.add( (new StringBuffer())
		.append("\t\tstackpointer = 0x")
		.append(Integer.toHexString((int)nativeFrame.getSp()))
		.toString()
		);
	} else {
		out.add( (new StringBuffer())
		.append("\t\tstackpointer = 0x")
		.append(Long.toHexString(nativeFrame.getSp()))
		.toString()
		);
	}

  }


  /*
    The following methods delegate to platform specific implementations
    looked up for the current suffix.
   */
  private CTypeObject findAvlTreeRoot(DvAddressSpace as, DvDump dump) {
      CTypeObject retObj = null;

      if (findAvlTreeRootCP == null) {
          Vector result = DvUtils.findMethodForCurrentSuffix( "findAvlTreeRoot",
                                                              new Class[] {DvAddressSpace.class,DvDump.class}
                                                            );
          if (result!=null && result.size()==2) {
              findAvlTreeRootCP = (CommandPlugin) result.get(0);
              findAvlTreeRootMethod = (Method) result.get(1);
          }
      }

      if (findAvlTreeRootCP != null) {
          try {
              retObj = (CTypeObject) findAvlTreeRootMethod.invoke(findAvlTreeRootCP, new Object[] {as, dump});
          }
          catch(Exception e) {
              DvUtils.trace( "*** Exception trying to utilise \" findAvlTreeRoot \" supporting " +
                              DvUtils.getSuffix(),
                            0,
                            true
                          );
              String s = e.toString();

              DvUtils.trace( s,
                             0,
                             true
                           );
          }
      } else {
          DvUtils.trace( "*** Error trying to find \" +findAvlTreeRoot \" supporting " +
                              DvUtils.getSuffix(),
                            0,
                            true
                       );
      }

      return retObj;
  }

  /**
   * Passing false to parseParams makes the filter default to "*" instead of the current thread,
   * and the result is kept in the static filter field. After displayCC appends the compiled code,
   * the suffix-specific getTotalJitMemUtilization is called with the same output Vector. An
   * exception thrown inside the try appends "No jitted methods." after whatever lines were already
   * collected.
   */
  public void displayJitMethods() {
        Long val = null;

    Vector out = new Vector();
    DvDump theDump = DvConsole.theDump;
    filter = parseParams(paramString, false);

    try {
      // Find the root of the AVL tree
      DvAddressSpace as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");
      CTypeObject avlTreeRoot = findAvlTreeRoot(as, theDump);

      if (avlTreeRoot == null)
        out.add("No jitted methods.");
      else {
          // If no suffix-specific displayCC can be found, only a trace is written and no method
          // lines are added.
          displayCC(avlTreeRoot, as, out);

          if (getTotMemP == null) {
              Vector result = DvUtils.findMethodForCurrentSuffix( "getTotalJitMemUtilization",
                                                                  new Class[] {Vector.class}
                                                                );
              if (result!=null && result.size()==2) {
                  getTotMemP = (CommandPlugin) result.get(0);
                  getTotMemMethod = (Method) result.get(1);
              }
          }

          if (getTotMemP != null) {
              try {
                  val = (Long) getTotMemMethod.invoke(getTotMemP, new Object[] { out });
              }
              catch(Exception e) {
                  DvUtils.trace( "*** Exception trying to get total memory utilization by JItd methods ***",
                                 0,
                                 true
                               );
              }
          }
      }
    } catch (Exception e) {
      out.add("No jitted methods.");
    }

    cpr.output(out);
    forcedEnd = true;
  }

  /**
   * Caches and invokes the suffix-specific displayCC with the AVL tree root, the address space and
   * the output Vector. A lookup failure or an exception during the call is only traced.
   */
  private void displayCC(CTypeObject cc, DvAddressSpace as, Vector out) {
      if (displayCCCP == null) {
         Vector result = DvUtils.findMethodForCurrentSuffix( "displayCC",
                                                             new Class[] {CTypeObject.class, DvAddressSpace.class, Vector.class}
                                                           );
         if ((result!=null) && result.size()==2) {
             displayCCCP = (CommandPlugin) result.get(0);
             displayCCMethod = (Method) result.get(1);
         }
      }

      if (displayCCCP != null) {
         try {
             displayCCMethod.invoke(displayCCCP, new Object[] { cc, as, out });
         }
         catch(Exception e) {
             DvUtils.trace( "*** Exception trying to utilise \" displayCC \" supporting " +
                              DvUtils.getSuffix(),
                            0,
                            true
                          );
             String s = e.toString();

             DvUtils.trace( s,
                            0,
                            true
                          );
         }
      } else {
           DvUtils.trace( "*** Error trying to find \" +displayCC \" supporting " +
                              DvUtils.getSuffix(),
                            0,
                            true
                        );
      }
  }

  /**
   * Returns the same Vector that is stored in the static filter field. Tokens are split on commas
   * and trimmed, and StringTokenizer skips empty fields. For example, "3,,5" yields "3" and "5".
   * If no tokens remain, the filter holds either the current thread's id or "*", so the returned
   * filter is never empty.
   */
  private Vector parseParams(String paramString, boolean useCurrentThread) {
    this.filter = new Vector();
    showDetail = false;
    if (paramString != null) {
      // The 7-character "-detail" prefix is removed. For example, "-detail 12, 34" leaves " 12,
      // 34", which yields the tokens "12" and "34". showDetail is cleared on each call and set
      // only when the prefix is present.
      if ( paramString.startsWith("-detail") ) {
        showDetail = true;
        paramString = paramString.substring(7, paramString.length());
      }
    }

    if (paramString!=null) {
      StringTokenizer st = new StringTokenizer(paramString, ",");
      while (st.hasMoreTokens()) {
        String token = st.nextToken().trim();
        filter.add(token);
      }
    }

    // no threads given: use the default filter
    if (filter.size() == 0) {
      if (useCurrentThread) {
        // just print for current thread
        filter.add(((DvThread)DvUtils.getAPT(DvConsole.theDump, "T")).id());
      }
      else {
        filter.add("*");
      }
    }
    return filter;
  }


  /**
   * Delegates with "java", so only Java frames are produced.
   */
  public void runJavaFrameTraverser() {
    runFrameTraverser("java");
  }

  public void runNativeFrameTraverser() {
    runFrameTraverser("native");
  }

  /**
   * "context=" is 8 characters long, so "context=1000,2000,0,3000,0" leaves five hex fields, read
   * in the order ee, pc, lr, sp, bp. With that prefix there is no thread, and the user's context
   * is walked once. Otherwise each selected thread is walked twice, first with the HPI context and
   * then with the dump context, so it appears twice in the output.
   */
  private void runFrameTraverser(String ftType) {
  	Vector out = new Vector();
  	// Check for "context=" parameter
  	if(paramString!=null && paramString.startsWith("context=")) {
  		String contextStr = paramString.substring(8, paramString.length());
  		StringTokenizer st = new StringTokenizer(contextStr , ",");
  		// Anything other than exactly five fields, for example four, only produces the usage line.
  		if(st.countTokens() != 5) {
  			out.add("Usage: frame " +  ftType + " context=ee,pc,lr,sp,bp");
  		} else {
  			long ee = DvUtils.hexToLong(st.nextToken());
  			long pc = DvUtils.hexToLong(st.nextToken());
  			long lr = DvUtils.hexToLong(st.nextToken());
  			long sp = DvUtils.hexToLong(st.nextToken());
  			long bp = DvUtils.hexToLong(st.nextToken());
  			ThreadContext ctx = new ThreadContext(ee, pc, lr, sp, bp);
			runFrameTraverser(ftType, "user", null, ctx, out);
  		}
  	} else {
  	    runFrameTraverser(ftType, "hpi", out);
	  	runFrameTraverser(ftType, "dump", out);
	}
    cpr.output(out);
    forcedEnd = true;
  }

  /**
   * Uses the same thread selection as displayJavaStack. The context is left null here so that the
   * per-thread overload derives it from ctxType.
   */
  private void runFrameTraverser(String ftType, String ctxType, Vector out) {
    DvDump theDump = DvConsole.theDump;
    DvAddressSpace as[] = theDump.getAddressSpaces();

    Vector filter = parseParams(paramString , true);

    if (paramString != null) {
      for (int i = 0; i < as.length; ++i) {
        DvProcess[] proc = as[i].getProcesses();
        for (int j = 0; j < proc.length; ++j) {
          DvThread[] threads = proc[j].getThreads();

          // run the frame traverser for each thread in list
          for (int k = 0; k < threads.length; k++) {
            if (DvUtils.filtrate(threads[k].id(), filter))
            runFrameTraverser(ftType, ctxType, threads[k], null, out);
          }
        }
      }
    } else {
      // just run the frame traverser for current thread
      DvThread currThread = (DvThread)DvUtils.getAPT(theDump, "T");
      runFrameTraverser(ftType, ctxType, currThread, null, out);
    }
  }

	/**
	 * Grows the array once for each process that reports modules, copying the entries made so far.
	 * mapIndex counts the slots actually filled. If a module access throws partway through, the
	 * remaining slots stay empty and are trimmed away at the end. For example, 3 modules followed
	 * by a process with 2 modules that throws after the first gives numMaps 5 and mapIndex 4, so
	 * the result has 4 entries. Returns null if no process yields modules.
	 */
	private LoadMap[] getLoadMaps(DvAddressSpace addrSpace)
	{
    	DvProcess[] proc = addrSpace.getProcesses();

		int mapIndex = 0;
		int numMaps = 0;
		LoadMap[] maps = null;
	    for (int j = 0; j<proc.length; ++j){
			DvLoaded loaded = null;
    	    try {
    	    	loaded = proc[j].getLoaded();
    	    	if(loaded!=null)
    	    	{
    	    		DvModule[] modules = loaded.getModules();
    	    		if(modules!=null)
    	    		{
						LoadMap[] newMaps = new LoadMap[numMaps + modules.length];
						if(maps!=null) {
							System.arraycopy(maps, 0, newMaps, 0, numMaps);
						}
						maps = newMaps;
						numMaps += modules.length;
    	    			for(int k=0; k<modules.length; k++)
    	    			{
    	    				maps[mapIndex] = new LoadMap(modules[k].name(), modules[k].address().getAddressAsLong(), modules[k].size());
    	    				mapIndex++;
    	    			}
    	    		}
    	    	}
    	    } catch (Throwable t) {
    	    	DvUtils.trace(t.toString(), 0, true);
    	    }
		}
		if (maps != null && mapIndex < numMaps) {
			LoadMap[] trimmed = new LoadMap[mapIndex];
			System.arraycopy(maps, 0, trimmed, 0, mapIndex);
			maps = trimmed;
		}
		return maps;
	}

	/**
	 * Only the first call builds anything. It uses the address space that getAPT returns for "A",
	 * its load maps, and the path of a map file from DumpContext.getJvmMapFile. That file is
	 * deleted as soon as the traverser has been constructed, and only its path is passed in.
	 */
	private void setupFrameTraverser()
    {
        if (frameTraverser == null) {
		    DvDump theDump = DvConsole.theDump;
		    DvAddressSpace as = (DvAddressSpace) DvUtils.getAPT(theDump, "A");
			DvDumpReader reader = new DvDumpReader(as);
			LoadMap[] maps = getLoadMaps(as);
			File map = DumpContext.getJvmMapFile(maps);
			String mapName = (map == null) ? null : map.getPath();
            frameTraverser = new FrameTraverser(reader, theDump.getRas().jvmRas, maps, null, null, mapName);
			if (map != null) {
				map.delete();
			}
		}
	}

    /**
     * "hpi" and "dump" delegate to DumpContext. "null" builds a context that holds only the
     * thread's ee address, with pc, lr, sp and bp all zero. Any other type, including "user",
     * gives null.
     */
    private ThreadContext getContext(String ctxType, DvThread tid, DvAddressSpace as)
    {
        ThreadContext context = null;
        if (ctxType.equals("hpi")) {
			return DumpContext.getHpiContext(tid, as);
        } else if (ctxType.equals("dump")) {
			return DumpContext.getDumpContext(tid);
        } else if (ctxType.equals("null")){
			return new ThreadContext(tid.eeAddress().getAddressAsLong(), 0L, 0L, 0L, 0L);
        }
        return null;
    }

	/**
	 * Returns a JavaFrame[] for "java" and a NativeFrame[] for "native" as an Object, which
	 * callers cast. Any other type returns null. The traverser is set up first, so this works even
	 * when it is the first frame command.
	 */
	private Object runFrameTraverser(String ftType, String ctxType, DvDump dump, ThreadContext context)
	{
     	setupFrameTraverser();
        if (ftType.equals("java")) {
			return frameTraverser.getJavaFrames(context);
        } else if (ftType.equals("native")) {
			return frameTraverser.getNativeFrames(context);
		}
        return null;
    }

  /**
   * A user-supplied context is used as given, otherwise one is derived from ctxType. When no
   * context can be obtained, the thread is skipped silently, with no header. The source label is
   * left empty when both sp and pc are zero, as with a context built for "null".
   */
  private void runFrameTraverser(String ftType, String ctxType, DvThread currThread, ThreadContext context, Vector out) {
    DvDump theDump = DvConsole.theDump;
    if( theDump    == null ||
        (currThread == null && context == null))
        out.add("No stack.");
    else {
        DvAddressSpace as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");
		if (context==null) {
	        context = getContext(ctxType, currThread, as);
		}
		if (context==null) {
			 return;
		}
		String ctxDesc;
    	if (context.getSp() == 0 && context.getPc() == 0) {
    		 ctxDesc = "";
    	}
    	else if (ctxType.equals("dump")) {
    		ctxDesc = "  (Context obtained from dump)";
    	}
        else if (ctxType.equals("hpi")) {
            ctxDesc = "  (Context obtained from HPI)";
        }
	    else if (ctxType.equals("user")) {
    		ctxDesc = "  (Context provided by user)";
    	} else {
    		ctxDesc = "";
    	}

        if (ftType.equals("java")) {
            if (currThread != null) {
                out.add( (new StringBuffer())
                .append("\n Java stack for thread ")
                .append(currThread.id())
                .append(" - ")
                .append(currThread.getThreadName(as))
                .append(ctxDesc)
                .append("\n ==========================\n")
                .toString()
                );
            } else {
                out.add("\n Java stack for given context\n ===========================\n");
            }
    		JavaFrame[] javaFrames = (JavaFrame[]) runFrameTraverser(ftType, ctxType, theDump, context);
    		// A null result from the traverser leaves the header followed by no frames.
    		for ( int i = 0; javaFrames!=null && i<javaFrames.length; i++ ) {
          		if ( !javaFrames[i].isPseudo() ) {
				  	out.add( (new StringBuffer())
				   	.append("\tat ")
				   	.append(javaFrames[i].toString())
				   	.toString()
				  	);

                  	// Wrapping the traverser frame in DvJavaFrame lets it use the same reflective
                  	// detail printer as dump-held frames.
                  	showJavaFrameDetails(out, as, new DvJavaFrame(javaFrames[i]));
          		}
    		}
		} else if (ftType.equals("native")) {
            if (currThread != null) {
                out.add( (new StringBuffer())
                .append("\n Native stack for thread ")
                .append(currThread.id())
                .append(" - ")
                .append(currThread.getThreadName(as))
                .append(ctxDesc)
                .append("\n ============================\n")
                .toString()
                );
        	} else {
				out.add("\n Native stack for given context\n ===========================\n");
    		}
    		NativeFrame[] nativeFrames = (NativeFrame[]) runFrameTraverser("native", ctxType, theDump, context);
			for ( int i = 0; nativeFrames!=null && i<nativeFrames.length; i++ ) {
				NativeFrame nf = nativeFrames[i];
              	// Applies the same 4-byte pointer truncation to the pc as showNativeStack.
              	if ( as.pointerSize()==4 ){
                	out.add( (new StringBuffer())
                	.append("\tat 0x")
					.append(Integer.toHexString((int)nf.getPc()))
               		.append(" in ")
                	.append(nf.toString())
                	.toString()
                	);
              	} else {
                	out.add( (new StringBuffer())
                	.append("\tat 0x")
					.append(Long.toHexString(nf.getPc()))
                	.append(" in ")
                	.append(nf.toString())
                	.toString()
                	);
              	}
              	showNativeFrameDetails(out, as, new DvNativeFrame(nf));
    		}
		}
        else {
			out.add("Illegal frame traverser type");
		}
    }
  }

	/**
	 * Accepts "start" or "start,end" in hex, and end defaults to 0 when omitted. countTokens
	 * counts only the tokens still unread, so after the first nextToken it returns 1 exactly when
	 * an end address was given. Any exception, including a hex parse failure, is reported as "No
	 * disassembly".
	 */
	public void disassemble()
    {
		Vector out = new Vector();
		String parm1 = null;
		String parm2 = null;
		StringTokenizer st = new StringTokenizer(paramString , ",");
		if( st.countTokens() <= 2 && st.countTokens() > 0) {
			parm1 = st.nextToken();
			if (st.countTokens() == 1) {
				parm2 = st.nextToken();
			}
			try {
			   long startAddress = DvUtils.hexToLong(parm1);
				long endAddress = 0;
				if(parm2!=null) {
					endAddress = DvUtils.hexToLong(parm2);
				}
		    	// Disassembly reuses the shared FrameTraverser, so it reads through the same
		    	// address space and load maps as the frame commands.
		    	setupFrameTraverser();
            	out.add(frameTraverser.getDisassembly(startAddress, endAddress));
			} catch (Exception e) {
            	out.add("No disassembly");
			}
		} else {
			out.add("Incorrect command format. Use dis instr start [,end]");
		}
      cpr.output(out);
      forcedEnd = true;
	}
}
