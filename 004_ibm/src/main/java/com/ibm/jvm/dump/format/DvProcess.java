/*
 * Abstract accessors for a process's address space, ID, threads, current thread, environment data,
 * signal and loaded data; subclasses supply each.
 */
package com.ibm.jvm.dump.format;

public abstract class DvProcess
{
  public abstract DvAddressSpace getAddressSpace();
  
  public abstract String id();
  
  public abstract DvThread[] getThreads();
  
  public abstract boolean isJava();
  
  public abstract DvThread getCurrentThread();
  
  public abstract DvEnvData getEnvData();
  
  public abstract String getSignal();
  
  public abstract DvLoaded getLoaded();
  
  /**
   * Returns null unless a subclass overrides it.
   */
  public byte[] getMetaData()
  {
    return null;
  }
}
