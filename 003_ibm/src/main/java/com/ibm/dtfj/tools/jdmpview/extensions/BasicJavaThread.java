/*
 * Implements the javathread command, which shows every Java thread whose name matches the
 * arguments. All arguments are joined with single spaces into one thread name. The threads of the
 * tenant Java runtime are scanned, and corrupt entries are skipped. Each thread whose name matches
 * exactly is displayed in full, and the number of matches decides the closing message.
 */
package com.ibm.dtfj.tools.jdmpview.extensions;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.java.JavaRuntimeExt1;
import com.ibm.dtfj.java.JavaThread;
import com.ibm.dtfj.plugins.DTFJPlugin;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.CommandException;

import java.io.PrintStream;
import java.util.Iterator;

@DTFJPlugin(version = "1.*", runtime = true)
@SuppressWarnings({"rawtypes"})
public class BasicJavaThread extends BaseIDDECommand {
	private final static String MY_COMMAND = "javathread";

	public BasicJavaThread() {
		addCommand(MY_COMMAND, "<threadName>", "Display a specific Java thread and stack");
	}

	public void run(String command, String[] args, IContext rawContext,
			PrintStream out) throws CommandException {
		if (initCommand(command, args, rawContext, out)) return;

		// The runtime is fetched before the arguments are checked, so it is fetched even when only
		// the help is printed.
		JavaRuntimeExt1 runtime = getTenantJavaRuntime();

		if (args.length == 0) {
			printDetailedHelp(out);
			return;
		}

		// the threadname may have spaces in it
		StringBuffer sb = new StringBuffer(args[0]);

		// For example, the arguments ["Signal", "Dispatcher"] give "Signal Dispatcher". Runs of
		// spaces in the original name cannot be rebuilt.
		for (int i = 1; i < args.length; i++) {
			sb.append(" ");
			sb.append(args[i]);
		}
		String chosenThreadName = sb.toString();
		out.println("To get the roots from the stacks of all threads use !javaheaproots");
		out.println("------------------------------------------------------------------");

		int count = 0;
		String prefix="";
		for (Iterator javaThreads = runtime.getThreads(); javaThreads.hasNext();) {
			Object oThread = javaThreads.next();

			if (oThread instanceof CorruptData) continue;

			JavaThread javaThread = (JavaThread)oThread;
			try {
				// The match is case-sensitive. A failure while reading a name or displaying a
				// thread is reported, and the scan goes on.
				if (chosenThreadName.equals(javaThread.getName())) {
					count++;
					out.println("");
					displayJavaThread(javaThread, prefix, true);

				} 
			} catch (Exception e) {
				out.println(handleException(e));
			}
		}
		// No match prints "not found" and exactly one prints nothing more. Two or more print the
		// count, since thread names need not be unique.
		switch (count) {
		case 0:
			out.println(chosenThreadName + " not found");
			break;
		case 1:
			break;
		default:	
			out.println("");
			out.println(count + " threads founds with that name");

		}
	}

	@Override
	public void printDetailedHelp(PrintStream out) {
		out.println("Format is !" + MY_COMMAND +" <threadname>");
		out.println(" eg !" + MY_COMMAND +" main");
		out.println("    (All the details of this thread will be displayed)");
		out.println("    (Equivalent to using  !javathreads detail)");		
	}

}
