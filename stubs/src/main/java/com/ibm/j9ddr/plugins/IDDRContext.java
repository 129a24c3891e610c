/* Stand-in for the native-memory command layer's context over its own process reader (not served); the host here hands out none. */
package com.ibm.j9ddr.plugins;

import com.ibm.j9ddr.corereaders.memory.IProcess;
import com.ibm.java.diagnostics.utils.IContext;

public interface IDDRContext extends IContext {
	LegacyContext getLegacyContext();

	class LegacyContext {
		public IProcess process;
	}
}
