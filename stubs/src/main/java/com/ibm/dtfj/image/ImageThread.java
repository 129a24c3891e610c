/* Stand-in of the dump-reading API (see ../README.md): a native thread. */
package com.ibm.dtfj.image;

import java.util.Iterator;

public interface ImageThread {
	String getID() throws CorruptDataException;

	Iterator getStackFrames() throws DataUnavailable;

	Iterator getRegisters();
}
