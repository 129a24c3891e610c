package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.Image;
import com.ibm.jvm.dump.format.DvDump;

/**
 * An image as the readers here see it: the dump's C typedefs, and the tables that name its
 * system, subsystem, processor and processor subtype codes (the dump formatter's tables).
 */
public interface ImageProxy extends Image {
	String[] SYSTEM_DESCRIPTION = DvDump.SYSTEM_DESCRIPTION;
	String[] SUBSYSTEM_DESCRIPTION = DvDump.SUBSYS_DESCRIPTION;
	String[] PROCESSOR_DESCRIPTION = DvDump.PROCESSOR_DESCRIPTION;
	String[] PROC_SUBTYPE_DESCRIPTION = DvDump.PROC_SUBTYPE_DESCRIPTION;

	/** The zip of typedef files the dump carries, null if it has none. */
	byte[] getCTypedefs() throws DataUnavailable;
}
