/*
 * Implements a jdmpview command that prints a dump summary. It shows basic info, a numbered list
 * of the process's Java runtimes, and the startup options, JNI version and Java version of the
 * context's runtime, then suggests follow-up commands. run drives the sequence and hands the
 * context runtime to processJavaVMInitArgs. That method sorts the options through a
 * BasicCollection while scanning them for the runtime version option. Each stage there catches its
 * own exception and prints the handled message.
 */
package com.ibm.dtfj.tools.jdmpview.extensions;

import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaVMInitArgs;
import com.ibm.dtfj.java.JavaVMOption;
import com.ibm.dtfj.plugins.DTFJPlugin;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.CommandException;

import java.io.PrintStream;
import java.util.Iterator;

@DTFJPlugin(version = "1.*", runtime = true)
public class BasicJavaVMInitArgs extends BaseIDDECommand {

	private static final String MY_COMMAND = "javaoverview";
	private static final String JAVA_RUNTIME_OPTION = "-Djava.runtime.version";

	/**
	 * The constructor adds the command to jdmpview
	 */
	public BasicJavaVMInitArgs() {
		this.addCommand(MY_COMMAND, "", "Display an overview of the JVM including the options used to start it");
	}

	/*
	 * This command displays some basic JavaVMInitArgs information
	 */
	public void run(String command, String[] args, IContext rawContext, PrintStream out) throws CommandException {
		// When initCommand returns true, the rest of the command is skipped.
		if (initCommand(command, args, rawContext, out)) {
			return;
		}

		displayBasicInfo();

		ImageProcess P = ctx.getProcess();

		out.println("");
		out.println("List of Runtimes in this dump:");
		
		int runtimeCount = 0;
		Iterator<?> runtimes = P.getRuntimes();
	    while (runtimes.hasNext()) {
	        JavaRuntime runtime = (JavaRuntime) runtimes.next();
		      // Runtimes whose text form names the implementation package get a fixed label. The
		      // counter rises in both branches, so numbering starts at 0: two runtimes print
		      // "0-..." and "1-..." and leave runtimeCount at 2.
		      if (runtime.toString().contains("com.ibm.dtfj")) {
		          // default toString() of the implementation class carries no address
		  		out.println("  " + runtimeCount++ + "-" + "Java Runtime, no address info");
		      } else {
		  		out.println("  " + runtimeCount++ + "-" + runtime);
		      }
	    }

	    out.println("");
	    // With zero runtimes neither message is printed.
	    if (1 == runtimeCount) {
	    	out.println("One Runtime was found");
			out.println("");
	    } else if (runtimeCount > 1) {
			out.println("More than one Runtime was found");
			out.println(" The default for all BasicJavaExtensions is to display for the first runtime (0)");
			out.println("");
	    }
	    
		JavaRuntime runtime = ctx.getRuntime();

		processJavaVMInitArgs(runtime, out);

		out.println(" ");
		out.println("Suggested things to type if you need some guidance on how to proceed:");
		out.println("(Put the cursor at the end of the line and press CTRL-Enter)");
		out.println(" !javathreads");
		out.println(" !javaheaps");
		out.println(" !javameminfo");
		out.println(" !javaclassloaders");
		out.println(" !javamonitors");
	}

	private void processJavaVMInitArgs(JavaRuntime runtime, PrintStream out) {
		JavaVMInitArgs jvmArgs;
		String javaVersion;

		try {
			jvmArgs = runtime.getJavaVMInitArgs();
			// This default text stays unless a matching option with exactly one value is found.
			javaVersion = JAVA_RUNTIME_OPTION + " not found so java version not available";
		} catch (Exception e) {
			// After this return no options or versions are printed, but run still prints its
			// suggestions.
			out.println(this.handleException(e));
			return;
		}

		try {
			BasicCollection coll = new BasicCollection();
			Iterator<?> it = jvmArgs.getOptions();
			while (it.hasNext()) {
				JavaVMOption opt = (JavaVMOption) it.next();
				
				String str = opt.getOptionString();
				coll.add(str);
				
				// trying to find JAVA_RUNTIME_OPTION (i.e. "-Djava.runtime.version=...") info
				String[] option = str.split("=");
				// For "-Djava.runtime.version=X" the split gives two parts and X is taken. A value
				// holding another "=" gives more parts, so the default text is kept.
				if (JAVA_RUNTIME_OPTION.equals(option[0])) {
					if (2 == option.length) {
						javaVersion = option[1];
					}
				}
			}
			out.println("Options in force for this process");
			coll.displayAscending(out);
			out.println("");
		} catch (Exception e) {
			out.println(this.handleException(e));
		}

		try {
			// The JNI version keeps the major number in the high 16 bits and the minor in the low
			// 16, so 0x00010002 is 1.2.
			int version = jvmArgs.getVersion();
			switch(version)
			{
				case 0x00010001:
					out.println("JNI_VERSION_1_1");
					break;
				case 0x00010002:
					out.println("JNI_VERSION_1_2");
					break;
				case 0x00010004:
					out.println("JNI_VERSION_1_4");
					break;
				default:
					out.println("Unknown JNI_VERSION");
			}
		} catch (Exception e) {
			out.println(this.handleException(e));
			// A failure here also skips the Java version line.
			return;
		}
		out.println("");
		out.println("Java version: " + javaVersion);
	}

	@Override
	public void printDetailedHelp(PrintStream out) {
		// displays after calling help <command>
		out.println("Display an overview of the JVM including the options used to start it");
		out.println("Also give guidance on where to start in analysis");
	}

	@Override
	public String getDetailedHelp() {
		// displayed in the list of commands
		return "Display an overview of the JVM including the options used to start it";
	}

}
