/*
 * Converts a size in bits to bytes, e.g. 64 becomes 8.
 */
package com.ibm.jvm.dump;

class WordLength extends Object {
    int size;

    WordLength(int size) {
	this.size = size/8;
    }
}
