/*
 * Keeps the sub-heap address ranges found in a dump and their running object total, and hands
 * scanning and object lookup to a plugin. doScan and getObjectDetails each find a plugin and
 * Method through DvUtils.findMethodForCurrentSuffix, cache them per instance, and invoke them
 * reflectively with this heap. Output lines collect in theOutput and are flushed to the
 * CommandPluginResponse that doScan saves, so doScan must run before any flushing doOutput. The
 * static selfref points at the most recently built instance, and the static reset acts on that
 * one.
 */
package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.plugins.CommandPlugin;
import com.ibm.jvm.dump.plugins.CommandPluginResponse;

import java.lang.reflect.Method;
import java.util.Vector;

public class DvHeap {
  Vector subHeaps=new Vector();         // Vector collection of DvSubHeaps..
  /**
   * Saved by doScan and used by doOutput to flush; null until the first doScan.
   */
  CommandPluginResponse cpr;
  public Vector theOutput = new Vector();
  /**
   * While this is non-null, doOutput never flushes, so all lines stay in theOutput.
   */
  public Object gui;
  /**
   * Element 0 is the CommandPlugin and element 1 the Method. The field stays null when a lookup
   * fails, so the lookup is retried on the next call.
   */
  Vector getObjectDetailsV = null;
  Vector heapScanV = null;
  long totalObjectCount = 0;
  /**
   * Every constructor overwrites this, so after two DvHeaps are built it names the second.
   */
  static DvHeap selfref;
  
  static Class dvHeapClass;
  static Class dvObjectClass;
 
  public DvHeap() {
    // Must be set before reset, because reset clears selfref's state rather than this object's.
    selfref = this;
    reset();
  }
  
  public static void reset() {
    selfref.subHeaps.clear();
    selfref.totalObjectCount = 0;
  }
   
  public boolean doScan(CommandPluginResponse cpr){
    boolean bRet=true;
    Method heapScanMethod;
    this.cpr=cpr;
    if (heapScanV == null) {
      Class cs[] = new Class[1];
      cs[0] =  dvHeapClass;
      if (cs[0] == null) {
        try {
          dvHeapClass = cs[0] =  Class.forName("com.ibm.jvm.dump.format.DvHeap");
        } catch(ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      heapScanV = DvUtils.findMethodForCurrentSuffix("heapScan", cs);
    }
    
    if (heapScanV != null) {
      try{
        heapScanMethod = (Method)heapScanV.get(1);
        CommandPlugin whichPlugin = (CommandPlugin)heapScanV.get(0);
        // A null or non-Boolean result throws inside the try, which makes doScan return false.
        Boolean o = (Boolean)heapScanMethod.invoke(whichPlugin,this);
        bRet =  o.booleanValue();
      }catch (Exception e){
        DvUtils.trace("*** Exception trying to find heapScan method supporting "+DvUtils.getSuffix(),0,true);
        String s = e.toString();
        DvUtils.trace(s,0,true);
        bRet = false;
      }
    } else {
      DvUtils.trace("*** Unable to find a heapScan method supporting "+DvUtils.getSuffix(),0,true);
      bRet=false;
    }
    return bRet;
  }
  
  public void createSubHeap(long start, 
                         long end,
                         String desc,
                         DvThread aThread, 
                         long numObjectsInHeap,
                         boolean normal) 
  { 
    DvSubHeap subHeap = new DvSubHeap(start,end,desc,aThread,numObjectsInHeap, normal);
    // Each call adds one range and its count to the total: sub-heaps of 100 and 50 objects give
    // 150.
    this.subHeaps.add(subHeap);
    this.totalObjectCount = this.totalObjectCount + numObjectsInHeap;
  }
  
  
  public Vector getSubHeapsIndexesForJvm(long jvmId){
    Vector retV;
    if (-1 != jvmId){
      int numSubHeaps = subHeaps.size();

      retV = new Vector();
      for (int i = 0; i< numSubHeaps; i++){
        DvSubHeap heap = (DvSubHeap) subHeaps.get(i);
      }
    } else {
      // For -1 the live internal vector is returned, not a copy, so changes made through it alter
      // this heap.
      retV = subHeaps;
    }
    return retV;
  }
  
  public String toString(){
    return toString(subHeaps);
  }
  
 
  public String toString(Vector v){
    StringBuffer sb = new StringBuffer();
    sb.append ("\n=================================");
    for (int i = 0; i < v.size(); i++ ){
      sb.append("\n======= heap component: "+ i + "=======");
      sb.append(((DvHeap.DvSubHeap)v.get(i)).toString());
    }
    sb.append ("\n=================================");
    return sb.toString();
  }

  public void doOutput(String output, boolean bClearIt) {
    theOutput.add(output);
    // Lines are flushed only when asked and only while gui is null. A flush before doScan has set
    // cpr throws NullPointerException.
    if ((bClearIt) && (gui == null)) {
      cpr.output(theOutput);
      theOutput.clear();
    }
  }

  public String establishHeapName(long obj) {
    for (int i = 0; i<subHeaps.size(); i++) {
      DvSubHeap subHeap = (DvSubHeap)subHeaps.get(i);
      // Bounds are inclusive and ranges are checked in creation order, so the first match wins:
      // for 0x1000..0x1fff, address 0x1fff matches. Returns null when no range contains the
      // address.
      if (obj >= subHeap.subHeapStart && obj <= subHeap.subHeapEnd) {
        String name = subHeap.subHeapName;
        if (subHeap.thread != null) {
          name = name + " (thread= "+ subHeap.thread.id();
        }
        return name;
      }
    }
    return null;
  }

  public DvObject getObjectDetails(long objAddr) {
    // The DvObject is returned with its address set even when no plugin is found or the call
    // fails. In those cases heapName is not assigned here.
    DvObject retObj = new DvObject();  
    
    retObj.address = objAddr;
    Method getObjectDetailsMethod;
    
    if (getObjectDetailsV == null) {
      Class cs[] = new Class[2];
      cs[0] =  dvObjectClass;
      if (cs[0] == null) {
        try {
          dvObjectClass = cs[0] = Class.forName("com.ibm.jvm.dump.format.DvObject");
        } catch(ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      cs[1] = dvHeapClass;
      if (cs[1] == null) {
        try {
          dvHeapClass = cs[1] = Class.forName("com.ibm.jvm.dump.format.DvHeap");
        } catch(ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      getObjectDetailsV = DvUtils.findMethodForCurrentSuffix("getObjectDetails", cs);
    }
    if (getObjectDetailsV != null) {
      try{
        getObjectDetailsMethod = (Method)getObjectDetailsV.get(1);
        CommandPlugin whichPlugin = (CommandPlugin)getObjectDetailsV.get(0);
        getObjectDetailsMethod.invoke(whichPlugin,retObj,this);
        retObj.heapName = establishHeapName(objAddr);
        // "??????" marks an address outside every recorded sub-heap.
        if (retObj.heapName == null) {
          retObj.heapName = "??????";
        }
      }catch (Exception e){
        DvUtils.trace("*** Exception trying to find getObjectDetails supporting "+DvUtils.getSuffix(),0,true);
        String s = e.toString();
        DvUtils.trace(s,0,true);
      }
    } else {
        DvUtils.trace("*** Unable to find a getObjectDetails method supporting "+DvUtils.getSuffix(),0,true);
    }
    
    return retObj;
  }
  
  public String getObjectSummary() {
    StringBuffer sb = new StringBuffer();
    
    sb = sb.append("\n\n Objects Summary\n ===============\n");
    for (int i=0; i<subHeaps.size(); i++) {
      sb.append(subHeaps.get(i).toString());
    }
    sb.append("\n Total number of objects found via all Heaps     = " + totalObjectCount);
    return sb.toString();
  }
  
  
  /**
   * Inner class holding one address range, an optional thread, an object count and a traversal
   * flag; this class stores the flag but never reads it.
   */
  private class DvSubHeap {
    private String subHeapName;
    private long subHeapStart;
    private long subHeapEnd;
    private DvThread thread;
    private long objCount;
    private boolean subHeapNormalTraversal;
    
    public DvSubHeap(long start, 
                     long end,
                     String desc,
                     DvThread aThread, 
                     long numObjectsInHeap,
                     boolean normal)
    {
      subHeapName = desc;
      subHeapStart = start;
      subHeapEnd = end;    
      thread = aThread;  
      objCount = numObjectsInHeap;
      subHeapNormalTraversal = normal;
    }
    
    public String toString() {
      StringBuffer sb = new StringBuffer();
      
      sb.append("\n" + subHeapName);
      if (this.thread != null) {
        sb.append(thread.getThreadName(null));
      }
      sb.append("\n\tstart address: 0x"+Long.toHexString(subHeapStart));
      // An end of -1 marks an unmeasured range. Otherwise the size is end minus start, printed in
      // hex and decimal: 0x1000 to 0x3000 prints 0x2000 and 8192.
      if (subHeapEnd != -1) {
        sb.append("\n\tend   address: 0x"+Long.toHexString(subHeapEnd));
        sb.append("\n\theap  size   : 0x"+Long.toHexString(subHeapEnd-subHeapStart)+"  "+(subHeapEnd-subHeapStart));
      } else {
        sb.append("\n\tend   address: un-measured (non meaningful)");
      }
      sb.append("\n\tObjects found : "+objCount+"");
      sb.append("\n");
      return sb.toString();
    }
    
  }
}
