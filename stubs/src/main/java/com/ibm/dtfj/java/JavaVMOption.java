/* Stand-in of the dump-reading API (see ../README.md): one option the Java VM was started with. */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;

public interface JavaVMOption {
	String getOptionString() throws DataUnavailable, CorruptDataException;
}
