/*
 * Holds one stack frame's raw values, either copied from a JavaFrame or set one at a time through
 * the setters. They are exposed as longs or wrapped in new DvAddress objects. The frame kind comes
 * from comparing frameType with JavaFrame's FRAME_TYPE constants, and a zero mb marks a pseudo
 * frame.
 */
package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.frame.JavaFrame;

import java.io.UnsupportedEncodingException;

public class DvJavaFrame {
  protected long mb;
  protected long pc;
  protected long sp;
  protected long args;
  protected long vars;
  protected int frameType;
  protected int nameLen;
  protected byte[] name;
  
  /**
   * sp serves as the frame's identity, so two frames with the same sp share one id.
   */
  public long frameid() {
    return sp;
  }
  
  public DvAddress spAddress() {
    return new DvAddress(sp);
  }
  
  public DvAddress mbAddress() {
    return new DvAddress(mb);
  }
  
  public DvAddress pcAddress() {
    return new DvAddress(pc);
  }
  
  public DvAddress argsAddress() {
    return new DvAddress(args);
  }
  
  public DvAddress varsAddress() {
    return new DvAddress(vars);
  }
  
  public DvJavaFrame(JavaFrame jf) {
    mb = jf.getMb();
    pc = jf.getPc();
    sp = jf.getSp();
    args = jf.getArgs();
    vars = jf.getVars();
    frameType = jf.getFrameType();
    name = jf.getName();
    // Only this constructor sets nameLen; setName leaves it unchanged, so after setName it can
    // disagree with name's length.
    nameLen = jf.getName()==null?0:jf.getName().length;
  }
  
  /**
   * Every field starts at zero or null, so isPseudo is true until setMb gives a non-zero value.
   */
  public DvJavaFrame() {	
  }
  
  public boolean isJit() {
    if (frameType == JavaFrame.FRAME_TYPE_JIT) return true;
    return false;
  }
  
  public boolean isNative() {
    if (frameType == JavaFrame.FRAME_TYPE_NATIVE) return true;
    return false;
  }
  
  public boolean isMmi() {
    if (frameType == JavaFrame.FRAME_TYPE_MMI) return true;
    return false;
  }
  
  public boolean isJava() {
    if (frameType == JavaFrame.FRAME_TYPE_JAVA) return true;
    return false;
  }
  
  public boolean isPseudo() {
    if (mb == 0) return true;
    return false;
  }
  
  public byte[] getMetadata() {
    return null;
  }
  
  public void setMb(long m) {
    mb = m;
  }
  
  public void setPc(long p) {
    pc = p;
  }
  
  public void setSp(long s) {
    sp = s;
  }
  
  public void setArgs(long a) {
    args = a;
  }
  
  public void setVars(long v) {
    vars = v;
  }
  
  public void setName(byte[] n) {
    name = n;
  }
  
  public void setFrameType(int t) {
    frameType = t;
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
  
  public int getFrameType() {
    return frameType;
  }
  
  public String toString() {
    // This test uses only the name, so a frame with a non-zero mb but a null name still prints
    // "pseudo frame".
    if (name == null) return "pseudo frame";
    String s = "";
    try {
      s = new String(name,"ASCII");
    } catch (UnsupportedEncodingException e) {
      DvUtils.writetoTrace(" DvJavaFrame:toString() - ASCII encoding not found");
      // If can't get ASCII, then Default is better than nothing..
      s = new String(name);
    }
    return s;
  }
}
