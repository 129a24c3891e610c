/*
 * Index arithmetic for one level of a nested bit layout: subsetIndex takes the bits above shift
 * and subsetBits the bits below. For example, a 6-bit level over a 10-bit leaf maps 5000 to subset
 * 4, bits 904.
 */
package com.ibm.jvm.util;

class SubsetClass {
  SubsetClass next;
  int subsets, size, shift, mask, bits;
  SubsetClass(SubsetClass next, int bits) {
    this.next = next;
    this.bits = bits;
    if (next == null) {
      size = 1 << bits;
      subsets = size/32;
    } else {
      if (next.next == null) {
	// normal case, nested once on remaining bits
	size = next.size;
	subsets = 1 << bits;
	shift = next.bits;
      } else {
	// generalized version
	subsets = 1 << bits;
	shift = next.shift + next.bits;
	size = 1 << shift;
      }
    }
    mask = size-1;
  }
  int subsetIndex(int n) {
    return n >>> shift; // n / 2^shift
  }
  int subsetBits(int n) {
    return n & mask; // n % 2^shift
  }
  int subsetOffset(int index) {
    return index << shift;
  }
}
