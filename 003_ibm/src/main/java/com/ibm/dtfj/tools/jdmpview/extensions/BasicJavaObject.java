/*
 * Implements the javaobject command, which displays the Java object found at a given address. The
 * first argument is always taken as the address, and later arguments may add options. With no
 * arguments, only the help text is printed. The address is first parsed as a number, and a parse
 * failure prints the error and the help. Otherwise the extended runtime builds the object from the
 * original address string, and the object is either displayed with the option bits or reported as
 * not found.
 */
package com.ibm.dtfj.tools.jdmpview.extensions;

import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntimeExt1;
import com.ibm.dtfj.java.extensions.DTFJExt1Adapter;
import com.ibm.dtfj.plugins.DTFJPlugin;
import com.ibm.java.diagnostics.core.NumberUtils;
import com.ibm.java.diagnostics.core.NumberUtilsException;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.CommandException;

import java.io.PrintStream;

@DTFJPlugin(version = "1.*", runtime = true)
public class BasicJavaObject extends BaseIDDECommand {
	private final static String MY_COMMAND = "javaobject";

	public BasicJavaObject() {
		addCommand(MY_COMMAND, "<objectAddress>" +
				"[expandarrayobjects]" +
				"[displayallarray]",
		"Display information about the java object at the supplied address");
	}

	public void run(String command, String[] args, IContext rawContext,
			PrintStream out) throws CommandException {
		if (initCommand(command, args, rawContext, out)) return;

		// Bit mask passed to displayJavaObject. For example, "expandarrayobjects displayallarray"
		// gives 1 | 2 = 3, and repeating a word leaves the bit unchanged.
		int displayOptions = 0;
		String objectAddress = null;
		int optionsStart = 0;

		if (args.length == 0) {
			printDetailedHelp(out);
			return;
		}			
		objectAddress = args[0];
		optionsStart = 1;

		// Command line options: 1 expands array objects, 2 displays all array elements
		for (int i = optionsStart; i < args.length; i++) {
			if ("expandarrayobjects".equalsIgnoreCase(args[i])) {
				displayOptions = displayOptions | 1;
			} else if ("displayallarray".equalsIgnoreCase(args[i])) {
				displayOptions = displayOptions | 2;
			}
		}
		
		// The extended runtime interface supplies createJavaObject, which the base runtime
		// returned by the context does not declare.
		JavaRuntimeExt1 runtimeExt1 = (JavaRuntimeExt1)DTFJExt1Adapter.adapt(ctx.getRuntime(), JavaRuntimeExt1.class);
		JavaObject javaObject = null;

		// The pointer returned here is discarded. The call only serves to make NumberUtils.toLong
		// reject text such as "abc" with a NumberUtilsException before any object lookup.
		try {
			// Check that the address is a valid number before creating the object
			ctx.getAddressSpace().getPointer(NumberUtils.toLong(objectAddress));
		} catch (NumberUtilsException e) {
			out.println(e.getMessage());
			printDetailedHelp(out);
			return;
		}
		// Receives the address string exactly as typed, not the long parsed above. A null result
		// means no object could be built at that address.
		javaObject = runtimeExt1.createJavaObject(objectAddress);
		if (javaObject == null) {
			out.println("No Java object found at address " + objectAddress);
		} else {
			displayJavaObject(javaObject, "", displayOptions);
		}
	}

	@Override
	public void printDetailedHelp(PrintStream out) {
		out.println("Format is !" + MY_COMMAND + " <address> [expandarrayobjects] [displayallarray]");
		out.println(" eg !" + MY_COMMAND +" 0x000000082802f8b8");
		out.println("If the object is an array there are extra parameters that are recognised:");
		out.println("    To show the details of objects referenced to in an array:");
		out.println(" eg !" + MY_COMMAND + " 0x000000082802f8b8 expandarrayobjects");
		out.println("    The default is to show the first 100 array elements. To show all the array elements:");
		out.println(" eg !" + MY_COMMAND + " 0x000000082802f8b8 displayallarray");
		out.println("--------------------------------------------------");
		out.println("To show a Nested Packed object:");
		out.println("Format is !" + MY_COMMAND + " nativepacked <classAddress> <objectAddress>");
		out.println(" eg !" + MY_COMMAND + " nativepacked 0x000000000f10c600 0x00000000fff2a6f4");
		out.println("--------------------------------------------------");
		out.println("If you want to find an object of a particular class use !javaobjects instead:");
	}

}
