/*
 * Registers the basicinfo command; run stops if initCommand returns true, otherwise calls
 * displayBasicInfo, and the detailed help prints only the format line.
 */
package com.ibm.dtfj.tools.jdmpview.extensions;

import com.ibm.dtfj.plugins.DTFJPlugin;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.CommandException;

import java.io.PrintStream;

/**
 * Basic information about the core file
 *
 */
@DTFJPlugin(
		version = "1.*",
		runtime = true
		)
public class BasicInfo extends BaseIDDECommand {

	public BasicInfo() {
		// The empty argument syntax reflects that the command takes no arguments.
		addCommand("basicinfo" , "", "Display basic information about the process");
	}

	@Override
	public void run(String command, String[] args, IContext rawContext, PrintStream out) throws CommandException {
		if (initCommand(command, args, rawContext, out)) return;

		displayBasicInfo();
	}

	@Override
	public void printDetailedHelp(PrintStream out) {
		out.println("Format:   basicinfo");
	}

}
