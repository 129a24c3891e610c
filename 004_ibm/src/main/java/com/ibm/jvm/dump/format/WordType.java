/*
 * Declares one conversion: a byte buffer into a long.
 */
package com.ibm.jvm.dump.format;

public interface WordType {

  public long toLong(byte[] buffer);

}  // WordType
