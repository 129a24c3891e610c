package com.ibm.jvm.findroots;

/**
 * Receives the records of a .phd file as Heapdump reads them (and, in Heapdump itself, the
 * records to write). Strings come first; an object record names its class by the index of a
 * string already delivered.
 */
public interface HeapdumpListener {

    public void stringDump(String s);

    public void objectDump(int id, int nameIndex, int thread, int length, int[] refs);

    public void classDump(int id, int nameIndex, int thread, int length, int[] refs);

    public void objectArrayDump(int id, int nameIndex, int thread, int length, int[] refs);

    /** type is the element code (PrintBase's arrayName), length the element count. */
    public void primitiveArrayDump(int id, int type, int thread, int length);
}
