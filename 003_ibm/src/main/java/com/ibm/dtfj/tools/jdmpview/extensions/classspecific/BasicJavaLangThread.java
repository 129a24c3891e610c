/*
 * Provides the javalangthread command. Given one address argument, it scans the runtime's threads
 * for the one whose thread object sits at that address and displays that thread. Any other
 * argument count prints the usage instead.
 */
package com.ibm.dtfj.tools.jdmpview.extensions.classspecific;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.java.JavaRuntimeExt1;
import com.ibm.dtfj.java.JavaThread;
import com.ibm.dtfj.java.extensions.DTFJExt1Adapter;
import com.ibm.dtfj.plugins.DTFJPlugin;
import com.ibm.dtfj.tools.jdmpview.extensions.BaseIDDECommand;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.CommandException;

import java.io.PrintStream;
import java.util.Iterator;

@DTFJPlugin(version = "1.*", runtime = true)
public class BasicJavaLangThread extends BaseIDDECommand {
	private static final String MY_COMMAND = "javalangthread";

	public BasicJavaLangThread() {
		addCommand(MY_COMMAND, "<address>", "Display the java.lang.Thread object at the supplied address");
	}

	public void run(String command, String[] args, IContext rawContext, PrintStream out)
			throws CommandException {
		if (initCommand(command, args, rawContext, out)) return;
		if ( args.length != 1 ) {
			printDetailedHelp(out);
			return;
		}
		JavaRuntimeExt1 java = (JavaRuntimeExt1) DTFJExt1Adapter.adapt(ctx.getRuntime(), JavaRuntimeExt1.class);
		Iterator threads = java.getThreads();
		while (threads.hasNext()) {
			Object thread = threads.next();
			// The thread iterator can yield CorruptData entries in place of JavaThread objects, so
			// without this skip the cast below would fail.
			if( thread instanceof CorruptData ) {
				continue;
			}
			JavaThread jthread = (JavaThread) thread;
			try {
				String address = getObjectAddress(jthread.getObject());
				// The argument must be spelled exactly as getObjectAddress renders it, because no
				// number parsing is done. If no thread matches, the loop ends and the command
				// prints nothing.
				if( address.equals(args[0])) {
					displayJavaThread(jthread, " ", true);
					return;
				}
			} catch (CorruptDataException cde) {
				// A thread whose object cannot be read prints its stack trace to standard error,
				// and the search goes on with the next thread.
				cde.printStackTrace();
			}
		}
		return;
	}
	
	@Override
	public void printDetailedHelp(PrintStream out) {
		out.println(" Format is !" + MY_COMMAND + " <address>");
	}
}
