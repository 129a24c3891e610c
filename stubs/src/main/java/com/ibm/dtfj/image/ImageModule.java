/* Stand-in of the dump-reading API (see ../README.md): a loaded library or executable. */
package com.ibm.dtfj.image;

import java.util.Iterator;

public interface ImageModule {
	String getName() throws CorruptDataException;

	Iterator getSections() throws DataUnavailable;
}
