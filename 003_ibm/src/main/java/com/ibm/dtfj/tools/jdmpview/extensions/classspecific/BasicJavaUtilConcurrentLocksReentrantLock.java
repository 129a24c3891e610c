/*
 * Provides the javautilconcurrentlocksreentrantlock command, which always prints its usage first
 * and then acts only when given exactly one argument. The words "list" and "owned", in any case,
 * go to list, which walks every ReentrantLock object through the
 * JavaUtilConcurrentLocksReentrantLock helper. Any other argument is treated as an address; the
 * object made from it is wrapped in the same helper and displayed.
 */
package com.ibm.dtfj.tools.jdmpview.extensions.classspecific;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.java.JavaObjectExt1;
import com.ibm.dtfj.java.JavaRuntimeExt1;
import com.ibm.dtfj.java.extensions.DTFJExt1Adapter;
import com.ibm.dtfj.plugins.DTFJPlugin;
import com.ibm.dtfj.tools.jdmpview.extensions.BaseIDDECommand;
import com.ibm.dtfj.tools.jdmpview.extensions.classspecific.helpers.JavaUtilConcurrentLocksReentrantLock;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.CommandException;

import java.io.PrintStream;
import java.util.Iterator;

@DTFJPlugin(version = "1.*", runtime = true)
public class BasicJavaUtilConcurrentLocksReentrantLock extends BaseIDDECommand {
	private static final String MY_COMMAND = "javautilconcurrentlocksreentrantlock";

	public BasicJavaUtilConcurrentLocksReentrantLock() {
		addCommand(MY_COMMAND, "<address> | owned | list", "Display information about java.util.concurrent.locks.ReentrantLock");
	}

	public void run(String command, String[] args, IContext rawContext, PrintStream out) throws CommandException {
		if (initCommand(command, args, rawContext, out)) return;
		// the usage is always shown first
		printDetailedHelp(out);
		// With zero or several arguments, only the usage printed above is shown.
		if ( args.length != 1 ) {
			return;
		}
		out.println("------------------------------------------------------------------");
		JavaRuntimeExt1 java = (JavaRuntimeExt1) DTFJExt1Adapter.adapt(ctx.getRuntime(), JavaRuntimeExt1.class);
		if( "list".equalsIgnoreCase( args[0] ) ) {
			list(java, false, out);
		} else if( "owned".equalsIgnoreCase( args[0] ) ) {
			list(java, true, out);
		} else {
			JavaObjectExt1 address = java.createJavaObject(args[0]);
			try {
				// The helper gets both the raw argument text and the object created from it. Per
				// the usage text, the address may also point at one of the lock's inner classes.
				JavaUtilConcurrentLocksReentrantLock juclrl = new JavaUtilConcurrentLocksReentrantLock(args[0], address);
				juclrl.display(out);
			} catch (CorruptDataException cde) {
				// problems with this lock. make sure we don't make things any worse
				cde.printStackTrace();
			}
		}
		return;
	}

	/**
	 * When ownerOnly is false ("list"), a lock with no owner gets a one-line object link; when it
	 * is true ("owned"), such a lock prints nothing. An owned lock gets the full display in both
	 * modes. For example, with an owned lock A and an unowned lock B, "list" prints A's details
	 * and B's link, while "owned" prints only A's details.
	 */
	private void list(JavaRuntimeExt1 java, boolean ownerOnly, PrintStream out) {
		Iterator jobjs = java.getObjects("java/util/concurrent/locks/ReentrantLock", true);
		while ( jobjs.hasNext() ) {
			JavaObjectExt1 jobj = (JavaObjectExt1)jobjs.next();
			try {
				// If building the helper or reading its owner throws CorruptDataException, that
				// lock is dropped from the output with no message.
				JavaUtilConcurrentLocksReentrantLock juclrl = new JavaUtilConcurrentLocksReentrantLock(jobj);
				JavaObjectExt1 owner = juclrl.getOwner();
				/*
				 * !javautilconcurrentlocksreentrantlock owned || list
				 * if owner == null only display for !javautilconcurrentlocksreentrantlock list
				 */
				if( !ownerOnly && owner == null) {
					out.println(getObjectLink(juclrl.getJavaObject()));
				}
				if (owner != null ) {
					juclrl.display(out);
				}
			} catch (CorruptDataException cde) {
				// ignore. but are we missing some expected locks?
			}
		}
		
	}

	@Override
	public void printDetailedHelp(PrintStream out) {
		out.println(" Format is !" + MY_COMMAND + " <address> | owned | list");
		out.println(" eg !" + MY_COMMAND + " owned");
		out.println("    To show all the locks that are owned along with the waiting threads");
		out.println(" eg !" + MY_COMMAND + " list");
		out.println("    To show a list of all the java.util.concurrent.locks.ReentrantLock objects");
		out.println(" eg !" + MY_COMMAND + " <address>");
		out.println("    To show details of the lock at the supplied address");
		out.println("    The address can be the ReentrantLock object or any of the inner classes");
	}
}
