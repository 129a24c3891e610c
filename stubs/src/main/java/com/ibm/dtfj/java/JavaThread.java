/* Stand-in of the dump-reading API (see ../README.md): a Java thread. */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;

import java.util.Iterator;

import com.ibm.dtfj.image.ImageThread;
/**
 * The dump-reading API's JavaThread also has getJNIEnv and the STATE_ constants; this stub does
 * not.
 */
public interface JavaThread {
	String getName() throws CorruptDataException;

	JavaObject getObject() throws CorruptDataException;

	int getPriority() throws CorruptDataException;

	int getState() throws CorruptDataException;

	ImageThread getImageThread() throws CorruptDataException, DataUnavailable;

	Iterator getStackFrames();

	JavaObject getBlockingObject() throws CorruptDataException, DataUnavailable;
}
