/* Stand-in of the dump-reading API (see ../README.md): a Java monitor. */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;

import java.util.Iterator;

public interface JavaMonitor {
	ImagePointer getID();

	String getName() throws CorruptDataException;

	JavaObject getObject();

	JavaThread getOwner() throws CorruptDataException;

	Iterator getEnterWaiters();

	Iterator getNotifyWaiters();
}
