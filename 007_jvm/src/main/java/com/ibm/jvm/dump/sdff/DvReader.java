/*
 * Base for dump readers, holding the byte order and word width used to decode values.
 */
package com.ibm.jvm.dump.sdff;

import java.io.IOException;

public abstract class DvReader
{
  public WordType endType;
  public WordLength wordLength;
  public long position;

  public abstract void read(byte[] buffer)
    throws IOException;

  public abstract void read(byte[] buffer, int offset, int length)
    throws IOException;
}
