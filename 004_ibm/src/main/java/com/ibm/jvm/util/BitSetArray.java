package com.ibm.jvm.util;

import java.util.BitSet;

/**
 * A numbered row of bit sets, one per element (e.g. the edges out of each vertex). Elements are
 * added with addSlot, made up front by the sized constructor, or made on the first set.
 */
public class BitSetArray {

  String name;
  BitSet[] sets;
  int size;

  public BitSetArray(String name) {
    this(0, name);
  }

  public BitSetArray(int size, String name) {
    this.name = name;
    sets = new BitSet[Math.max(size, 16)];
    for (int i = 0; i < size; i++) sets[i] = new BitSet();
    this.size = size;
  }

  /** Adds one empty element at the end. */
  public void addSlot() {
    if (size == sets.length) {
      BitSet[] s = new BitSet[Math.max(16, size << 1)];
      System.arraycopy(sets, 0, s, 0, size);
      sets = s;
    }
    sets[size++] = new BitSet();
  }

  BitSet get(int element) {
    while (element >= size) addSlot();
    return sets[element];
  }

  public void set(int element, int bit) {
    get(element).set(bit);
  }

  /** Sets bit in element 0, for an array used as a single set. */
  public void set(int bit) {
    set(0, bit);
  }

  /** Sets bits 0 to n-1 of element. */
  public void setAll(int element, int n) {
    get(element).set(0, n);
  }

  public void clearAll(int element) {
    get(element).clear();
  }

  /** Makes element to a copy of element from. */
  public void copy(int from, int to) {
    BitSet t = get(to);
    if (from == to) return;
    t.clear();
    t.or(get(from));
  }

  /** Leaves in element a only the bits also set in element b. */
  public void and(int a, int b) {
    get(a).and(get(b));
  }

  public boolean equals(int a, int b) {
    return get(a).equals(get(b));
  }

  public int hashCode(int element) {
    return get(element).hashCode();
  }

  public int numberOfElements(int element) {
    return get(element).cardinality();
  }

  /** The set bits of element, in increasing order. */
  public IntEnumeration elements(int element) {
    return new Bits(get(element));
  }

  /** As elements(element), reusing reuse when it came from a BitSetArray. */
  public IntEnumeration elements(int element, IntEnumeration reuse) {
    if (!(reuse instanceof Bits)) return elements(element);
    Bits b = (Bits) reuse;
    b.bits = get(element);
    b.reset();
    return b;
  }

  /** Frees the room kept for more elements; none are added afterwards. */
  public void close() {
    BitSet[] s = new BitSet[size];
    System.arraycopy(sets, 0, s, 0, size);
    sets = s;
  }

  /** Bytes held by the bits of all elements. */
  public int memoryUsage() {
    int n = 0;
    for (int i = 0; i < size; i++) n += sets[i].size() / 8;
    return n;
  }

  public String toString() {
    return name + "[" + size + "]";
  }

  static final class Bits implements IntEnumeration {
    BitSet bits;
    int next;

    Bits(BitSet bits) {
      this.bits = bits;
      reset();
    }

    public boolean hasMoreElements() {
      return next >= 0;
    }

    public Object nextElement() {
      return Integer.valueOf(nextInt());
    }

    public int nextInt() {
      int n = next;
      next = bits.nextSetBit(n + 1);
      return n;
    }

    public void reset() {
      next = bits.nextSetBit(0);
    }
  }
}
