/* Stand-in of the dump-reading API (see ../README.md): the options the Java VM was started with. */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;

import java.util.Iterator;

public interface JavaVMInitArgs {
	int getVersion() throws DataUnavailable, CorruptDataException;

	Iterator getOptions() throws DataUnavailable;
}
