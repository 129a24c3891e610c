/* Stand-in of the dump-reading API (see ../README.md): a reference from one Java object or class to another, or a heap root. */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;

public interface JavaReference {
	/** Reachability values, in the order the plug-in commands index their counters. */
	int REACHABILITY_UNKNOWN = 0;
	int REACHABILITY_STRONG = 1;
	int REACHABILITY_SOFT = 2;
	int REACHABILITY_WEAK = 3;
	int REACHABILITY_PHANTOM = 4;

	String getDescription();

	int getReachability() throws CorruptDataException;

	int getReferenceType() throws CorruptDataException;

	int getRootType() throws CorruptDataException;

	Object getTarget() throws DataUnavailable, CorruptDataException;

	boolean isClassReference() throws DataUnavailable, CorruptDataException;

	boolean isObjectReference() throws DataUnavailable, CorruptDataException;
}
