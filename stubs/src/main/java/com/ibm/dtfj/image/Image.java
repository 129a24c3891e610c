/* Stand-in of the dump-reading API (see ../README.md): a dump: its address spaces and the system it was taken on. */
package com.ibm.dtfj.image;

import java.util.Iterator;

public interface Image {
	Iterator getAddressSpaces();

	long getCreationTime() throws DataUnavailable;

	String getHostName() throws DataUnavailable, CorruptDataException;

	long getInstalledMemory() throws DataUnavailable;

	int getProcessorCount() throws DataUnavailable;

	String getProcessorSubType() throws DataUnavailable, CorruptDataException;

	String getProcessorType() throws DataUnavailable, CorruptDataException;

	String getSystemSubType() throws DataUnavailable, CorruptDataException;

	String getSystemType() throws DataUnavailable, CorruptDataException;
}
