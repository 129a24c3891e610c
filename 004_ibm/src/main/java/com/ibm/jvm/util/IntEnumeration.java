package com.ibm.jvm.util;

import java.util.Enumeration;

/**
 * An Enumeration of ints that hands them out unboxed and can start again from the beginning.
 */
public interface IntEnumeration extends Enumeration {

  public int nextInt();

  public void reset();
}
