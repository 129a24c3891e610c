/*
 * Implements the javaobjects command, which lists the objects whose class matches a name pattern.
 * The first argument is the pattern, with dots turned into slashes. The keywords that follow may
 * show every duplicate, include superclasses, filter on one field (WHERE), or run another command
 * for each object found (PERFORM). An argument starting with 0x is ignored with a warning, and any
 * other unknown argument aborts with the help text. Each matching object becomes a link line in a
 * BasicCollection. The collection is shown in ascending order, with repeated names cut down to a
 * fixed number unless displayall is given. A final line reports how many objects matched.
 */
package com.ibm.dtfj.tools.jdmpview.extensions;

import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaObjectExt1;
import com.ibm.dtfj.java.JavaRuntimeExt1;
import com.ibm.dtfj.java.extensions.DTFJExt1Adapter;
import com.ibm.dtfj.plugins.DTFJPlugin;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.CommandException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Iterator;

@DTFJPlugin(version = "1.*", runtime = true)
public class BasicJavaObjects extends BaseIDDECommand {
	/**
	 * The most entries with a similar name shown before the list is cut short. The help text also
	 * prints this number.
	 */
	private final static int NUMBER_DUPLICATES_DISPLAYED = 50;
	private final static boolean TEST_EQUALS = true;
	private final static boolean TEST_NOT_EQUALS = false;
	private final static String MY_COMMAND = "javaobjects";

	public BasicJavaObjects() {
		addCommand(MY_COMMAND, "<className>" +
				"[displayall]",
				"Display the java objects in the dump of the supplied classname");

	}

	public void run(String command, String[] args, IContext rawContext,
			PrintStream out) throws CommandException {
		if (initCommand(command, args, rawContext, out)) return;
		boolean displayAll = false;
		boolean superclassCheck = false;
		String test = "";
		String[] testElements = null;
		boolean testSpecified = false;
		boolean testType = TEST_EQUALS;
		String performCommand = "";
		boolean perform = false;

		if ((args.length < 1)) {
			printDetailedHelp(out);
			return;
		}

		String compareString = args[0];
		// Lets dotted names be used, for example "java.lang.String" becomes "java/lang/String",
		// the form passed to getObjects.
		if (compareString.indexOf(".") != -1) {
			compareString = compareString.replace('.', '/');
		}
		for (int i = 1; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("displayall")) {
				displayAll = true;
			} else if (args[i].equalsIgnoreCase("superclass")) {
				superclassCheck = true;
			} else if ("WHERE".equalsIgnoreCase(args[i])) {
				// WHERE and PERFORM each take the next argument as their value, so the loop skips
				// over it.
				i++;
				if (i == args.length) {
					/*
					 * WHERE must be followed by the test.
					 */
					printDetailedHelp(out);
					return;
				}
				test = args[i];
				// "elementCount=10" splits into ["elementCount", "10"], an equality test.
				// "references<>null" has no '=', gives one element, and falls through to the "<>"
				// split. A test that neither split turns into exactly two parts leaves
				// testSpecified false, so no filtering is done.
				testElements = test.split("=");
				if (testElements.length == 2) {
					testSpecified = true;
					testType = TEST_EQUALS;
				} else {
					testElements = test.split("<>");
					if (testElements.length == 2) {
						testSpecified = true;
						testType = TEST_NOT_EQUALS;
					}
				}
			} else if ("PERFORM".equalsIgnoreCase(args[i])) {
				i++;
				if (i == args.length) {
					/*
					 * PERFORM must be followed by the command to be performed
					 */
					printDetailedHelp(out);
					return;
				}
				performCommand = args[i];
				perform = true;
			} else if (args[i].startsWith("0x")) {
				// Any argument that begins with "0x" is treated as an address that this command
				// does not use.
				out.println("An address was specified but will be ignored");
			} else {
				out.println("Unknown parameter: " + args[i]);
				printDetailedHelp(out);
				return;
			}
		}

		JavaRuntimeExt1 javaRuntimeExt1 = 
			(JavaRuntimeExt1)DTFJExt1Adapter.adapt(ctx.getRuntime(), JavaRuntimeExt1.class);

		int numFound = 0;
		// Collect an output line for every matching object, then display them sorted
		BasicCollection outputLines = new BasicCollection();
		// The superclass flag is passed to getObjects with the pattern; objects come back one at a
		// time as JavaObjectExt1.
		for (Iterator<JavaObjectExt1> javaObjects = javaRuntimeExt1.getObjects(compareString, superclassCheck);
		javaObjects.hasNext();) {
			JavaObjectExt1 javaObjectExt1 = javaObjects.next();

			JavaClass javaClass;
			try {
				// An object whose class, or class name, cannot be read is reported and skipped
				// without being counted.
				javaClass = javaObjectExt1.getJavaClass();
			} catch (Exception e) {
				out.println("Bad object " + javaObjectExt1);
				out.println(handleException(e));
				continue;
			}
			String className;
			try {
				className = javaClass.getName();
			} catch (Exception e) {
				out.println("Bad class " + javaClass);
				out.println(handleException(e));
				continue;
			}		

			/*
			 * class name is ok.
			 * Now apply the field test, if one was given
			 */
			if (testSpecified) {
				Object fieldValue;
				String suffix = "";
				try {
					fieldValue = javaObjectExt1.getFieldValue(testElements[0]);
					String value = null;
					String testValue = testElements[1];

					if (fieldValue != null) {
						if (fieldValue instanceof String) {
							value = (String)fieldValue;
						} else {
							value = fieldValue.toString();
						}

						// When the field's text form starts with a quote, the typed value is
						// wrapped in quotes too. This way "name=abc" can match a value shown as
						// "abc" in quotes.
						if (value.startsWith("\"")) {
							StringBuilder sb = new StringBuilder("\"");
							sb.append(testElements[1]); 
							sb.append("\"");  
							testValue = sb.toString();
						}

					}

					if (testType == TEST_EQUALS) {
						// The word "null" tests whether the field value is missing, not whether it
						// equals the text "null".
						if ("null".equals(testValue)) {
							if (value == null) {
								suffix = " <=== " + test;
								numFound += 1;
								outputLines.add(getObjectLink(javaObjectExt1, className) + suffix);
							}
						} else if (testValue.equalsIgnoreCase(value)) {
							suffix = " <=== " + test;
							numFound += 1;
							outputLines.add(getObjectLink(javaObjectExt1, className) + suffix);
						}
					}
					else {
						if ("null".equals(testValue)) {
							if (value != null) {
								suffix = " <=== " + test;
								numFound += 1;
								outputLines.add(getObjectLink(javaObjectExt1, className) + suffix);
							}
						} else if (!testValue.equalsIgnoreCase(value)) {
							suffix = " <=== " + test;
							numFound += 1;
							outputLines.add(getObjectLink(javaObjectExt1, className) + suffix);
						}
					}
				} catch (Exception e) {
					suffix = " (couldn't get " + test + " for this object)";
					out.println(handleException(e));
				}
			} else {
				// Without a WHERE test, every object whose class name could be read is counted.
				numFound += 1;
				// Instead of just printing it, add it to the collection
				if (perform) {
					// Run the specified command
					String details = performCommand(performCommand, getObjectAddress(javaObjectExt1));
					// Stores the link together with the captured output of the PERFORM command,
					// which was run with this object's address added to it.
					outputLines.add(new BasicCollectionContainer(getObjectLink(javaObjectExt1, className), details));
				} else {
					outputLines.add(getObjectLink(javaObjectExt1, className));
				}
			}
		}

		if (displayAll) {
			outputLines.displayAscending(out, true);
		} else {
			// When this call returns true, a hint is printed that repeats the original arguments
			// with displayall added.
			if (outputLines.displayAscendingFilteringSimilar(out, true, 2, NUMBER_DUPLICATES_DISPLAYED, 
			"... Multiple Objects found with this name:")) {
				StringBuilder allArgs = new StringBuilder();
				for (int i = 0; i < args.length; i++) {
					allArgs.append(args[i]);
					allArgs.append(" ");
				}
				// For example, the arguments ["*String"] give "!javaobjects *String displayall".
				out.println("To display them all:  !" + MY_COMMAND + " " + allArgs.toString() + "displayall");
			}
		}

		// The count covers every match, including matches left out of the display by the duplicate
		// limit.
		out.println(numFound + " objects found that match this criteria");
	}

	/**
	 * Runs the command through the parent context with the address added after a space. Its output
	 * goes into a byte buffer, which is returned as a string in the platform's default encoding.
	 */
	private String performCommand(String command, String address) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream bufferPS = new PrintStream(buffer);
		ctx.getParentContext().execute(command + " " + address, bufferPS);
		
		return buffer.toString();
	}
	
	@Override
	public void printDetailedHelp(PrintStream out) {
		out.println(" Format is !" + MY_COMMAND + " <class>");
		out.println("  eg:");
		out.println("      !" + MY_COMMAND +" java/lang/String");
		out.println(" The classname can start or end (or both) with a wildcard character");
		out.println("  eg:");
		out.println("      !" + MY_COMMAND +" *String");
		out.println("      !" + MY_COMMAND +" java/lang/*");
		out.println("      !" + MY_COMMAND +" */ibm/*");
		out.println("If objects with duplicate names are found the default is to display the first " +
				NUMBER_DUPLICATES_DISPLAYED);
		out.println("To display them all add the displayall parameter");
		out.println("  eg:");
		out.println("      !" + MY_COMMAND +" */ibm/* displayall");
		out.println(" Optionally, some processing can be done on all the objects found,");
		out.println("  to flag all the objects that have a field set to a specified value");
		out.println("  eg:");
		out.println("     !" + MY_COMMAND +" *Hashtable where elementCount=10");
		out.println("  NOT_EQUALS is specified with  <>");
		out.println("  eg: To list all the ReferenceQueue objects where the field 'references' is not null");
		out.println("     !" + MY_COMMAND +" java/lang/ref/ReferenceQueue where references<>null");
	}

}
