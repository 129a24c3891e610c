/*
 * Int-keyed object map whose slot lookup and growth come from SuperMap. values sits parallel to
 * its slots, and get returns null for a missing key.
 */
package com.ibm.jvm.util;

import java.util.Enumeration;

public final class ObjectMap extends SuperMap {

  Object[] values = new Object[17];

  public int memoryUsage() { return tableSize * 9; }

  Object getValues() { return values; }

  /**
   * These hooks replace values with a new array of the given size, expose the current array, and
   * reinsert one value from an old array by offset.
   */
  void allocNewValues(int newSize) {
    values = new Object[newSize];
  }

  void put(int key, Object oldvalues, int offset) {
    Object[] v = (Object[])oldvalues;
    put(key, v[offset]);
  }

  public Object get(int key) {
    int index = getIndex(key);
    return index == -1 ? null : values[index];
  }

  public void put(int key, Object value) {
    values[putIndex(key)] = value;
    checkRehash();
  }

  /**
   * Yields values in slot order, skipping slots whose occupied bit is clear.
   */
  class ValueEnum implements Enumeration {
    int index = 0;
    boolean hasMore = true;
    ValueEnum() {
      next();
    }
    void next() {
      while ((index < tableSize) && (!occupied.get(index)))
	++index;
      if (index == tableSize) hasMore = false;
    }    
    public boolean hasMoreElements() {
      return hasMore;
    }
    public Object nextElement() {
      Object obj = values[index++];
      next();
      return obj;
    }
  }

  public Enumeration elements() {
    return new ValueEnum();
  }

}
