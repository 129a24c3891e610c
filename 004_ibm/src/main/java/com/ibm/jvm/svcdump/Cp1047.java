package com.ibm.jvm.svcdump;

import java.nio.charset.Charset;

/**
 * Conversions between Java strings and EBCDIC (code page 1047) bytes.
 */
public final class Cp1047 {
    static final Charset CHARSET = Charset.forName("Cp1047");

    public static byte[] getEbcdic(String s) {
	return s.getBytes(CHARSET);
    }

    public static String getString(byte[] b) {
	return new String(b, CHARSET);
    }
}
