/*
 * Extends JavaObject with per-object heap-state flags and lock-state flags, each group also having
 * an attribute-string getter. Only isMarked and getHeapAttributes declare CorruptDataException.
 */
package com.ibm.dtfj.java.sov;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.java.JavaObject;

public interface SovJavaObject extends JavaObject {

	public String getHeapAttributes() throws CorruptDataException;
	public boolean isPinned();
	public boolean isDosed();
	public boolean isMarked() throws CorruptDataException;
	public boolean isHashed();
	public boolean isMoved();
	public boolean isSwapped();
	
	public String getLockAttributes();
	public boolean isFlatLocked();
	public boolean isInflatedLocked();
	public boolean isContendedFor();
	
}
