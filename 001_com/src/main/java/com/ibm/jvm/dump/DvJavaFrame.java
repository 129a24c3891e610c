/*
 * Declares what a frame subclass supplies: a frame id, four DvAddress values and a JIT flag;
 * getMetadata returns null unless overridden.
 */
package com.ibm.jvm.dump;

public abstract class DvJavaFrame {
    public abstract long frameid();
    public abstract DvAddress mbAddress();
    public abstract DvAddress lastpc();
    public abstract DvAddress argsptr();
    public abstract DvAddress varsptr();
    public abstract boolean isJit();
    public byte[] getMetadata() { return null; }
}
