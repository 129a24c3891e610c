/* Stand-in of the dump-reading API (see ../README.md): a process of a dump. */
package com.ibm.dtfj.image;

import java.util.Iterator;
import java.util.Properties;

/**
 * The dump-reading API's ImageProcess also has getPointerSize; this stub does not.
 */
public interface ImageProcess {
	String getID() throws DataUnavailable, CorruptDataException;

	String getCommandLine() throws DataUnavailable, CorruptDataException;

	Properties getEnvironment() throws DataUnavailable, CorruptDataException;

	ImageThread getCurrentThread() throws CorruptDataException;

	Iterator getThreads();

	Iterator getLibraries() throws DataUnavailable, CorruptDataException;

	ImageModule getExecutable() throws DataUnavailable, CorruptDataException;

	int getSignalNumber() throws DataUnavailable, CorruptDataException;

	String getSignalName() throws DataUnavailable, CorruptDataException;

	Iterator getRuntimes();
}
