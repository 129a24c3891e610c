/*
 * HeapdumpContentHandler whose callbacks all have empty bodies, so instance, class, array, error,
 * log and edge events are accepted and dropped. It lets a heap dump be parsed without recording or
 * reporting anything.
 */
package com.ibm.jvm.findroots;

public class NullHandler implements HeapdumpContentHandler {
  public void instanceDump(int id, String className, int[] references, int size) {}
  public void instanceDump(int address, int classAddress, int[] references) {}
  public void classDump(int id, String className, int[] references, int size) {}
  public void classDump(int address, int superAddress, String name, int instanceSize, int[] refs) {}
  public void objectArrayDump(int id, String className, int[] references, int size) {}
  public void objectArrayDump(int address, int classAddress, int[] references) {}
  public void primitiveArrayDump(int id, int type, int size) {}
  public void error(String msg) {}
  public void log(String msg) {}
  public void addEdge(int fromId, int toId) {}
}
