/* Stand-in for the plug-in host's command description (the host is not served): a name a plug-in registers. */
package com.ibm.java.diagnostics.utils.commands;

public class CommandDescription {
	private final String name;
	private final String argumentDescription;
	private final String helpDescription;

	public CommandDescription(String name, String argumentDescription, String helpDescription) {
		this.name = name;
		this.argumentDescription = argumentDescription;
		this.helpDescription = helpDescription;
	}

	public String getCommandName() {
		return name;
	}

	public String getArgumentDescription() {
		return argumentDescription;
	}

	public String getHelpDescription() {
		return helpDescription;
	}
}
