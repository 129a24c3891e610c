package com.ibm.jvm.dump;

/**
 * Big-endian words: the first byte is the most significant.
 */
class BigEnd extends Endian implements WordType {

  public long toLong(byte[] b) {
    long value = 0;
    for (int i = 0; i < b.length; i++) {
      value = (value << 8) | (b[i] & 0xff);
    }
    return value;
  }

}  // BigEnd
