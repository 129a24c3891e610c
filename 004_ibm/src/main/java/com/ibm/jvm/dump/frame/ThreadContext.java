package com.ibm.jvm.dump.frame;

/**
 * The registers a stack walk starts from: execution environment, program counter, link register,
 * stack pointer and base pointer. The native frame walker reads these fields.
 */
public class ThreadContext
{
  public long ee;
  public long pc;
  public long lr;
  public long sp;
  public long bp;

  public ThreadContext(long ee, long pc, long lr, long sp, long bp)
  {
    this.ee = ee;
    this.pc = pc;
    this.lr = lr;
    this.sp = sp;
    this.bp = bp;
  }

  public long getPc() {
    return pc;
  }

  public long getSp() {
    return sp;
  }
}
