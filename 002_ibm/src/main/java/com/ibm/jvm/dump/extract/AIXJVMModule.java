package com.ibm.jvm.dump.extract;

/**
 * The JVM's data of an AIX process: where its RAS block is.
 */
class AIXJVMModule {
  long jvmRas;
}
