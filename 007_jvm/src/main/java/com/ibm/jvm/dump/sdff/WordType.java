/*
 * Converts bytes, at an offset or the array start, into a long.
 */
package com.ibm.jvm.dump.sdff;

public interface WordType {

    public long toLong(byte[] b, int offset);

    public long toLong(byte[] b);
}
