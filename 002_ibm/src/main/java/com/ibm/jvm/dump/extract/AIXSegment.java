package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.sdff.DvReader;
import com.ibm.jvm.dump.sdff.Segment;

/**
 * A segment of an AIX process: a loaded module's text or a data segment of the core.
 */
class AIXSegment extends Segment {

  AIXSegment() {
  }

  AIXSegment(String name, long address, long length, int flags) {
    super(name, address, length, flags);
  }

  AIXSegment(String name, long address, long length, int flags, DvReader reader, long offset) {
    super(name, address, length, flags, reader, offset);
  }
}
