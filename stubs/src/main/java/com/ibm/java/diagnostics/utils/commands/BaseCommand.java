/*
 * Stand-in for the plug-in host's command base (the host is not served): a plug-in registers its
 * command names with addCommand in its constructor, and the host calls run for each of them.
 */
package com.ibm.java.diagnostics.utils.commands;

import com.ibm.java.diagnostics.utils.IContext;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseCommand {
	private final List<CommandDescription> commands = new ArrayList<CommandDescription>();

	public CommandDescription addCommand(String name, String argDescription, String helpDescription) {
		CommandDescription description = new CommandDescription(name, argDescription, helpDescription);
		commands.add(description);
		return description;
	}

	/** The commands this plug-in registered, read by the host. */
	public List<CommandDescription> getCommandDescriptors() {
		return commands;
	}

	public abstract void run(String command, String[] args, IContext context, PrintStream out) throws CommandException;
}
