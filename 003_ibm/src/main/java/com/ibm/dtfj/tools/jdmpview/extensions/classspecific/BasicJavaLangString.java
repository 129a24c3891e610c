package com.ibm.dtfj.tools.jdmpview.extensions.classspecific;

import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaObjectExt1;
import com.ibm.dtfj.java.JavaRuntimeExt1;
import com.ibm.dtfj.java.extensions.DTFJExt1Adapter;
import com.ibm.dtfj.plugins.DTFJPlugin;
import com.ibm.dtfj.tools.jdmpview.extensions.BaseIDDECommand;
import com.ibm.dtfj.tools.jdmpview.extensions.BasicCollection;
import com.ibm.java.diagnostics.core.NumberUtils;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.CommandException;

import java.io.PrintStream;
import java.util.Iterator;

@DTFJPlugin(version = "1.*", runtime = true)
public class BasicJavaLangString extends BaseIDDECommand {
	private static final String MY_COMMAND = "javalangstring";

	/**
	 * Add the command syntax to the command list
	 */
	public BasicJavaLangString() {
		addCommand(MY_COMMAND, "<address>|<string>", "Display java/lang/String information");
	}

	
	/* (non-Javadoc)
	 * @see com.ibm.java.diagnostics.utils.ICommand#run(java.lang.String, java.lang.String[], com.ibm.java.diagnostics.utils.IContext, java.io.PrintStream)
	 */
	public void run(String command, String[] args, IContext rawContext, PrintStream out) throws CommandException {
		if (initCommand(command, args, rawContext, out)) return;

		// No arguments prints help. One argument starting with "0x" is tried as an address first,
		// and a failure breaks out to the string search. Any other argument count, or a single
		// argument without "0x", falls through the switch to the search.
		switch (args.length) {
			case 0: 
				printDetailedHelp(out);
				return;
				
			case 1:
				if (args[0].startsWith("0x")) {
					// try it as an address first
					try {
						displayStringObject(args[0], out);
						return;
					} catch (Exception e) {
						// carry on and treat the argument as a string to search for
						break;						
					}
				}
		}
		// build up string one word at a time
		StringBuilder sb = new StringBuilder(args[0]);
		// The shell has already split the input on whitespace, so the words are joined again with
		// single spaces. For example, "hello   world" is searched as "hello world".
		for (int i=1; i<args.length; i++)
		{
			sb.append(" "); // re-add each space delimiter
			sb.append(args[i]);
		}
		String compareString = sb.toString();
		
		// this will call code that finds all strings and checks them one at a time
		findObjectWithString(compareString);
		return;
	}

	/**
	 * @param addressString
	 * @param out
	 * @throws Exception If we can't find an object we'll throw an exception
	 */
	private void displayStringObject(String addressString, PrintStream out) throws Exception {
		// If the argument does not parse, this throws before anything is printed, and run then
		// treats the argument as a search string.
		NumberUtils.toLong(addressString); // to prove it does parse before displaying text
		out.println("To expand this object:");
		out.println(new StringBuilder(" !javaobject ").append(addressString).toString());
		JavaRuntimeExt1 runtime = (JavaRuntimeExt1) DTFJExt1Adapter.adapt(ctx.getRuntime(), JavaRuntimeExt1.class);
		JavaObjectExt1 jobExt = runtime.createJavaObject(addressString);
		
		// Throwing here sends run back to the string search rather than returning quietly.
		if (jobExt == null) {
			throw new Exception("No object at this address");
		}
		//  it could be a java.lang.String or a java.lang.StringBuffer or something random that we'll fail on
		String str = jobExt.getStringObjectData();
		
		out.println("To find all objects that contain this string:");
		out.println(new StringBuilder(" !javalangstring ").append(str).toString());

	}
	
	/**
	 * @param compareString  The string we're searching for
	 */
	private void findObjectWithString(String compareString)
	{
		JavaRuntimeExt1 javaRuntimeExt1 = (JavaRuntimeExt1) DTFJExt1Adapter.adapt(ctx.getRuntime(), JavaRuntimeExt1.class);
		Iterator<JavaObjectExt1> objIterator;
		JavaObjectExt1 jobExt;
		JavaClass jc;
		int foundCount = 0;
		BasicCollection bc = new BasicCollection();
		
		objIterator = javaRuntimeExt1.getObjects("java/lang/String", false);
		while (objIterator.hasNext())
		{
			jobExt = objIterator.next();
			// An object whose class cannot be read is reported and skipped, so one corrupt object
			// does not stop the scan.
			try {
				jc = jobExt.getJavaClass();
			} catch (Exception ex) {
				out.println(new StringBuilder("Bad object ").append(jobExt).toString());
				out.println(handleException(ex));
				continue;
			}
			
			try {
				jc.getName();	// to prove we're not an unfinished corrupt object
			} catch (Exception ex) {
				out.println(new StringBuilder("Bad class ").append(jc).toString());
				out.println(handleException(ex));
				continue;
			}
			
			String value = jobExt.getStringObjectData() ;
			// This is a case-sensitive substring match, and strings whose data cannot be read
			// (null) never match.
			if (value != null && value.contains(compareString)) {
				foundCount++;
				// include more output on the same line to make it easier to grep for the right thing
				bc.add(value+getObjectLink(jobExt, ""));
			}
		}
		// Each line starts with the string value, so ascending order sorts the matches by their
		// content.
		bc.displayAscending( out );
		out.println(new StringBuilder().append(foundCount).append(" objects found that match this criteria").toString());

	}
	
	/* (non-Javadoc)
	 * @see com.ibm.java.diagnostics.utils.ICommand#printDetailedHelp(java.io.PrintStream)
	 */
	@Override
	public void printDetailedHelp(PrintStream out) {
		out.println(" Format is !" + MY_COMMAND + " <address>|<string>");
		out.println("  If called with an address (eg 0x001a2b3c) information about that particular object will be displayed");
		out.println("  If called with a string then all java/lang/String objects that contain that string will be displayed");
	}

}
