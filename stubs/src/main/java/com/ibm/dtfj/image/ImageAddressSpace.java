/* Stand-in of the dump-reading API (see ../README.md): an address space of a dump: its processes, memory sections and pointers. */
package com.ibm.dtfj.image;

import java.util.Iterator;

public interface ImageAddressSpace {
	ImagePointer getPointer(long address);

	Iterator getProcesses();

	ImageProcess getCurrentProcess();

	Iterator getImageSections();
}
