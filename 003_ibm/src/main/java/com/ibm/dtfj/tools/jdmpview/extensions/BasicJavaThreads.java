/*
 * Implements the javathreads command, which always prints its help and then displays the tenant
 * runtime's threads. It accepts no argument, "detail" or "list", which set display option 0, 1 or
 * 2. Any other word, or more than one argument, prints an error and stops. For a tenant runtime,
 * the context's info string is passed to displayJavaThreads with the option.
 */
package com.ibm.dtfj.tools.jdmpview.extensions;

import com.ibm.dtfj.java.JavaRuntimeExt1;
import com.ibm.dtfj.java.JavaRuntimeTenantExt1;
import com.ibm.dtfj.plugins.DTFJPlugin;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.CommandException;

import java.io.PrintStream;

@DTFJPlugin(version = "1.*", runtime = true)
public class BasicJavaThreads extends BaseIDDECommand {
	private final static String MY_COMMAND = "javathreads";

	public BasicJavaThreads() {
		addCommand(MY_COMMAND, "[detail] | [list]", "Display the Java threads and stacks, optionally showing more detail");
	}

	public void run(String command, String[] args, IContext rawContext,
			PrintStream out) throws CommandException {
		if (initCommand(command, args, rawContext, out)) return;

		JavaRuntimeExt1 runtime = getTenantJavaRuntime();
		
		printDetailedHelp(out);

		// 1 shows thread detail, 2 shows a sorted list of thread names
		int displayOptions = 0;

		// Matching ignores case. The help has already been printed, so a bad argument shows only
		// the short error after it.
		if (args.length == 1) {
			if ("detail".equalsIgnoreCase(args[0])) {
				displayOptions = 1;
			} else if ("list".equalsIgnoreCase(args[0])) {
				displayOptions = 2;
			} else {
				out.println("\nUnknown arg: "+ args[0]);
				return;
			}	
		} else if (args.length > 1) {
			out.println("\nInvalid number of arguments");
			return;
		} 
	
		out.println("------------------------------------------------------------------");
		String context = "";
		// For any other runtime type the context text stays empty.
		if (runtime instanceof JavaRuntimeTenantExt1) {
			context = ctx.getContextInfo();
		}

		displayJavaThreads(runtime, context, displayOptions);
	}

	@Override
	public void printDetailedHelp(PrintStream out) {
		out.println("Format is !" + MY_COMMAND + " [detail] | [list]");
		out.println(" eg !"+ MY_COMMAND + " list");
		out.println("    To show an alphabetically sorted list of all the thread names");
		out.println(" eg !"+ MY_COMMAND);
		out.println("    To show all the threads and java stacks");
		out.println(" or !"+ MY_COMMAND + " detail");
		out.println("    To show all the threads and java stacks as well as compilation level and link to the class");
		out.println("To get the roots from the stacks of the threads use !javaheaproots");

	}

}
