/*
 * Checked exception with an optional message; both constructors just pass it to Exception.
 */
package com.ibm.dtfj.sov.image;

public class UnsupportedFormatException extends Exception {
    public UnsupportedFormatException( ) {
        super( );
    }
    public UnsupportedFormatException( String s ) {
        super(s);
    }
}
