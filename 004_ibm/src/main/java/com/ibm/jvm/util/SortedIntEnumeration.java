package com.ibm.jvm.util;

/**

 Class to sort an enumeration of integers by a count
 associated with each integer.
*/

public class SortedIntEnumeration implements IntEnumeration {

  IntegerArray indexes = new IntegerArray();
  IntegerArray counts = new IntegerArray();
  int index = 0;

  public SortedIntEnumeration() {
  }

  public void add(int v, int count) {
    indexes.add(v);
    counts.add(count);
  }

  /**
   * Orders by count and keeps each value with its count. Call it after the last add and before
   * enumerating, or values come out in insertion order.
   */
  public void sort() {
    counts.reverseSort(indexes);
  }

  public boolean hasMoreElements() {
    if (index < counts.size()) return true;
    else return false;
  }

  public Object nextElement() {
    return new Integer(nextInt());
  }

  public int nextInt() {
    return indexes.get(index++);
  }
  
  public void reset() {
    index = 0;
  }
  
}
