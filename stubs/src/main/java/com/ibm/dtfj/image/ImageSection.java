/* Stand-in of the dump-reading API (see ../README.md): a range of memory. */
package com.ibm.dtfj.image;

public interface ImageSection {
	ImagePointer getBaseAddress();

	long getSize();

	String getName();

	boolean isExecutable() throws DataUnavailable;

	boolean isReadOnly() throws DataUnavailable;

	boolean isShared() throws DataUnavailable;
}
