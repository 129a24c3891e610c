/* Stand-in for the native-memory command layer's context (not served): a context over a process of a dump. */
package com.ibm.j9ddr.plugins;

import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.java.diagnostics.utils.IContext;

public interface INativeContext extends IContext {
	Image getImage();

	ImageAddressSpace getAddressSpace();

	ImageProcess getProcess();
}
