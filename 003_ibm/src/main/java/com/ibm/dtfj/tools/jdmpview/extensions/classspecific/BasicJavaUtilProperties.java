/*
 * Provides the javautilproperties command. It resolves its one argument to a heap object and
 * passes it to JavaUtilProperties.displayProperties, which prints the properties and returns how
 * many it found.
 */
package com.ibm.dtfj.tools.jdmpview.extensions.classspecific;

import com.ibm.dtfj.java.JavaObjectExt1;
import com.ibm.dtfj.java.JavaRuntimeExt1;
import com.ibm.dtfj.java.extensions.DTFJExt1Adapter;
import com.ibm.dtfj.plugins.DTFJPlugin;
import com.ibm.dtfj.tools.jdmpview.extensions.BaseIDDECommand;
import com.ibm.dtfj.tools.jdmpview.extensions.classspecific.helpers.JavaUtilProperties;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.CommandException;

import java.io.PrintStream;

@DTFJPlugin(version = "1.*", runtime = true)
public class BasicJavaUtilProperties extends BaseIDDECommand {
	private static final String MY_COMMAND = "javautilproperties";

	public BasicJavaUtilProperties() {
		addCommand(MY_COMMAND, "<address>", "Display the properties of the java.util.Properties object at the supplied address");
	}

	public void run(String command, String[] args, IContext rawContext, PrintStream out)
			throws CommandException {
		if (initCommand(command, args, rawContext, out)) return;
		if ( args.length != 1 ) {
			printDetailedHelp(out);
			return;
		}
		JavaRuntimeExt1 java = (JavaRuntimeExt1) DTFJExt1Adapter.adapt(ctx.getRuntime(), JavaRuntimeExt1.class);
		JavaObjectExt1 address = java.createJavaObject(args[0]);
		
		// A null from createJavaObject is reported here, so the helper is never called with null.
		if (address == null) {
			out.println("Unable to find an object at " + args[0]);
			return;
		}
		int propertyCount = JavaUtilProperties.displayProperties(address, out);
		

		// A count of zero does not say why nothing was found, so the message points the user at
		// !javaobject to inspect what type the instance really is.
		if (propertyCount == 0) {
			out.println("No properties found, use !javaobject "  + args[0] + " to check the instance type.");
		}
	}
	

	@Override
	public void printDetailedHelp(PrintStream out) {
		out.println(" Format is !" + MY_COMMAND + " <address>");
	}
}
