/*
 * An abstract register whose value each subclass supplies as a string.
 */
package com.ibm.jvm.dump.format;

public abstract class DvRegister
{
  public abstract String getStringValue();
}
