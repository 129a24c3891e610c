/* Stand-in of the dump-reading API (see ../README.md): memory that could not be read. */
package com.ibm.dtfj.image;

public class MemoryAccessException extends DTFJException {
	private final ImagePointer pointer;

	public MemoryAccessException(ImagePointer pointer, String message) {
		super(message);
		this.pointer = pointer;
	}

	public ImagePointer getPointer() {
		return pointer;
	}
}
