/*
 * Implements the javaclassloaders command, which shows the class loaders of the runtime from
 * getTenantJavaRuntime either as a list or as a tree. run turns up to two arguments into a mode
 * and then passes the runtime's loader iterator to displayClassLoaderTree or
 * displayClassloaderList.
 */
package com.ibm.dtfj.tools.jdmpview.extensions;

import com.ibm.dtfj.java.JavaRuntimeExt1;
import com.ibm.dtfj.plugins.DTFJPlugin;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.CommandException;

import java.io.PrintStream;
import java.util.Iterator;

/**
 * IDDE PlugIn to display the Java ClassLoaders
 *
 */

@DTFJPlugin(
		version = "1.*",
		runtime = true
		)
public class BasicJavaClassLoaders extends BaseIDDECommand {

	private static final String MY_COMMAND = "javaclassloaders";

	public BasicJavaClassLoaders() {
		addCommand(MY_COMMAND , "[[<className>[details]]|tree|all]", "Display all the java classloaders in the dump");
	}

	@Override
	public void run(String command, String[] args, IContext rawContext, PrintStream out) throws CommandException {
		if (initCommand(command, args, rawContext, out)) return;

		JavaRuntimeExt1 runtime = getTenantJavaRuntime();
		boolean displayAll = false;
		boolean displayTree = false;
		boolean expandDetails = false;
		String className = null;

		// Three or more arguments fall to the empty default and are treated like no arguments,
		// listing loaders without the all flag.
		switch (args.length) {
		
		//!javaclassloaders  -- list all classloaders
		case 0: break;
		
		//!javaclassloaders all  -- list all classloaders
		//!javaclassloaders tree  -- list in tree format
		//!javaclassloaders <classname> -- list classloaders of the given class
		case 1: 
			// "all" and "tree" are matched ignoring case before the class-name case, so those two
			// words are never taken as class names.
			if (args[0].equalsIgnoreCase("all")) {
				displayAll = true;
			} else if (args[0].equalsIgnoreCase("tree")) {
				displayTree = true;
			} else {
				className = args[0];
			}
			break;
		
		//!javaclassloaders <classname> details  -- list classloaders of the given class and display extra details
		case 2: 
			className = args[0];
			// Any second word other than "details" prints the help and returns before the loaders
			// are fetched.
			if (args[1].equalsIgnoreCase("details")) {
				expandDetails = true;
			} else {
				printDetailedHelp(out);
				return;
			}
			break;
		
		default:
		}

		// The iterator is fetched once and handed to exactly one display method.
		@SuppressWarnings("unchecked")
		Iterator javaClassLoaders = runtime.getJavaClassLoaders();
		if (displayTree) {
			displayClassLoaderTree(javaClassLoaders);
		} else if (className != null) {
			// A class-name search passes true where the plain listing passes displayAll, so that
			// flag is false only for an unfiltered listing without "all".
			displayClassloaderList(className, expandDetails, true, javaClassLoaders);
		} else {
			displayClassloaderList(null, false, displayAll, javaClassLoaders);
		}
		return;
	}

	public void printDetailedHelp(PrintStream out) {
		out.println("Display all the java classloaders in the dump");
		out.println(" Format: !javaclassloaders [[<classname> [details]] | tree | all]");
		out.println("  eg:");
		out.println("      !javaclassloaders");
		out.println("       All the classloaders will be listed");
		out.println("       If duplicate named classloaders are found only the first 50 will be displayed.");
		out.println("       To display them all inclulde the 'all' argument.");
		out.println("  eg:");
		out.println("      !javaclassloaders all");
		out.println("");
		out.println("      !javaclassloaders <classname> [details]");
		out.println("      All the classloaders with the supplied classname will be listed");
		out.println("  eg:");		
		out.println("      !javaclassloaders com/ibm/MyClassLoader");
		out.println("      If the optional 'details' argument is added each instance will be expanded to contain details.");
		out.println("  eg:");		
		out.println("      !javaclassloaders com/ibm/MyClassLoader details");
		out.println("");
		out.println("      !javaclassloaders tree");
		out.println("      Indented tree view of classloaders showing parents");
	}
}
