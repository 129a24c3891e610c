/*
 * Handle naming one row of a BitSetArray so a single bitset can be passed around; each operation
 * forwards to the array with the stored row index.
 */
package com.ibm.jvm.util;

/**
 * an individual bitset for a BitSetArray (so you can pass it around)
 */

public final class BitSetArrayElement {

  BitSetArray bitset;
  int element;

  BitSetArrayElement(BitSetArray bitset, int element) {
    this.bitset = bitset;
    this.element = element;
  }

  public void clearAll() {
    bitset.clearAll(element);
  }

  public void set(int bit) {
    bitset.set(element, bit);
  }

  /**
   * Rows are equal only when they belong to the same BitSetArray instance and the array reports
   * their contents equal; hashCode reads the same row, keeping the two consistent.
   */
  public boolean equals(Object o) {
    if (o instanceof BitSetArrayElement) {
      BitSetArrayElement obj = (BitSetArrayElement)o;
      if (this.bitset == obj.bitset && bitset.equals(element, obj.element)) {
	return true;
      } else {
	return false;
      }
    } else {
      return false;
    }
  }

  public int hashCode() {
    return bitset.hashCode(element);
  }

}
