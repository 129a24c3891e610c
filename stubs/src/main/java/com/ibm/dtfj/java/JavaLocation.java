/* Stand-in of the dump-reading API (see ../README.md): a code location of a Java stack frame. */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;

public interface JavaLocation {
	ImagePointer getAddress() throws CorruptDataException;

	int getLineNumber() throws DataUnavailable, CorruptDataException;

	int getCompilationLevel() throws CorruptDataException;

	JavaMethod getMethod() throws CorruptDataException;
}
