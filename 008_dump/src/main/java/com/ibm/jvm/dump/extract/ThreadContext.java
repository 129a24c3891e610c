package com.ibm.jvm.dump.extract;

/**
 * The frame walker's start registers (execution environment, pc, lr, sp, bp) as the extract
 * classes fill them in one by one.
 */
class ThreadContext extends com.ibm.jvm.dump.frame.ThreadContext {

  ThreadContext() {
    this(0, 0, 0, 0, 0);
  }

  ThreadContext(long ee, long pc, long lr, long sp, long bp) {
    super(ee, pc, lr, sp, bp);
  }

  void setEE(long ee) {
    this.ee = ee;
  }

  void setPc(long pc) {
    this.pc = pc;
  }

  void setLr(long lr) {
    this.lr = lr;
  }

  void setSp(long sp) {
    this.sp = sp;
  }

  void setBp(long bp) {
    this.bp = bp;
  }
}
