package com.ibm.jvm.util;

import java.io.Serializable;

/**
 * Growable array of ints. The sorts swap in place and report each swap, so other arrays indexed
 * the same way can be permuted alongside.
 */
public class IntegerArray implements Serializable, Cloneable {

  int[] data = new int[16];
  int size;

  public void add(int n) {
    if (size == data.length) {
      int[] d = new int[size << 1];
      System.arraycopy(data, 0, d, 0, size);
      data = d;
    }
    data[size++] = n;
  }

  public int get(int index) {
    return data[index];
  }

  public void put(int index, int n) {
    data[index] = n;
  }

  public int size() {
    return size;
  }

  /** Index of the first element equal to n, or -1. */
  public int indexOf(int n) {
    for (int i = 0; i < size; i++) {
      if (data[i] == n) return i;
    }
    return -1;
  }

  /**
   * Index of an element equal to n, or -1, searching outwards from guess. Any guess works, even
   * one outside the array; a close one just finds n sooner.
   */
  public int indexOf(int n, int guess) {
    if (size == 0) return -1;
    int g = Math.max(0, Math.min(guess, size - 1));
    for (int d = 0; g - d >= 0 || g + d < size; d++) {
      if (g + d < size && data[g + d] == n) return g + d;
      if (g - d >= 0 && data[g - d] == n) return g - d;
    }
    return -1;
  }

  public void swap(int a, int b) {
    int t = data[a];
    data[a] = data[b];
    data[b] = t;
  }

  /** Sorts ascending and makes the same swaps in other. */
  public void sort(IntegerArray other) {
    sort(listener(other), false);
  }

  /** Sorts descending and makes the same swaps in other. */
  public void reverseSort(IntegerArray other) {
    sort(listener(other), true);
  }

  public void sort(SortListener listener) {
    sort(listener, false);
  }

  public void reverseSort(SortListener listener) {
    sort(listener, true);
  }

  static SortListener listener(final IntegerArray other) {
    return new SortListener() {
      public void swap(int a, int b) {
        other.swap(a, b);
      }
    };
  }

  void sort(SortListener listener, boolean reverse) {
    quicksort(0, size - 1, listener, reverse);
  }

  void quicksort(int lo, int hi, SortListener listener, boolean reverse) {
    while (lo < hi) {
      int pivot = data[(lo + hi) >>> 1];
      int i = lo, j = hi;
      while (i <= j) {
        while (reverse ? data[i] > pivot : data[i] < pivot) i++;
        while (reverse ? data[j] < pivot : data[j] > pivot) j--;
        if (i <= j) {
          if (i != j) {
            swap(i, j);
            listener.swap(i, j);
          }
          i++;
          j--;
        }
      }
      // recurse into the smaller part and loop on the larger, so the depth stays logarithmic
      if (j - lo < hi - i) {
        quicksort(lo, j, listener, reverse);
        lo = i;
      } else {
        quicksort(i, hi, listener, reverse);
        hi = j;
      }
    }
  }

  public int[] toArray() {
    int[] a = new int[size];
    System.arraycopy(data, 0, a, 0, size);
    return a;
  }

  /** Bytes held by the backing array. */
  public int memoryUsage() {
    return data.length * 4;
  }

  public Object clone() {
    try {
      IntegerArray c = (IntegerArray) super.clone();
      c.data = (int[]) data.clone();
      return c;
    } catch (CloneNotSupportedException e) {
      throw new Error(e.toString());
    }
  }
}
