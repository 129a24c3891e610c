/* Stand-in of the dump-reading API (see ../README.md): a native stack frame. */
package com.ibm.dtfj.image;

public interface ImageStackFrame {
	ImagePointer getProcedureAddress() throws CorruptDataException;

	String getProcedureName() throws CorruptDataException;
}
