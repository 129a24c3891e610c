package com.ibm.jvm.dump;

/**
 * A dump's memory view; reads take DvAddress and throw DvAddressException for addresses they
 * cannot read.
 */
public abstract class DvAddressSpace
{
  // Return All contiguous memory in the system.
  public abstract DvMemRanges[] getMemRanges();

  //Return a list of the processes in the dump.
  public abstract DvProcess[] getProcesses();

  // Return the current process in the address space.
  public abstract DvProcess getCurrentProcess();

  /**
   * Default is null; subclasses without metadata keep it.
   */
  public byte[] getMetaData(){return null;}


  public abstract DvAddress createAddress(long a);

  public abstract byte[] readBytes(DvAddress addr, long len) throws DvAddressException;

  /**
   * Convenience form, so subclasses implement only the DvAddress readBytes.
   */
  public byte[] readBytes(long addr, long len) throws DvAddressException
  {
    return readBytes(createAddress(addr), len);
  }

  public abstract byte readByte(DvAddress addr) throws DvAddressException;


  public abstract int readInt(DvAddress addr) throws DvAddressException;


  public abstract long readLong(DvAddress addr) throws DvAddressException;


  public abstract short readShort(DvAddress addr) throws DvAddressException;


 public abstract DvAddress readPointer(DvAddress addr) throws DvAddressException;


  public abstract int pointerSize();

  /**
   * Return an identifier for this address space.
   */
  public abstract String id();

  public DvAddressSpace()
  {
  }
}
