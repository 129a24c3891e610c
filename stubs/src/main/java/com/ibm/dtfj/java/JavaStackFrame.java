/* Stand-in of the dump-reading API (see ../README.md): a Java stack frame. */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;

import java.util.Iterator;

public interface JavaStackFrame {
	JavaLocation getLocation() throws CorruptDataException;

	Iterator getHeapRoots();
}
