/* Stand-in for the plug-in host's command failure (the host is not served). */
package com.ibm.java.diagnostics.utils.commands;

public class CommandException extends Exception {
	public CommandException(String message) {
		super(message);
	}
}
