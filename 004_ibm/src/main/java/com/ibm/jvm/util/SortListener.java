package com.ibm.jvm.util;

/**
 * Told of every swap an IntegerArray sort makes, so arrays kept in step can swap alongside.
 */
public interface SortListener {

  public void swap(int a, int b);
}
