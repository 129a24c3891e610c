/*
 * Base for DDR commands: each run binds the given context, sets up the process to read, answers a
 * single ? or help argument itself, and passes anything else to the subclass's subrun. The context
 * must be a native context, a DDR context, or both; when a DDR context is present, its legacy
 * process is used ahead of the native one. Subclasses register their name through addCommand, and
 * the description it returns is kept for the help text.
 */
package com.ibm.java.diagnostics.commands.ddr;

import com.ibm.j9ddr.corereaders.memory.IProcess;
import com.ibm.j9ddr.plugins.IDDRContext;
import com.ibm.j9ddr.plugins.INativeContext;
import com.ibm.j9ddr.view.dtfj.image.J9DDRImageProcess;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.OutputBuilder;
import com.ibm.java.diagnostics.utils.commands.BaseCommand;
import com.ibm.java.diagnostics.utils.commands.CommandDescription;
import com.ibm.java.diagnostics.utils.commands.CommandException;

import java.io.PrintStream;

public abstract class BaseDDRCommand extends BaseCommand {
	protected IDDRContext ctx;
	protected INativeContext nctx;
	protected PrintStream out;
	protected CommandDescription desc;
	protected IProcess process;

	public abstract void subrun(String s, String[] args) throws CommandException;

	public abstract void printHelp(PrintStream out);

	@Override
	public CommandDescription addCommand(String name, String argDescription,
			String helpDescription) {
		// The description is kept because the help output reads its command name and argument
		// text.
		desc = super.addCommand(name, argDescription, helpDescription);
		return desc;
	}

	public void run(String command, String[] args, IContext context,
			OutputBuilder builder) throws CommandException {
		// The text section is taken before the context check, so the error message has a stream to
		// go to.
		out = builder.getTextSection();
		if (!setContext(context)) {
			out.println("Error : this command cannot be run in this context");
			return;
		}
		switch (args.length) {
		case 1:
			if (args[0].equals("?") || args[0].equals("help")) { // TODO: make
																	// this work
																	// in a
																	// sensible
																	// way for
																	// nested
																	// commands
				out.println("Command : " + desc.getCommandName());
				out.println("Arguments : " + desc.getArgumentDescription());
				out.print("Help : ");
				printHelp(out);
				return;
			}
		}
		subrun(command, args);
	}

	private boolean setContext(IContext context) {
		boolean validContext = false;
		if (context instanceof INativeContext) {
			nctx = (INativeContext) context;
			validContext = true;
		}
		if (context instanceof IDDRContext) {
			ctx = (IDDRContext) context;
			validContext = true;
		}
		if (validContext) {
			validContext &= configureProcess();
		}
		return validContext;
	}

	public void run(String command, String[] args, IContext context,
			PrintStream out) throws CommandException {
		// Unlike the other run, this one assigns out only after the check, so the error goes to
		// the stream passed in.
		if (!setContext(context)) {
			out.println("Error : this command cannot be run in this context");
			return;
		}
		this.out = out;
		switch (args.length) {
		case 1:
			if (args[0].equals("?") || args[0].equals("help")) {
				out.println("Command : " + desc.getCommandName());
				out.println("Arguments : " + desc.getArgumentDescription());
				out.print("Help : ");
				printHelp(out);
				return;
			}
		}
		subrun(command, args);
	}

	/**
	 * A native context is accepted only when its process is a J9DDRImageProcess, because the
	 * underlying IProcess is taken from that type.
	 */
	private boolean configureProcess() {
		process = null;
		if (ctx != null) {
			process = ctx.getLegacyContext().process;
		} else if (nctx != null) {
			if (!(nctx.getProcess() instanceof J9DDRImageProcess)) {
				return false;
			}
			process = ((J9DDRImageProcess) nctx.getProcess()).getIProcess();
		} else {
			return false;
		}
		return true;
	}
}
