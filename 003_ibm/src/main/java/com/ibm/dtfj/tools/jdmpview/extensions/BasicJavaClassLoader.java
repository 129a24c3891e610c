/*
 * Implements the javaclassloader command, which prints one class loader chosen by the address of
 * its loader object, optionally checked against a class name. run parses one or two arguments and
 * hands the address and name to findClassloader. That method walks the runtime's class loaders,
 * reports corrupt entries, and displays the first loader whose object sits at that address. When
 * nothing matches, or the name differs, it points the user at the javaclassloaders listing
 * command.
 */
package com.ibm.dtfj.tools.jdmpview.extensions;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.plugins.DTFJPlugin;
import com.ibm.java.diagnostics.core.NumberUtils;
import com.ibm.java.diagnostics.core.NumberUtilsException;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.CommandException;

import java.io.PrintStream;
import java.util.Iterator;

@DTFJPlugin(
		version = "1.*",
		runtime = true
		)

public class BasicJavaClassLoader extends BaseIDDECommand {

	private static final String MY_COMMAND = "javaclassloader";

	public BasicJavaClassLoader() {
		addCommand(MY_COMMAND , "[<classLoaderName>]<classLoaderAddress>", "Display the classloader detail for the object address specified");
	}

	@Override
	public void run(String command, String[] args, IContext rawContext, PrintStream out) throws CommandException {
		if (initCommand(command, args, rawContext, out)) return;

		long address = 0;
		String classLoaderName = null;

		// One argument is an address; two are a class name followed by an address; any other count
		// prints the help.
		switch (args.length) {
		case 1:
			try {
				address = NumberUtils.toLong(args[0]);
			} catch (NumberUtilsException e) {
				// A single argument that is not a number is guessed at: one that starts like a
				// Java identifier is taken as a class name and the user is directed to
				// javaclassloaders.
				if (Character.isJavaIdentifierStart(args[0].charAt(0))) {
					out.println("To list all classloaders matching the given classname:");
					out.println(" !javaclassloaders " + args[0]);
				} else {
					// One that starts "0x" but fails to parse is reported as an invalid hex
					// address and also offered as a class name with its leading zero replaced by a
					// capital O, so "0xFoo" is suggested as "OxFoo".
					if (args[0].startsWith("0x")) {
						out.println(args[0] + " is not a valid hex address, if looking for the classname O" + args[0].substring(1) + ":");
						out.println("To list all classloaders matching the given classname:");
						out.println(" !javaclassloaders O" + args[0].substring(1));
					} else {
						out.println(e.getMessage());
						printDetailedHelp(out);
					}
				}
				return;
			}
			findClassloader(null, address);
			break;

		case 2:
			classLoaderName = args[0];
			try {
				address = NumberUtils.toLong(args[1]);
			} catch (NumberUtilsException e) {
				out.println(e.getMessage());
				printDetailedHelp(out);
				return;
			}
			findClassloader(classLoaderName, address);
			break;
		default:
			printDetailedHelp(out);
		}
		return;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void findClassloader(String classLoaderName, long address) { 
		JavaRuntime runtime = ctx.getRuntime();
		Iterator javaClassLoaders = runtime.getJavaClassLoaders();
		while (javaClassLoaders.hasNext()) {
			Object oClassLoaders = javaClassLoaders.next();
			// A corrupt entry is reported and skipped so the remaining loaders are still searched.
			if (oClassLoaders instanceof CorruptData) {
				out.println("Couldn't get the Java ClassLoaders in this dump. CorruptData: " + oClassLoaders.toString());
				continue;
			}
			JavaClassLoader javaClassLoader = (JavaClassLoader) oClassLoaders;
			try {
				JavaObject jo = javaClassLoader.getObject(); 
				// Loaders are matched by the address of their object (a loader without one is
				// skipped). The first match ends the search, whether or not the name also matches.
				if (jo != null && jo.getID().getAddress() == address) {
					if (classLoaderName == null || jo.getJavaClass().getName().equals(classLoaderName)) {
						String prefix = "";
						displayClassLoader(javaClassLoader, prefix);
					} else {
						out.println("JavaObject at that address does not have that specified ClassName");
						out.println();
						out.println("To list all classloaders:");
						out.println("   !javaclassloaders");
					}
					return;
				}
			} catch (Exception e) {
				// An exception from one loader is printed via handleException and the search
				// continues with the next loader.
				out.println(handleException(e));
			}
		}
		// Reached only when no loader was matched by address.
		out.println("No matching classloader found.");
		out.println();
		out.println("To list all classloaders:");
		out.println("   !javaclassloaders");
	}


	@Override
	public void printDetailedHelp(PrintStream out) {
		out.println(" Format: !javaclassloader [<classname>] <address>");
		out.println("  eg:");
		out.println("      !javaclassloader com/ibm/oti/vm/BootstrapClassLoader 0x16897c73");
		out.println("       Information about the BootstrapClassLoader at address 0x16897c73 will be displayed");
		out.println("");
		out.println("      !javaclassloader 0x16897c73");
		out.println("       Information about the at address 0x16897c73 will be displayed");
		out.println("");
		out.println("      To list classloaders use the !javaclassloaders");
		out.println("");
	}
}
