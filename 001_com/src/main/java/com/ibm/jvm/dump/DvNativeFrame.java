/*
 * Abstract native stack frame; getMetadata returns null unless a subclass overrides it.
 */
package com.ibm.jvm.dump;

public abstract class DvNativeFrame
{
  public abstract DvAddress stackPointer();
  
  public abstract String functionName();
  
  public abstract DvAddress getArgument(int index);
  
  public byte[] getMetadata()
  {
    return null;
  }
}
