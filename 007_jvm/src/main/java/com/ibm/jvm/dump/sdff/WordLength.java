/*
 * Holds a word size converted from bits to bytes, so 64 gives 8.
 */
package com.ibm.jvm.dump.sdff;

public class WordLength extends Object {
    public int size;

    public WordLength(int size) {
	this.size = size/8;
    }
}
