/*
 * Builds a long from little-endian bytes: {0x01,0x02} gives 0x0201, with the last byte highest.
 */
package com.ibm.dtfj.sov.image;

public class LittleEnd implements WordType {

    public long toLong (byte[] bytes) {
        long retval = 0;
        for (int i = bytes.length-1; i >= 0; i--) {
        	retval <<= 8;
        	retval += bytes[i] &0xff;
        }

        return retval;
    }
}
