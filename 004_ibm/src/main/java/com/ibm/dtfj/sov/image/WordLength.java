package com.ibm.dtfj.sov.image;

public class WordLength { 
    public int size; 
 
    // size is given in bits and stored in bytes
    public WordLength(int size) {
    	// Integer division by 8: 64 gives 8, 32 gives 4.
    	this.size=size/8;
    }
}
