/*
 * Int stack over a growable IntegerArray. Popped slots are kept and overwritten by later pushes,
 * so size reports the high-water mark and depth the live count.
 */
package com.ibm.jvm.util;

/**

 Efficient stack of integers.
*/

public final class IntegerStack {

  IntegerArray stack = new IntegerArray();
  int depth;

  public void push(int n) {
    if (depth == stack.size()) {
      stack.add(n);
      ++depth;
    } else {
      stack.put(depth++, n);
    }
  }

  public int pop() {
    return stack.get(--depth);
  }

  public int peek() {
    return stack.get(depth-1);
  }

  /**
   * Replaces the top element in place without changing depth.
   */
  public void put(int n) {
    stack.put(depth-1, n);
  }

  public boolean empty() {
    if (depth == 0) return true;
    return false;
  }

  public int size() { return stack.size(); }
  public int depth() { return depth; }

  public void reset() {
    depth = 0;
  }

}
