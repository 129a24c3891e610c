/* Stand-in of the dump-reading API (see ../README.md): the dump does not hold the data asked for. */
package com.ibm.dtfj.image;

public class DataUnavailable extends DTFJException {
	public DataUnavailable() {
	}

	public DataUnavailable(String message) {
		super(message);
	}
}
