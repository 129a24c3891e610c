/*
 * Append-only int storage in fixed chunks of 2^19 ints, so growth adds a chunk instead of copying
 * data. Index 600000 maps to chunk 1, offset 75712.
 */
package com.ibm.jvm.util;

final class Memory {
  static final int shift = 19;
  static final int CHUNK_SIZE = 1<<shift;
  static final int mask = CHUNK_SIZE-1;
  int[][] chunks = new int[1][CHUNK_SIZE];
  int chunkOffset;
  int size;

  void add(int value) {
    if (chunkOffset >= CHUNK_SIZE) {
      // Only the outer array of chunk references is copied; existing chunks are reused.
      int[][] newchunks = new int[chunks.length+1][];
      for (int i=0; i<chunks.length; ++i) {
	newchunks[i] = chunks[i];
      }
      newchunks[chunks.length] = new int[CHUNK_SIZE];
      chunks = newchunks;
      chunkOffset = 0;
    }
    chunks[chunks.length-1][chunkOffset++] = value;
    size += 1;
  }

  int size() { return size; }

  final int get(int index) {
    return chunks[index>>shift][index&mask];
  }

  void put(int index, int value) {
    chunks[index>>shift][index&mask] = value;
  }

  protected Object clone() {
    Memory clone = new Memory();
    // The clone shares its chunks with the original, so a put through either one shows in both.
    clone.chunks = (int[][])chunks.clone();
    clone.chunkOffset = chunkOffset;
    clone.size = size;
    return clone;
  }

}
