/*
 * Abstract reader filling byte buffers; it also carries an end type, word length and position.
 */
package com.ibm.jvm.dump;

import java.io.IOException;

abstract class DvReader
{
  WordType endType;
  WordLength wordLength;
  long position;
  
  abstract void read(byte[] buffer)
    throws IOException;
  
  abstract void read(byte[] buffer, int offset, int length)
    throws IOException;
}
