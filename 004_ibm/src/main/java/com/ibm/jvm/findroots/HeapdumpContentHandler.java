package com.ibm.jvm.findroots;

/**
 * Receives the objects of a heap, one call per object, as a heap dump or dump reader walks it.
 */
public interface HeapdumpContentHandler {

    public void instanceDump(int id, String className, int[] references, int size);

    public void classDump(int id, String className, int[] references, int size);

    public void objectArrayDump(int id, String className, int[] references, int size);

    public void primitiveArrayDump(int id, int type, int size);

    public void addEdge(int fromId, int toId);

    public void error(String msg);

    public void log(String msg);
}
