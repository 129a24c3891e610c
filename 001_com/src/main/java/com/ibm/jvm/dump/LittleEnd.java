package com.ibm.jvm.dump;

/**
 * Little-endian words: the first byte is the least significant.
 */
class LittleEnd extends Endian implements WordType {

  public long toLong(byte[] b) {
    long value = 0;
    for (int i = b.length - 1; i >= 0; i--) {
      value = (value << 8) | (b[i] & 0xff);
    }
    return value;
  }

}  // LittleEnd
