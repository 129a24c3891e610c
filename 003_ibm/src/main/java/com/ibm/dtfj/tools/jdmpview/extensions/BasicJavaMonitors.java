/*
 * Implements the javamonitors command, which lists the monitors held in the dump's Java runtime.
 * It reads the optional "system" and "detail" words and always prints the help text first. It then
 * walks the runtime's monitors and wraps each one in a MonitorContainer. A monitor with no
 * associated object goes into a system set keyed by its own name, and any other monitor goes into
 * an object set keyed by its object's class name. Both sets are TreeSets, so they print in
 * comparison-string order: object monitors always, and system monitors only when "system" was
 * given. Each monitor prints as a detail block or as a one-line "!javamonitor" link.
 */
package com.ibm.dtfj.tools.jdmpview.extensions;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.plugins.DTFJPlugin;
import com.ibm.java.diagnostics.core.NumberUtils;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.CommandException;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

@DTFJPlugin(version = "1.*", runtime = true)
@SuppressWarnings({"unchecked", "rawtypes"})
public class BasicJavaMonitors extends BaseIDDECommand {
	private final static String MY_COMMAND = "javamonitors";

	public BasicJavaMonitors() {
		addCommand(MY_COMMAND, "[system] [detail]", "Display Java object monitors, optionally including details and optionally including system monitors");
	}

	public void run(String command, String[] args, IContext rawContext,
			PrintStream out) throws CommandException {
		if (initCommand(command, args, rawContext, out)) return;

		boolean displaySystemMonitors = false;
		boolean displayMonitorDetail = false;

		/*
		 * Simple command parsing.
		 */
		for (int i = 0; i < args.length; i++) {
			// Matching ignores case and unrecognised words are skipped silently, so "detail foo
			// SYSTEM" turns on both flags.
			if ("system".equalsIgnoreCase(args[i])) {
				displaySystemMonitors = true;
			} else if ("detail".equalsIgnoreCase(args[i])) {
				displayMonitorDetail = true;
			}  			
		}

		// Always display the usage explanation first
		printDetailedHelp(out);

		// Raw TreeSets order their entries through MonitorContainer.compareTo. Two containers with
		// an equal comparison string count as one entry, and only the first is kept.
		Collection systemMonitors = new TreeSet();
		Collection objectMonitors = new TreeSet();
		JavaRuntime runtime = ctx.getRuntime();
		// Used only in the system heading, which comes before any system monitor is printed.
		int systemMonitorCount = 0;

		// For every monitor build up a MonitorContainer object; the TreeSets keep them sorted
		for (Iterator javaMonitors = runtime.getMonitors(); javaMonitors.hasNext();) {
			Object oMonitor = javaMonitors.next();
			// A corrupt entry cannot be cast to JavaMonitor, so it is reported and left out of
			// both lists.
			if (oMonitor instanceof CorruptData) {
				out.println("Couldn't get this Monitor from this dump. CorruptData: " + oMonitor.toString());
				continue; // Can't do anything with a corrupt monitor so move to the next one
			}
			JavaMonitor javaMonitor = (JavaMonitor)oMonitor;
			JavaObject o = javaMonitor.getObject();
			try {
				// A null object is what marks a monitor as a system monitor here. Such a monitor
				// is keyed by its own name, because there is no object class to use.
				if (o == null) {
					systemMonitorCount += 1;
					systemMonitors.add(new MonitorContainer(javaMonitor, javaMonitor.getName()));
				} else {
					objectMonitors.add(new MonitorContainer(javaMonitor, javaMonitor.getObject().getJavaClass().getName()));
				}
			} catch (Exception e) {
				// A failure while reading a name or class drops only that monitor; the loop goes
				// on with the next one.
				out.println(handleException(e));
			}
		}

		// For every MonitorContainer in the list print up info
		String prefix = "";
		out.println("List of Object monitors:");
		out.println("------------------------");
		for (Iterator javaMonitors = objectMonitors.iterator(); javaMonitors.hasNext();) {
			MonitorContainer container = (MonitorContainer) javaMonitors.next();

			// Build up the classname of the object + a reference
			if (displayMonitorDetail) {
				// The third argument is true for object monitors and false for system monitors;
				// the same call appears again in the system loop below.
				displayMonitorDetail(container.getJavaMonitor(), prefix, true);
				out.println("");
			} else {
				StringBuffer sb = new StringBuffer(" !javamonitor ");
                sb.append(container.getName());
                sb.append(" ");
                // Object monitors were filed here only when getObject was non-null, so the
                // zero-address branch is reached only if a second call returns null.
                JavaObject jo = container.getJavaMonitor().getObject();
                if (jo != null) {
                	sb.append(NumberUtils.toHexStringAddr(jo.getID().getAddress()));
                } else {
                	sb.append(NumberUtils.toHexString(0L));
                }
				out.println(sb.toString());
			}
		}
		if (displaySystemMonitors) {
			out.println("");
			out.println(systemMonitorCount + " System monitors:"); 

			out.println("------------------------------");

			// For every MonitorContainer in the list print up info
			for (Iterator javaMonitors = systemMonitors.iterator(); javaMonitors.hasNext();) {
				MonitorContainer container = (MonitorContainer) javaMonitors.next();    		
				// Build up the name of the monitor + a reference
				if (displayMonitorDetail) {
					out.println(container.getName());
					displayMonitorDetail(container.getJavaMonitor(), prefix, false);
					
					out.println("-------------------------------------------------------------");
				} else {
					StringBuffer sb = new StringBuffer(" !javamonitor ");
	                sb.append(container.getName());
	                sb.append(" ");
					// A system monitor has no object, so its link uses the monitor's own ID
					// address, which was captured when the container was built.
					sb.append(NumberUtils.toHexStringAddr(container.getID().getAddress()));
					out.println(sb.toString());
				}
			}
		}
	}

	@Override
	public void printDetailedHelp(PrintStream out) {
		out.println("Format: !" + MY_COMMAND + " [system] [detail]");
		out.println(" The default is to list all the Object monitors");
		out.println(" Options:");
		out.println("  system - Also list the system monitors");
		out.println("  detail - List the detailed information about each monitor");
		out.println(" e.g.");
		out.println(" !" + MY_COMMAND + " system - will display system monitors as well as object monitors");
		out.println(" !" + MY_COMMAND + " detail - will display detail about each monitor");
		out.println(" !" + MY_COMMAND + " system detail - will display detail about each monitor including system monitors");
		out.println("");
		out.println("To show a list of all the java.util.concurrent.locks.ReentrantLock objects that are owned:");
		out.println(" !javautilconcurrentlocksreentrantlock owned");
		out.println("");
	}

	// Pairs a monitor with the display name used for sorting, and caches its ID and a comparison
	// string so that sorting does not call back into the dump.
	class MonitorContainer implements Comparable {
		private JavaMonitor mon;
		private String name;
		private ImagePointer id;
		private String comparisonString;

		/**
		 * The comparison string is the name followed by the address in decimal. For example, name
		 * "java/lang/Object" at address 4096 gives "java/lang/Object4096". Addresses compare as
		 * text, so "...4096" sorts before "...512".
		 */
		private MonitorContainer(JavaMonitor mon, String name) {
			this.mon = mon;
			this.name = name;
			this.id = mon.getID();
			StringBuffer sb = new StringBuffer(name);
    		sb.append(this.id.getAddress());
			comparisonString = sb.toString();
		}

		public String getName() { return name; }
		public JavaMonitor getJavaMonitor() { return mon; }
		public String getComparisonString() { return comparisonString; }
		public ImagePointer getID() { return this.id; }

		/**
		 * Casts without a check, so comparing against anything other than a MonitorContainer
		 * throws ClassCastException.
		 */
		public int compareTo(Object o) {
			MonitorContainer arg = (MonitorContainer)o;
			return comparisonString.compareTo(arg.getComparisonString());
		}
	}

}
