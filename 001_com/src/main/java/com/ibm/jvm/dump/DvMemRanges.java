/*
 * Subclasses give a range's start address and length; metadata defaults to null.
 */
package com.ibm.jvm.dump;

public abstract class DvMemRanges {
    public abstract DvAddress addressStart();
    public abstract long length();
    public byte[] getMetadata() { return null; }
}
