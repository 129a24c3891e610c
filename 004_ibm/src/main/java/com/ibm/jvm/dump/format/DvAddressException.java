/*
 * An exception that carries only a message, handed to Exception.
 */
package com.ibm.jvm.dump.format;

public class DvAddressException
        extends Exception
{
  public DvAddressException(String str)
  {
    super(str);
  }
}
