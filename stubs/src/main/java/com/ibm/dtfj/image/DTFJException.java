/* Stand-in of the dump-reading API (see ../README.md): base of the checked exceptions. */
package com.ibm.dtfj.image;

public class DTFJException extends Exception {
	public DTFJException() {
	}

	public DTFJException(String message) {
		super(message);
	}
}
