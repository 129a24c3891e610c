/* Stand-in of the dump-reading API (see ../README.md): data that could not be read as it should be. */
package com.ibm.dtfj.image;

public class CorruptDataException extends DTFJException {
	private final CorruptData data;

	public CorruptDataException(CorruptData data) {
		super(data == null ? null : data.toString());
		this.data = data;
	}

	public CorruptData getCorruptData() {
		return data;
	}
}
