/*
 * Stand-in for the plug-in host's base of commands over the dump-reading API (the host is not
 * served): binds the context and output for a run, answers "help", and turns the API's exceptions
 * into text.
 */
package com.ibm.jvm.dtfjview.commands;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaRuntimeExt1;
import com.ibm.dtfj.java.extensions.DTFJExt1Adapter;
import com.ibm.dtfj.plugins.IDTFJContext;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.BaseCommand;
import com.ibm.java.diagnostics.utils.commands.CommandDescription;

import java.io.PrintStream;
import java.util.logging.Logger;

public abstract class BaseJdmpviewCommand extends BaseCommand {
	/** The kind of file a context was opened on. */
	public enum ArtifactType {
		core, javacore, phd
	}

	/** Context property under which the host records the ArtifactType of the opened file. */
	public static final String ARTIFACT_TYPE = "artifact.type";

	protected IDTFJContext ctx;
	protected PrintStream out;
	protected Logger logger = Logger.getLogger(getClass().getName());

	/**
	 * Binds the context and output for this run. Returns true when the command is already
	 * complete: a lone "help" or "?" argument prints the detailed help.
	 */
	public boolean initCommand(String command, String[] args, IContext context, PrintStream out) {
		this.ctx = (IDTFJContext) context;
		this.out = out;
		if (args.length == 1 && ("help".equalsIgnoreCase(args[0]) || "?".equals(args[0]))) {
			printDetailedHelp(out);
			return true;
		}
		return false;
	}

	public String handleException(Throwable e) {
		if (e instanceof CorruptDataException) {
			return "<corrupt data: " + e.getMessage() + ">";
		}
		if (e instanceof DataUnavailable) {
			return "<data unavailable" + (e.getMessage() == null ? "" : ": " + e.getMessage()) + ">";
		}
		if (e instanceof MemoryAccessException) {
			return "<memory not in dump: " + e.getMessage() + ">";
		}
		return "==========> Unexpected exception " + e;
	}

	public ArtifactType getArtifactType() {
		Object type = ctx.getProperties().get(ARTIFACT_TYPE);
		return type instanceof ArtifactType ? (ArtifactType) type : ArtifactType.core;
	}

	public JavaRuntimeExt1 getTenantJavaRuntime() {
		return DTFJExt1Adapter.adapt(ctx.getRuntime(), JavaRuntimeExt1.class);
	}

	/** Names the state bits of a Java thread, as its getState returns them. */
	public String decodeThreadState(int state) {
		String[] names = { "ALIVE", "TERMINATED", "RUNNABLE", "", "", "", "SLEEPING", "IN_WAIT", "WAITING",
				"PARKED", "BLOCKED", "", "", "", "", "", "", "", "", "", "SUSPENDED" };
		StringBuilder sb = new StringBuilder(String.format("0x%x", state));
		for (int bit = 0; bit < names.length; bit++) {
			if ((state & (1 << bit)) != 0 && names[bit].length() > 0) {
				sb.append(' ').append(names[bit]);
			}
		}
		return sb.toString();
	}

	/** One line of help, shown in the host's list of commands. */
	public String getDetailedHelp() {
		CommandDescription first = getCommandDescriptors().get(0);
		return first.getHelpDescription();
	}

	public abstract void printDetailedHelp(PrintStream out);
}
