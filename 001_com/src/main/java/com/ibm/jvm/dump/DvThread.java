/*
 * Abstract thread view whose process, identity, native and Java frames, registers and addresses
 * come from subclasses; getMetadata returns null unless a subclass overrides it.
 */
package com.ibm.jvm.dump;

public abstract class DvThread
{
  public abstract DvProcess getProcess();
  
  public abstract String id();
  
  public abstract boolean isJava();
  
  public abstract DvAddress eeAddress();
  
  public abstract DvNativeFrame[] getNativeFrames();
  
  public abstract DvJavaFrame[] getJavaFrames();
  
  public abstract DvAddress getPSW();
  
  public abstract DvRegister[] getRegisters();
  
  public byte[] getMetadata()
  {
    return null;
  }
}
