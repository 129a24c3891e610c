/*
 * Implements the javaclass command, which finds classes in the dump either by the address of a
 * class or by a name pattern and prints them. run parses the arguments into an address, a name and
 * a superclass flag. An address is resolved through JavaRuntimeExt1 and its class displayed
 * directly, while a name goes to displayClassesList, which shows the class in full when exactly
 * one matches and otherwise lists each match with its declared methods. Missing or conflicting
 * arguments fall back to the detailed help.
 */
package com.ibm.dtfj.tools.jdmpview.extensions;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassExt1;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaRuntimeExt1;
import com.ibm.dtfj.java.extensions.DTFJExt1Adapter;
import com.ibm.dtfj.plugins.DTFJPlugin;
import com.ibm.java.diagnostics.core.NumberUtils;
import com.ibm.java.diagnostics.core.NumberUtilsException;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.CommandException;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Set;

@DTFJPlugin(
		version = "1.*",
		runtime = true
		)
		@SuppressWarnings("unused")
		public class BasicJavaClass extends BaseIDDECommand {

	private static final String MY_COMMAND = "javaclass";

	public BasicJavaClass() {
		addCommand(MY_COMMAND , "all|<className>[[<classAddress>]|[superclass]]", "Display the class detail for the object address specified");
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void run(String command, String[] args, IContext rawContext, PrintStream out) throws CommandException {
		if (initCommand(command, args, rawContext, out)) return;

		JavaRuntime runtime = ctx.getRuntime();
		long javaClassID = 0;
		String classname = null;
		boolean superclassCheck = false;
		// With no arguments only the help is shown; a single "all" or "*" shows the help and then
		// lists every class with the pattern "*". Any other single argument falls through the
		// switch to the general parsing below.
		switch (args.length) {
		case 0:
			printDetailedHelp(out);
		return;
		case 1:
			if ("all".equalsIgnoreCase(args[0]) || "*".equalsIgnoreCase(args[0])) {
				printDetailedHelp(out);
				displayClassesList(runtime, "*", false);
				return;
			}
		}
		// Each argument that is not "superclass" is tried as a number first, so "0x10" becomes the
		// address while "java/lang/String" throws and becomes the class name; a later numeric
		// argument overwrites an earlier one.
		for (int i = 0; i < args.length; i++) {
			if ("superclass".equalsIgnoreCase(args[i])) {
				superclassCheck = true;
			} else {
				try {
					javaClassID = NumberUtils.toLong(args[i]);
				} catch (NumberUtilsException e) {
					if (classname != null) { 
						//If they supplied 2 classnames then display help and finish, eg. !javaclass javax.foo javax.bar 
						printDetailedHelp(out);
						return;
					} else {
						classname = args[i];
					}
				}
			}	
		}
		// An address that parses to 0 counts as not given.
		if (classname == null && javaClassID == 0){
			printDetailedHelp(out);
			return;
		}

		// A given address takes precedence, and any class name or superclass flag is then ignored.
		if (javaClassID != 0) {
			JavaRuntimeExt1 javaRuntimeExt1 = DTFJExt1Adapter.adapt(runtime, JavaRuntimeExt1.class);
			ImagePointer addr = ctx.getAddressSpace().getPointer(javaClassID);
			JavaClass javaClass = javaRuntimeExt1.getJavaClassAtAddress(addr);
			if (javaClass == null) {
				out.println("JavaClass not found at " + NumberUtils.toHexStringAddr(addr.getAddress()));
			} else {
				out.println(getClassLink(javaClass));
				displayClass(javaClass, javaRuntimeExt1, "");
			}
		} else {
			// Dotted names are turned into the slash form, so "java.lang.String" is looked up as
			// "java/lang/String".
			if (classname.indexOf(".") != -1) {
				classname = classname.replace('.','/');
			}
			displayClassesList(runtime, classname, superclassCheck);
		}

		return;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void displayClassesList(JavaRuntime javaRuntime, String classname, boolean superclassCheck){
		JavaRuntimeExt1 javaRuntimeExt1 = DTFJExt1Adapter.adapt(javaRuntime, JavaRuntimeExt1.class);
		Set<JavaClassExt1> javaClasses = javaRuntimeExt1.getJavaClasses(classname, superclassCheck);
		// No match prints a notice and the help, exactly one match gets the full class display,
		// and two or more are listed with their methods.
		switch (javaClasses.size()) {
		case 0: 
			out.println("No classes were found that match the criteria");
			printDetailedHelp(out);
			break;
		case 1:
			displayClass((JavaClass)javaClasses.toArray()[0], javaRuntimeExt1, "");
			break;
		default:
			out.println("Classes that match the supplied criteria:");
			for (Iterator iterator = javaClasses.iterator(); iterator.hasNext();) {
				JavaClassExt1 javaClassExt1 = (JavaClassExt1) iterator.next();
				out.println(getClassLink(javaClassExt1));
				out.println("Methods within class");

				// A CorruptDataException on one method prints a notice and the loop moves on to
				// the next method.
				Iterator i = javaClassExt1.getDeclaredMethods();
				while(i.hasNext()){
					JavaMethod meth = (JavaMethod) i.next();
					try {
						out.println("Method : " + meth.getName());
						out.println("Signature : " + meth.getSignature());
					} catch (CorruptDataException e) {
						// Corrupt, no further information
						out.println("Information about methods for this class is unavailable");
					}
				}
			}
		}
	}

	public void printDetailedHelp(PrintStream out) {
		out.println("Format is !"+MY_COMMAND + " all | [<classname> [[<address>] | [superclass]]]");
		out.println("If superclass is specified all classes that have the supplied classname in the superclass tree are listed");
		out.println(" eg !javaclass java/lang/String");
		out.println("    !javaclass java/lang/String 0xb44c1368");
		out.println("    !javaclass *String*");
		out.println("    !javaclass java/lang/Thread superclass");
		out.println(" To list all the classes:");
		out.println("    !javaclass all");
	}

}
