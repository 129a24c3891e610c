/*
 * Provides the javautilhashtable command. The single argument becomes a heap object,
 * JavaUtilHashtable.getHashtable reads its entries into a local Hashtable of key and value
 * objects, and each pair becomes a row of a three-column BasicTable. Keys and values are rendered
 * by their class: strings as their text, class objects as a link followed by the classNameString
 * field, and anything else as a plain link.
 */
package com.ibm.dtfj.tools.jdmpview.extensions.classspecific;

import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaObjectExt1;
import com.ibm.dtfj.java.JavaRuntimeExt1;
import com.ibm.dtfj.java.extensions.DTFJExt1Adapter;
import com.ibm.dtfj.plugins.DTFJPlugin;
import com.ibm.dtfj.tools.jdmpview.extensions.BaseIDDECommand;
import com.ibm.dtfj.tools.jdmpview.extensions.BasicTable;
import com.ibm.dtfj.tools.jdmpview.extensions.classspecific.helpers.JavaUtilHashtable;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.CommandException;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

@DTFJPlugin(version = "1.*", runtime = true)
public class BasicJavaUtilHashtable extends BaseIDDECommand {
	private static final String MY_COMMAND = "javautilhashtable";

	public BasicJavaUtilHashtable() {
		addCommand(MY_COMMAND, "<address>", "Display the elements of the java.util.Hashtable object at the supplied address");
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
		Hashtable results = JavaUtilHashtable.getHashtable(address);
		// An unreadable table shows as empty, as JavaUtilProperties treats it.
		if (results == null) results = new Hashtable();
		// The count line comes before the table, so an unreadable table shows "0 elements in
		// Hashtable" above an empty body.
		out.println(results.size() + " elements in Hashtable");
		BasicTable bit;
		bit = new BasicTable("Key", "=", "Value");
		Iterator<Map.Entry<JavaObjectExt1, JavaObjectExt1>> entrySet = results.entrySet().iterator();
		while ( entrySet.hasNext() ) {
			Map.Entry<JavaObjectExt1, JavaObjectExt1> entry = entrySet.next();
			JavaObjectExt1 key = entry.getKey();
			// getClassName returns null when the class cannot be read, so such a key falls through
			// to the plain-link branch of getDisplayableContent.
			String keyClassName = getClassName(key);
			String keyToDisplay = getDisplayableContent(keyClassName, key);

			JavaObjectExt1 value = entry.getValue();
			String valueClassName = getClassName(value);
			String valueToDisplay = getDisplayableContent(valueClassName, value);
 			// The "=" is its own column, matching the three headers given when the table was
 			// built.
 			bit.addRow(keyToDisplay, "=", valueToDisplay);
		}
		bit.displayData(out);
	}

	/**
	 * Class names are compared in slash form, as JavaClass.getName returns them. A null className
	 * matches neither test and yields a plain link. The Class branch adds a newline and a space,
	 * so the class name sits on its own indented line under the link.
	 */
	private String getDisplayableContent(String className, JavaObjectExt1 object) {
		String toDisplay;
		if( "java/lang/String".equals(className) ) {
			toDisplay = object.getStringObjectData();
		} else if( "java/lang/Class".equals(className) ) {
			toDisplay = getObjectLink(object) + "\n " + object.getFieldValue("classNameString");
			
		} else {
			toDisplay = getObjectLink(object);
		}
		return toDisplay;
	}

	/**
	 * Any exception from reading the class or its name is absorbed and turned into null, so one
	 * damaged entry does not abort the whole table.
	 */
	private String getClassName(JavaObjectExt1 object) {
		String className;
		try {
			JavaClass javaClass = object.getJavaClass();
			className = javaClass.getName();
		} catch (Exception e) {
			// class of the key or value could not be determined
			className = null;
		}
		return className;
	}

	@Override
	public void printDetailedHelp(PrintStream out) {
		out.println(" Format is !" + MY_COMMAND + " <address>");
	}
}
