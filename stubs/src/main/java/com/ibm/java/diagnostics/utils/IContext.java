/* Stand-in for the plug-in host's context type (the host is not served): what a command is run in. */
package com.ibm.java.diagnostics.utils;

import java.io.PrintStream;
import java.util.Map;

public interface IContext {
	/** Values that commands keep for later commands run in this context. */
	Map<String, Object> getProperties();

	/** Runs one command line in this context, writing its output to out. */
	void execute(String line, PrintStream out);

	boolean isCommandRecognised(String command);
}
