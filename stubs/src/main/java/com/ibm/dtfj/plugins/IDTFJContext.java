/* Stand-in for the plug-in host's context over an opened dump (the host is not served). */
package com.ibm.dtfj.plugins;

import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.java.diagnostics.utils.IContext;

public interface IDTFJContext extends IContext {
	Image getImage();

	ImageAddressSpace getAddressSpace();

	ImageProcess getProcess();

	JavaRuntime getRuntime();

	/** The context this one belongs to, through which other commands are run. */
	IContext getParentContext();

	/** Text naming this context, shown beside links into it. */
	String getContextInfo();
}
