/* Stand-in of the dump-reading API (see ../README.md): a register of a thread. */
package com.ibm.dtfj.image;

public interface ImageRegister {
	String getName();

	Number getValue() throws CorruptDataException;
}
