/*
 * Implements the javaheaps command, which prints a fixed header and then passes every heap of the
 * dump's Java runtime to the inherited displayHeap routine with a one-space indent, reporting and
 * skipping any corrupt heap entry. The only argument honoured is detail, matched without regard to
 * case and passed on to displayHeap.
 */
package com.ibm.dtfj.tools.jdmpview.extensions;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.plugins.DTFJPlugin;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.CommandException;

import java.io.PrintStream;
import java.util.Iterator;

@DTFJPlugin( version = "1.*", runtime = true )
public class BasicJavaHeaps extends BaseIDDECommand {

	private static final String MY_COMMAND = "javaheaps";
	/**
	 * Reset to false at the start of every run so the flag never carries over from an earlier
	 * call.
	 */
	private boolean displayDetail;
	
	public BasicJavaHeaps() {
		// register the command
		addCommand(MY_COMMAND,"[detail]","Displays information about all the heaps - warning, [detail] lists all the objects");
	}
	
	public void run(String name, String[] arg1, IContext ccontext,
			PrintStream out) throws CommandException {
		
		if( initCommand( name, arg1, ccontext, out ) ){
			return;      // command completed
		}
		
		/* parse the input args */
		displayDetail = false;
		for (int i = 0; i < arg1.length; i++) {		
			// Arguments other than detail are ignored without any message.
			if ("detail".equalsIgnoreCase(arg1[i])) {	
				displayDetail = true;
			} 
		}
		
		out.println("Here are all the separate named heaps found in this JavaRuntime");
		out.println("The number and names of these heaps are dependent on the GC policy in force.");
		out.println("----------------------------------------------------------------------------");
		
		
		JavaRuntime javaRuntime = ctx.getRuntime();
		
		// Load heap information
		String leadingWS=" ";
		
		Iterator javaHeaps = javaRuntime.getHeaps();
		while( javaHeaps.hasNext() ){
			Object oHeap = javaHeaps.next();
			if( oHeap instanceof CorruptData ){
				out.println( "Couldn't get this Heap data from this dump. CorruptData: " + oHeap.toString() );
				continue;		
			}
			JavaHeap javaHeap = (JavaHeap) oHeap;
			displayHeap(javaHeap, leadingWS,displayDetail);
		}
		
		
	}

	@Override
	public void printDetailedHelp(PrintStream out) {
		out.println("Displays information about all the heaps - warning, [detail] lists all the objects");
	}

}
