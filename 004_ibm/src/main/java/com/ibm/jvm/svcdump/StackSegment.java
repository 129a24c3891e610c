/*
 * Half-open address range, with lower inclusive and upper exclusive, tagged with a growth
 * direction; contains ignores that flag.
 */
package com.ibm.jvm.svcdump;

public final class StackSegment {

  public int lower, upper;
  public boolean isDownStack;

  public StackSegment(int lower, int upper, boolean isDownStack) {
    this.lower = lower;
    this.upper = upper;
    this.isDownStack = isDownStack;
  }

  public boolean contains(int value) {
    if ((value >= lower) && (value < upper)) return true;
    return false;
  }

}
