package com.ibm.dtfj.sov.image;

/**
 * Byte-order strategy that turns raw image bytes into a long.
 */
public interface WordType { 
    /** Convert the array to a long value 
     * @param bytes The array of bytes 
     */ 
    public long toLong(byte[] bytes); 
}
