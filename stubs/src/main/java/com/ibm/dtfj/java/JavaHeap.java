/* Stand-in of the dump-reading API (see ../README.md): a Java heap. */
package com.ibm.dtfj.java;

import java.util.Iterator;

public interface JavaHeap {
	String getName();

	Iterator getObjects();

	Iterator getSections();
}
