/*
 * Implements the javamonitor command, which looks up a monitor using the last argument as an
 * address. It first asks the runtime, adapted to JavaRuntimeExt1, for a system monitor at that
 * address. Only if none is found does it build an object from the same address and ask for that
 * object's monitor. A found monitor goes to the inherited displayMonitorDetail, and any earlier
 * arguments serve only as the name quoted in the not-found message.
 */
package com.ibm.dtfj.tools.jdmpview.extensions;

import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.java.JavaObjectExt1;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaRuntimeExt1;
import com.ibm.dtfj.java.extensions.DTFJExt1Adapter;
import com.ibm.dtfj.plugins.DTFJPlugin;
import com.ibm.java.diagnostics.core.NumberUtils;
import com.ibm.java.diagnostics.core.NumberUtilsException;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.CommandException;

import java.io.PrintStream;

@DTFJPlugin( version = "1.*", runtime = true )
public class BasicJavaMonitor extends BaseIDDECommand {

	private static final String MY_COMMAND = "javamonitor";
	
	public BasicJavaMonitor() 
	{
		// register the command
		addCommand(MY_COMMAND,"[<monitorClass>]<monitorAddress>|[<systemMonitorName>]<systemMonitorAddress>","Display the monitor detail for the object address specified");
	}

	public void run( 
			String name, 
			String[] args, 
			IContext ccontext,
			PrintStream out 
			) throws CommandException {
		
		if( initCommand( name, args, ccontext, out ) ){
			return;      // command completed
		}

		if( args.length == 0 ){
			printDetailedHelp(out);
			return;
		}
			
		long address=0;
		String addressString=null;
		String name1=null;
        try {
		    // Only the last argument is parsed as the address; a value NumberUtils cannot convert
		    // ends the command with its message and the help text.
		    address = NumberUtils.toLong(args[args.length-1]);
		    addressString=args[args.length-1];
        }
        catch (NumberUtilsException e) {
        	out.println( e.getMessage() );
        	printDetailedHelp(out);
        	return;
        }
     
    	StringBuffer sb=new StringBuffer();
    	for (int i=0;i<args.length-1;i++) {
    		 sb.append(args[i]).append(" ");
    	}
    	// Earlier arguments joined by single spaces form the name, which plays no part in the
    	// lookup and appears only in the not-found message; with a single argument it is empty.
    	name1=sb.toString().trim();

		JavaRuntime javaRuntime = ctx.getRuntime();
		
		JavaRuntimeExt1 javaRuntimeExt1 = (JavaRuntimeExt1) DTFJExt1Adapter.adapt(javaRuntime, JavaRuntimeExt1.class);
	
		boolean displayClassname=false;
		
		JavaMonitor javaMonitor = javaRuntimeExt1.getJavaMonitorForSystemMonitor(address);
		if (javaMonitor==null) {
			try {
				// The object lookup takes the original argument text rather than the parsed
				// number.
				JavaObjectExt1 jo = javaRuntimeExt1.createJavaObject(addressString);
				if (jo!=null) {
					javaMonitor = javaRuntimeExt1.getJavaMonitorForObject(jo);
					// The class name is shown only for an object monitor, never for a system
					// monitor.
					displayClassname=true;
				}
			} catch (Exception e) {
				out.println(handleException(e));
				out.println("");
				printDetailedHelp(out);	
				return;
			}
		}
		
		if(javaMonitor!=null) {
			String leadingWS="";
			displayMonitorDetail(javaMonitor,leadingWS,displayClassname);
		}else {
			out.println("Monitor not found. Searched for system and object monitors:");
			out.println(" - A System monitor with the name \""+name1+"\" was not found");
			out.println(" - The address "+addressString+" did not point to an object with an active monitor");
			out.println("");
			printDetailedHelp(out);	
		}
	}

	@Override
	public void printDetailedHelp(PrintStream out) {
		out.println("Format is !javamonitor <objectAddress>");
		out.println("       or !javamonitor <classname> <objectAddress>");
		out.println("       (The classname is actually ignored as the object address is all that is required)");
		out.println(" To display information about a system monitor:");
		out.println("       !javamonitor <monitorAddress>");
		out.println("       or !javamonitor <systemMonitorName> <monitorAddress>");
	}

}
