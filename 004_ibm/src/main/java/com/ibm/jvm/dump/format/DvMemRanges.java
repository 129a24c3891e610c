/*
 * An abstract memory range, given by its starting DvAddress and a long length.
 */
package com.ibm.jvm.dump.format;

public abstract class DvMemRanges {
    public abstract DvAddress addressStart();
    public abstract long length();
}
