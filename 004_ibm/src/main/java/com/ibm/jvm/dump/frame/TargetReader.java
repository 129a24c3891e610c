package com.ibm.jvm.dump.frame;

/**
 * Source of target memory for the native frame walker: FrameTraverser.readBytes hands each request
 * on to it.
 */
public abstract class TargetReader
{
  /** Copies up to len bytes at addr into b and returns the count copied. */
  public abstract int readBytes(byte[] b, long addr, int len);
}
