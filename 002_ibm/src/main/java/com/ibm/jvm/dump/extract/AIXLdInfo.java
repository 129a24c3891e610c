package com.ibm.jvm.dump.extract;

/**
 * One loader entry of an AIX process: the module's name, text origin and text size.
 */
class AIXLdInfo {
  String name;
  long textorg;
  long textsize;

  String name() {
    return name;
  }
}
