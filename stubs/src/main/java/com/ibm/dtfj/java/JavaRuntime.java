/* Stand-in of the dump-reading API (see ../README.md): the Java virtual machine of a process. */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;

import java.util.Iterator;

/**
 * The dump-reading API's JavaRuntime also has isJITEnabled and getJITProperties; this stub does
 * not.
 */
public interface JavaRuntime {
	Iterator getThreads();

	Iterator getHeaps();

	Iterator getHeapRoots();

	Iterator getJavaClassLoaders();

	Iterator getMonitors();

	Iterator getCompiledMethods();

	JavaVMInitArgs getJavaVMInitArgs() throws DataUnavailable, CorruptDataException;

	JavaObject getObjectAtAddress(ImagePointer address) throws CorruptDataException, MemoryAccessException;

	String getVersion() throws CorruptDataException;

	ImagePointer getJavaVM() throws CorruptDataException;
}
