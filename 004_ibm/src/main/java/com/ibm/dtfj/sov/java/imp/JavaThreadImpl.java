/*
 * Presents one Java thread from a dump by reading the VM's per-thread execution environment
 * structure, found at the address the image thread reports, through one DataObject that every
 * query shares. Name, priority, thread object and state are read on first use and cached in
 * fields, so later calls return the first result. Native thread states are read according to the
 * platform name and translated to flag values, and a sleeping flag is applied on top.
 * getStackRoots and visitRegisters feed garbage-collection root scanning: the first gathers
 * references held by the thread and its frames, the second passes register contents to a visitor.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerImpl;
import com.ibm.dtfj.sov.image.ImageRegisterImpl;
import com.ibm.dtfj.sov.image.ImageSectionImpl;
import com.ibm.dtfj.sov.image.ImageThreadProxy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;
import com.ibm.dtfj.sov.java.JavaThreadProxy;
import com.ibm.dtfj.sov.utils.IteratorCollector;

import java.util.Iterator;
import java.util.Vector;

/**
 * Direct interface implementation for JavaThread.
 * Delegates to ImageThreadProxy
 */
public class JavaThreadImpl implements JavaThreadProxy {
  /**
   * Native thread this Java thread runs on; it supplies the execution environment address, the
   * registers and the Java frames.
   */
  private ImageThreadProxy imageThread;
  private AddressSpaceProxy context;
  /**
   * Describes the execution environment structure at the thread's EE address; every field read in
   * this class goes through its reader, and equality and hashing depend on it.
   */
  public DataObject dobj = null;
  private String myThreadName = null;
  String platformName = null;
  /**
   * Cached result of getObject; stays null until the first successful read.
   */
  private JavaObjectProxy threadObject = null;
  /**
   * Runtime used to resolve the class addresses of privileged items, and passed to the stack frame
   * walker.
   */
  private JavaRuntimeImpl jvm = null;

  public JavaThreadImpl(ImageThreadProxy imageThread, AddressSpaceProxy context, JavaRuntimeImpl jvm)
      throws CorruptDataException
  {
      this.imageThread = imageThread;
      this.context = context;
      this.jvm = jvm;
      // The DataObject is created without an address and positioned on the next line, so its
      // reader targets this thread's execution environment.
      this.dobj = new DataObject(null, "execenv", context);
      this.dobj.setAddress(imageThread.getEEAddress());
      // Platform name is cached once here for getState, while visitRegisters and isNoGC ask the
      // context again.
      platformName = context.getPlatformName();
  }

  public ImagePointer getJNIEnv() {
      // Wraps the same EE address that dobj is positioned at, so the JNI environment pointer and
      // the execution environment share one address.
      return new ImagePointerImpl(imageThread.getEEAddress(), this.context);
  }
  
  /**
   * Cache for getPriority; if the dump itself holds -1, the value is read again on each call.
   */
  private int myThreadPriority = -1; // -1 means not initialized
  
  /* States for the thread type are:
          0   SYS_THR_RUNNABLE
          1   SYS_THR_SUSPENDED
          2   SYS_THR_CONDVAR_WAIT
          3   SYS_THR_STARTING
  */
  public static final int AIX_RUNNABLE = 0;
  public static final int AIX_SUSPENDED = 1;
  public static final int AIX_CONDVAR_WAIT = 2;
  public static final int AIX_STARTING = 3;

  public static final int LINUX_RUNNABLE = 0;
  /**
   * Linux values come in two encodings: the LINUX131 names use the small values 1 and 2, the
   * others use larger values, and getState maps both onto the same results.
   */
  public static final int LINUX_SUSPENDED = 16;
  public static final int LINUX131_SUSPENDED = 1;
  public static final int LINUX_CONDVAR_WAIT = 4096;
  public static final int LINUX131_CONDVAR_WAIT = 2;
  /**
   * 4112 equals LINUX_SUSPENDED plus LINUX_CONDVAR_WAIT (16 + 4096), and getState treats it as
   * suspended.
   */
  public static final int LINUX_SUSPENDED_CONVAR = 4112;

  /* States for the thread type are:
          0       HPI_SYSTHREAD_RUNNABLE
          1       HPI_SYSTHREAD_SUSPENDED
          2       HPI_SYSTHREAD_SUSPENDED_CONDVAR
          3      HPI_SYSTHREAD_CONDVAR_WAIT
*/
  public static final int WIN_RUNNABLE = 0;
  public static final int WIN_SUSPENDED = 1;
  public static final int WIN_SUSPENDED_CONDVAR= 2;
  public static final int WIN_CONDVAR_WAIT = 3;

/*    States for z/os thread are:
     1  STARTING    A starting thread.
     2  READY    The thread is ready to run and the task control block initialization is complete.
     3  EXITING    The thread is exiting but release of its resources is not complete (equivalent to Zombie state).
     11  STOPPED    The thread is stopped.
     21  RUNNING    The thread is running.
     22  WAITING    The thread is waiting for an event.
     23  SLEEPING    The thread is sleeping (in msleep()).
     24  CONDVAR_WAIT    The thread is waiting on a conditional variable.
     25  BLOCKING    A lock that is used only for caching Java threads. BLOCKING locks are owned by exactly one thread control block, which itself owns no other locks.
*/
  public static final int ZOS_STARTING = 1;
  public static final int ZOS_READY = 2;
  public static final int ZOS_EXITING = 3;
  public static final int ZOS_STOPPED = 11;
  public static final int ZOS_RUNNING = 21;
  public static final int ZOS_WAITING = 22;
  public static final int ZOS_SLEEPING = 23;
  public static final int ZOS_CONDVAR_WAIT = 24;
  public static final int ZOS_BLOCKING = 25;
  
  
  /**
   * Translated state returned by getState; meaningful only once myThreadStateSet is true.
   */
  private int myThreadState;

  public int getPriority() throws CorruptDataException {
      if(myThreadPriority == -1){
          try{
              // Read once and cached; a memory read failure is rethrown as CorruptDataException
              // carrying the failing pointer.
              myThreadPriority = dobj.getReader().getInteger("thread_priority|(sys_thread)sys_thr.java_priority|\"5\"");
          }catch (MemoryAccessException mae){
              throw new CorruptDataException(new CorruptDataImpl(mae.getPointer(), mae.getMessage()));
          }
      }
      return myThreadPriority;
  }

  public JavaObject getObject() throws CorruptDataException {

      if(threadObject == null){
          try{
              // Reads the address of the thread's Java object from the thread field of the
              // execution environment, and JavaObjectImpl.getInstance builds the proxy for that
              // address.
              long objectAddress =  dobj.getReader().getLong("(Long)thread");

              threadObject = JavaObjectImpl.getInstance(objectAddress, context);
   
          } catch (MemoryAccessException mae){
              throw new CorruptDataException(new CorruptDataImpl(mae.getPointer(), mae.getMessage()));
          }
      }
      return threadObject;
  }

  /**
   * Guards the state cache separately from myThreadState because a translated state can be 0, so
   * no sentinel value could mark it unset.
   */
  boolean myThreadStateSet = false;

    /**
     * Value of exceptionKind that getStackRoots compares against; the current exception object is
     * read only when the kind differs from it.
     */
    private static final int  EXCKIND_NONE            = 0x00;

  /* Native states are mapped onto JavaThread state flag values */
  public int getState() throws CorruptDataException      {
        if( ! myThreadStateSet){
              // The flag is set before any read, so a call that fails partway will not read again
              // on the next call.
              myThreadStateSet = true;
              try {
                  // Windows and Linux pass a locator naming two paths to the state, while AIX and
                  // z/OS pass one; for any other platform no state is read and the field keeps its
                  // current value.
                  if( platformName.equals("windows") || platformName.equals("linux") ){
                      myThreadState = dobj.getReader().getint("(sys_thread)sys_thr.state.value|(sys_thread)sys_thr.state");
                  }
                  else if(platformName.equals("aix") || platformName.equals("zos")){
                      myThreadState = dobj.getReader().getint("(sys_thread)sys_thr.state");
                  }

                    if( platformName.equals("aix"))  {
                        // AIX has no default case, so a native value outside 0 to 3 is returned
                        // untranslated.
                        switch (myThreadState) {
                            case  AIX_RUNNABLE:  {
                                myThreadState = 5;
                                break;
                            }
                            case  AIX_SUSPENDED:  {
                                myThreadState = 1048577;
                                break; }

                            case  AIX_CONDVAR_WAIT:  {
                                myThreadState = 129;
                                break;
                            }
                            case  AIX_STARTING:  {
                                myThreadState = 0;
                                break;
                            }
                        }
                    }
                    else if(platformName.equals("zos")){
                        // z/OS EXITING and STOPPED share one result, as do WAITING and
                        // CONDVAR_WAIT; values not listed pass through untranslated.
                        switch      (myThreadState) {
                            case ZOS_STARTING:
                                myThreadState = 0;
                                break;
                            case ZOS_READY:
                                myThreadState = 4; //there is no ready state.
                                break;
                            case ZOS_EXITING:
                            case ZOS_STOPPED:
                                myThreadState = 2;
                                break;
                            case ZOS_RUNNING:
                                myThreadState = 5;
                                break;
                            case ZOS_WAITING:
                                myThreadState = 129;
                                break;
                            case ZOS_SLEEPING:
                                myThreadState = 65;
                                break;
                            case ZOS_CONDVAR_WAIT:
                                myThreadState = 129;
                                break;
                            case ZOS_BLOCKING:
                                myThreadState = 1025;
                                break;
                        }

                    }

                    else if( platformName.equals("linux")) {

                        // Linux is the only platform with a default, so any unlisted native value
                        // becomes one fixed constant instead of passing through.
                        switch ( myThreadState) {
                            case LINUX_RUNNABLE : myThreadState = 5;
                                break;
                            case LINUX131_CONDVAR_WAIT :  // fall through on purpose
                            case LINUX_CONDVAR_WAIT : myThreadState =   129;
                                break;
                            case LINUX_SUSPENDED:  // fall through on purpose
                            case LINUX131_SUSPENDED :     // fall through on purpose
                            case   LINUX_SUSPENDED_CONVAR :  myThreadState =  1048577;
                                break;
                            default:
                                myThreadState = -1160716161;
                            
                        }
                    }

                    else if( platformName.equals("windows")) {

                        // Windows SUSPENDED and SUSPENDED_CONDVAR both map to the suspended
                        // result; there is no default, so other values pass through.
                        switch ( myThreadState) {

                            case WIN_RUNNABLE : myThreadState = 5;
                                break;

                            case WIN_CONDVAR_WAIT:  myThreadState = 129;
                                break;
                            case    WIN_SUSPENDED :
                            case WIN_SUSPENDED_CONDVAR:  myThreadState = 1048577;
                                break;
                        }

                    }

                    // Applied after the platform mapping: when isSleeping is non-zero and the
                    // mapped value has its lowest bit set, the whole state is replaced by 193. For
                    // example an AIX runnable thread maps to 5, which has bit 0 set, so a sleeping
                    // one reports 193, while an AIX starting thread stays at 0.
                    if(dobj.getReader().getint("isSleeping") != 0 ) {     // boolean
                          if ((myThreadState & 1) != 0) {
                              myThreadState= 193;
                            }
                    }

              } catch(MemoryAccessException mae){
                  throw new CorruptDataException(new CorruptDataImpl(mae.getPointer(), mae.getMessage()));
              }
        }
      return myThreadState;
  }

  public ImageThread getImageThread() {
    return imageThread;
  }

  public Iterator getStackSections() {
      // Walks a linked list of stack segments starting at the initial_stack address; each
      // segment's end_data and next pointer are read from a JavaStack structure at the segment's
      // address.
      Vector javaStackSections = new Vector();
      long currentAddress = -1;
      long endOfSection = -1;
      int size = 0;
      try{
          // An initial address of 0 means there are no segments, and an empty iterator is
          // returned.
          currentAddress = dobj.getReader().getlong("(long)initial_stack");

          DataObject stackDO = new DataObject(null, "JavaStack", context);
          while(currentAddress != 0) {
              stackDO.setAddress(currentAddress);
              endOfSection = stackDO.getReader().getlong("(long)end_data");
              // Section size is end_data minus the segment's own address; for example a segment at
              // 0x1000 ending at 0x3000 gives 8192 bytes, and the cast to int truncates larger
              // spans.
              size = (int)(endOfSection - currentAddress);

              ImagePointerImpl base = new ImagePointerImpl(currentAddress, context);
              javaStackSections.add(new ImageSectionImpl(base, size, "JavaStackSection", 
                               false, false, false, false));

              currentAddress = stackDO.getReader().getlong("(long)next");
          }
      } catch (MemoryAccessException mae) {
          // A read failure ends the walk and is appended as a corrupt-data entry after any
          // sections already found, so callers must check the type of each element.
          javaStackSections.add(new CorruptDataImpl(mae.getPointer(), mae.getMessage()));
      } catch (CorruptDataException cde) {
          javaStackSections.add(cde.getCorruptData());
      }
      return javaStackSections.iterator();
  }

  public Iterator getStackFrames() {
    // Frames come from the native image thread, not from the execution environment.
    return imageThread.getJavaFrames();
  }

  public String getName() throws CorruptDataException {
      if(myThreadName == null) {
          try {
              // Reads the name through the thread object reference in the execution environment
              // and caches it after the first success; failures carry a fixed message instead of
              // the read error's text.
              myThreadName = dobj.getReader().getString("(Hjava_lang_Thread*)thread.obj.name");
          } catch (MemoryAccessException e) {
              throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), "Thread name corrupt"));
          }
      }
      return myThreadName;
  }

  public boolean equals(Object obj) {
    JavaThreadImpl objProxy = null;
    if(obj instanceof JavaThreadImpl) {
      objProxy = (JavaThreadImpl)obj;
      // Two proxies are equal when their execution environment DataObjects are equal, so separate
      // instances for one thread compare equal; hashCode uses the same object to stay consistent.
      return dobj.equals(objProxy.dobj);
    }
    return false;
  }

  public int hashCode() {
    return dobj.hashCode();
  }

  /**
   * Collects GC roots for this thread into iterators in a fixed order: the Thread object, the
   * current exception, the pending asynchronous exception, privileged item classes, then
   * references from the stack frame walker. Each group has its own try block, so a failure in one
   * adds a corrupt-data entry and the others still run.
   */
  void getStackRoots(IteratorCollector iterators) {
      Vector roots = new Vector();
      try {
          // Root for the thread's Java object; if getObject fails, its corrupt data is added in
          // place of the reference.
          JavaReferenceImpl javaRef = new JavaReferenceImpl("Thread", 
                                                        1,
                                                        0, 
                                                        6, 
                                                        this,
                                                        getObject(),
                                                        context);
          roots.add(javaRef);
      } catch (CorruptDataException cde){
          roots.add(cde.getCorruptData());
      }

      try {
          byte exceptionKind = dobj.getReader().getbyte("(byte)exceptionKind");

          // The exception object is read only when exceptionKind is not EXCKIND_NONE, and a zero
          // address adds no root.
          if(exceptionKind != EXCKIND_NONE) {
              long excObjAddress = dobj.getReader().getlong("exception.(Long)exc");
              if(excObjAddress != 0) {

                  JavaReferenceImpl javaRef = new JavaReferenceImpl("Exception Object",
                                                                1,
                                                                0,
                                                                7,
                                                                this,
                                                                JavaObjectImpl.getInstance(excObjAddress, context),
                                                                context
                                                                );
                  roots.add(javaRef);
              }
          }
      } catch (CorruptDataException cde) {
          roots.add(cde.getCorruptData());
      } catch (MemoryAccessException mae) {
          roots.add(new CorruptDataImpl(mae.getPointer(), mae.toString()));
      }

      try {
          // Read whatever exceptionKind holds; a zero address means nothing is pending and no root
          // is added.
          long pendAsyncExcObjAddress = dobj.getReader().getlong("exception.(Long)pending_async_exc");
          if(pendAsyncExcObjAddress != 0) {
              JavaReferenceImpl javaRef = new JavaReferenceImpl("Pending Asynchronous Exception Object",
                      1,
                      0,
                      7,
                      this,
                      JavaObjectImpl.getInstance(pendAsyncExcObjAddress, context),
                      context
              );
              roots.add(javaRef);
          }          
      } catch (CorruptDataException cde) {
          roots.add(cde.getCorruptData());
      } catch (MemoryAccessException mae) {
          roots.add(new CorruptDataImpl(mae.getPointer(), mae.toString()));
      }
      

      try {
          // Privileged items form a linked list that ends at a zero next pointer; the one
          // DataObject is repositioned at each step, so its reader serves the whole walk.
          long privileged_item_addr = dobj.getReader().getlong("(Long)privileged");
          DataObject privileged_item = new DataObject(null, "privileged_item", context);
          privileged_item.setAddress(privileged_item_addr);
          while(privileged_item_addr != 0) {
              long clazzAddr = privileged_item.getReader().getlong("(Long)clazz");
              // Items with a zero class address add no root but are still followed to the next
              // link.
              if(clazzAddr != 0) {
                  // The referenced object is the runtime's cached class for that class address.
                  JavaReferenceImpl javaRef = new JavaReferenceImpl(
                          "Privileged Item",
                          1, 
                          0, 
                          7, 
                          this,
                          jvm.getCachedClass(clazzAddr),
                          context
                  );
                  roots.add(javaRef);
              } 
              privileged_item_addr = privileged_item.getReader().getlong("(Long)next");
              privileged_item.setAddress(privileged_item_addr);
          }
      } catch (CorruptDataException cde) {
          roots.add(cde.getCorruptData());
      } catch (MemoryAccessException mae) {
          roots.add(new CorruptDataImpl(mae.getPointer(), mae.toString()));
      }  

      try {
          JavaStackFrameWalker walker = 
              new JavaStackFrameWalker(this, jvm, context);
          // Frames are enumerated from the execution environment address, and the walker's
          // references are added before the roots vector, so callers see frame references first.
          walker.enumerateOverFrames(this.dobj.getAddress());          
          iterators.add(walker.getReferences());
      } catch (CorruptDataException cde) {
          // Failures here are also printed to standard output before being recorded as corrupt
          // data.
          cde.printStackTrace(System.out);
          roots.add(cde.getCorruptData());
      } catch (MemoryAccessException mae) {
          mae.printStackTrace(System.out);
          roots.add(new CorruptDataImpl(mae.getPointer(), mae.toString()));
      }      

      // Added last, so it holds every root and corrupt-data entry gathered above, including errors
      // from the walker.
      iterators.add(roots.iterator());
      return;
  }
  
  /**
   * Counts of saved registers read on z/OS: 13 for the stack_end and regsave areas, 16 for the
   * registers block used when quiesced.
   */
  private static int N_TRACKED_REGS=13;
  /**
   * Bits of the z/OS singled word that visitRegisters tests to choose where registers are read
   * from.
   */
  private static int SINGLE_GC_BLOCKED=0x4000;
  private static int SINGLE_QUIESCE=0x10;
  
  private static int N_QUIESCE_REGS=16;
  
  /**
   * Values of the hpi_context machine_type that visitLinuxRegisters switches on; UNSET, like any
   * unlisted value, visits no registers.
   */
  private static final int HPI_MACHINE_UNSET = 0;
  private static final int HPI_MACHINE_X = 1;
  private static final int HPI_MACHINE_I = 2;
  private static final int HPI_MACHINE_P = 3;
  private static final int HPI_MACHINE_Z = 4;

  /** This routine can be called for both running and suspended threads.
   * @param visitor A ReferenceVisitor object
   * @throws CorruptDataException
   * @throws MemoryAccessException
     */
  public  void visitRegisters(ReferenceVisitor visitor)  throws CorruptDataException, MemoryAccessException
  {       
      // z/OS takes one register source in priority order: a non-zero stack_end uses the stack_end
      // save area, else a set GC_BLOCKED bit uses regsave, else a clear QUIESCE bit walks the live
      // image registers, else the 16-entry registers block is read.
      int singled;
      if ("zos".equals(context.getPlatformName())) {
          long registers = 0;
          int nregs =0;
          long stack_end =  dobj.getReader().getlong("(sys_thread)sys_thr.(Long)stack_end");                       
          singled =  dobj.getReader().getint("(sys_thread)sys_thr.(Integer)singled");  
          if (stack_end != 0) {    //this indicates that java has suspended, so a java caller  should be on stack top
              registers = dobj.getMemberAddress("(sys_thread)sys_thr.stack_end_regsave");
              nregs=N_TRACKED_REGS;
          } else if ((singled & SINGLE_GC_BLOCKED )!=0 ) { //suspended in jni code
              nregs=N_TRACKED_REGS;
              registers = dobj.getMemberAddress("(sys_thread)sys_thr.regsave");              
          } else if  ( (singled & SINGLE_QUIESCE) ==0 ){     //running
              // The live-register path leaves registers at 0, so the saved-area loop below is
              // skipped.
              Iterator regIter = getImageThread().getRegisters();              
              while (regIter.hasNext()) {                                                     
                  Object obj = regIter.next();
                  if (!(obj instanceof ImageRegisterImpl)) continue;
                  ImageRegisterImpl reg = (ImageRegisterImpl) obj;
                  String regName = reg.getName();  //get reg & name
                  if ( "psw0".equals(regName) || "psw1".equals(regName) ) { continue;} //skip psw from finding refs on stack
                  visitor.visitAddress(new StringBuffer("Register ").append(regName).toString(), reg.getValue().longValue());                   
              }             
          } else {    
              nregs=N_QUIESCE_REGS;
              registers =  dobj.getReader().getlong("(sys_thread)sys_thr.(Long)registers");
          }
          if(registers != 0){
              for (int i=0; i<nregs;i++) {                  
                  // Each saved register is one word; with an 8-byte word, register 3 is read from
                  // registers + 24.
                  long address = context.readPointer(registers + i*context.getWordLength().size);
                  visitor.visitAddress(new StringBuffer("Register ").append(i).toString(), address);
              }
          }  
      } else if ("windows".equals(context.getPlatformName())) {      
          // Windows passes every image register to the visitor except ESP and EIP.
          Iterator regIter = getImageThread().getRegisters();
          while (regIter.hasNext())
          {
              Object obj = regIter.next();
              if (!(obj instanceof ImageRegisterImpl)) continue;
              ImageRegisterImpl reg = (ImageRegisterImpl) obj;
              // The XML create IP & SP regs - skip those
              if((! "ESP".equals(reg.getName())) && (! "EIP".equals(reg.getName()))) {
                  visitor.visitAddress(new StringBuffer("Register ").append(reg.getName()).toString(), 
                                                                               reg.getValue().longValue());
              }
          }
      } else if ("aix".equals(context.getPlatformName())) {
          // AIX excludes the named special-purpose registers and passes all other image registers
          // to the visitor.
          Iterator regIter = getImageThread().getRegisters();
          while (regIter.hasNext())
          {
              Object obj = regIter.next();
              if (!(obj instanceof ImageRegisterImpl)) continue;
              ImageRegisterImpl reg = (ImageRegisterImpl) obj;
              // Skip the  registers that are not outputs
              String regName = reg.getName();
              if((! "LR".equals(regName)) && 
                 (! "MSR".equals(regName)) &&
                 (! "CTR".equals(regName)) &&
                 (! "CR".equals(regName)) &&
                 (! "FPSCR".equals(regName)) &&
                 (! "XER".equals(regName)) &&
                 (! "TID".equals(regName)) &&
                 (! "MQ".equals(regName))) {
                  visitor.visitAddress(new StringBuffer("Register ").append(regName).toString(), 
                                                                               reg.getValue().longValue());
              }
          }
      } else if ("linux".equals(context.getPlatformName())) {
          DataObject suspend_context = new DataObject(null, "hpi_context", context);
          DataObject first_signal_context = new DataObject(null, "hpi_context", context);
          long suspend_context_address  =  dobj.getMemberAddress("(sys_thread)sys_thr.suspend_context");
          long first_signal_context_address  =  dobj.getMemberAddress("(sys_thread)sys_thr.first_signal_context");
          suspend_context.setAddress(suspend_context_address);
          first_signal_context.setAddress(first_signal_context_address);
          // Linux uses the suspend context first, then the first signal context, each only when
          // its is_set value is exactly 1; otherwise it falls back to the image registers minus
          // the excluded names.
          if( suspend_context.getReader().getint("(Integer)is_set") == 1) {
              visitLinuxRegisters(visitor, suspend_context);
          }
          else if (first_signal_context.getReader().getint("(Integer)is_set") == 1) {
              visitLinuxRegisters(visitor, first_signal_context);
          }
          else  {
              Iterator regIter = getImageThread().getRegisters();
              while (regIter.hasNext())
              {
                  Object obj = regIter.next();
                  if (!(obj instanceof ImageRegisterImpl)) continue;
                  ImageRegisterImpl reg = (ImageRegisterImpl) obj;
                  String regName = reg.getName();
                  // Skip the  registers that are not outputs
                  if((! "EBP".equals(regName)) &&
                    (! "ESP".equals(regName)) && 
                    (! "IAR".equals(regName)) && 
                    (! "LR".equals(regName)) &&
                    (! "MSR".equals(regName)) &&
                    (! "CTR".equals(regName)) &&
                    (! "CR".equals(regName)) &&
                    (! "FPSCR".equals(regName)) &&
                    (! "XER".equals(regName)) &&
                    (! "TID".equals(regName)) &&
                    (! "MQ".equals(regName)) &&
                    (! "psw0".equals(regName)) &&
                      (! "psw1".equals(regName))){
                      visitor.visitAddress(new StringBuffer("Register ").append(regName).toString(),
                                           reg.getValue().longValue());
                  }
              }
          }
      }
  }

  private void visitLinuxRegisters(ReferenceVisitor visitor, DataObject hpi_context) throws MemoryAccessException, CorruptDataException {
      StructuredDataLocator reader = hpi_context.getReader();
      // Reads a machine-specific register set from an hpi_context; an unlisted machine type visits
      // nothing.
      switch (reader.getint("(Integer)machine_type")) {
          case HPI_MACHINE_X :
              visitor.visitAddress("Register EDI", reader.getlong("mc.x.(Long)edi"));
              visitor.visitAddress("Register ESI", reader.getlong("mc.x.(Long)esi"));
              visitor.visitAddress("Register EBX", reader.getlong("mc.x.(Long)ebx"));
              visitor.visitAddress("Register EDX", reader.getlong("mc.x.(Long)edx"));
              visitor.visitAddress("Register ECX", reader.getlong("mc.x.(Long)ecx"));
              visitor.visitAddress("Register EAX", reader.getlong("mc.x.(Long)eax"));
              break;
          case HPI_MACHINE_I : {
              long address = hpi_context.getMemberAddress("mc.i.gr");
              // This layout always steps 8 bytes per register whatever the word length, so R5 is
              // read at gr + 40.
              for (int i = 0; i < 32; i++) {
                  visitor.visitAddress(new StringBuffer("Register R").append(i).toString(), context.readPointer(address+8*i));
              }
              break;
          }
          case HPI_MACHINE_P : {
              long address = hpi_context.getMemberAddress("mc.p.gpr");
              for (int i = 0; i < 32; i++) {
                  // General registers step by word size; the 32 floating-point registers are added
                  // only when the word length is 8, each at an 8-byte stride.
                  visitor.visitAddress(new StringBuffer("Register R").append(i).toString(), context.readPointer(address+i*context.getWordLength().size));
              }
              if (context.getWordLength().size == 8) { //binary is 64 bit so we want to scan floating point regs too
                  address = hpi_context.getMemberAddress("mc.p.fpr");
                  for (int i = 0; i < 32; i++) {
                      visitor.visitAddress(new StringBuffer("Register F").append(i).toString(), context.readPointer(address+i*8));
                  }
              }
              break;
          }
          case HPI_MACHINE_Z :
                long address = hpi_context.getMemberAddress("mc.z.gpr") ;
                // Visits 16 general registers at a word-size stride.
                for (int i = 0; i < 16; i++) {
                    visitor.visitAddress(new StringBuffer("Register gpr").append(i).toString(), context.readPointer(address+i*context.getWordLength().size));
                }
              break;
      }
  }
    private static int XHPI_THREAD_NO_GC = 1;
    private static int GC_THREAD_NO_GC = 1;

    public boolean isNoGC() throws MemoryAccessException, CorruptDataException {
        // AIX reads the gc_type field and other platforms read thread_type; either way the thread
        // counts as no-GC only when the value equals 1.
        if (context.getPlatformName().equals("aix")){
            /* thread type field name is different for aix*/
            int thread_type = dobj.getReader().getint("(sys_thread)sys_thr.(Integer)gc_type");
            if (thread_type == GC_THREAD_NO_GC ){
                return true;
            }
            return false;
        }else{
            int thread_type = dobj.getReader().getint("(sys_thread)sys_thr.(Integer)thread_type"); 
            if (thread_type == XHPI_THREAD_NO_GC ){
                return true;
            }
            return false;
        }
    }

    /**
     * Is this thread about to enter a synchronized block on an object, or is it already in the middle of doing so
     * @return true if this thread is waiting for/has just got the lock on the object it wants to synchronize on
     * @throws MemoryAccessException
     * @throws CorruptDataException
     */
    public boolean getLkmonitor_enter() throws MemoryAccessException, CorruptDataException {
        // Any non-zero value of the monitor-enter flag in the thread-local lock data counts as
        // true.
        int lkmonitor_enter = dobj.getReader().getint("lk_thread_local.lk.flc.lkmonitor_enter");
        if (lkmonitor_enter != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the java/lang/Object that this thread is blocked on.
     * Not available.
     * @throws CorruptDataException
     * @throws DataUnavailable always
     */
    public JavaObject getBlockingObject() throws CorruptDataException, DataUnavailable {
        throw new DataUnavailable();
    }
}
