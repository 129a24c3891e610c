/* Stand-in for the plug-in host's number parsing failure (the host is not served). */
package com.ibm.java.diagnostics.core;

public class NumberUtilsException extends Exception {
	public NumberUtilsException(String message) {
		super(message);
	}
}
