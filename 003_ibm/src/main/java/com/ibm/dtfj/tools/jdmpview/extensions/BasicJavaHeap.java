/*
 * Implements the javaheap command, which finds one heap of the dump's Java runtime by name and
 * hands it to the inherited displayHeap routine. run first lets initCommand handle the call, then
 * reads the arguments and walks the runtime's heaps, reporting and skipping corrupt entries. It
 * shows only the first heap whose name matches, ignoring case, and prints nothing more if no heap
 * matches.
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
public class BasicJavaHeap extends BaseIDDECommand {

	private static final String MY_COMMAND = "javaheap";
	/**
	 * Reset to false at the start of every run, so a detail flag from an earlier call never
	 * carries over.
	 */
	private boolean displayDetail;
	
	public BasicJavaHeap() {
		// register the command
		addCommand(MY_COMMAND,"<heapName>[detail]","Displays information about the supplied heap - warning, [detail] lists all the objects");
	}
	
	public void run(String name, String[] arg1, IContext ccontext,
			PrintStream out) throws CommandException {
		
		if (initCommand(name, arg1, ccontext, out)) {
			return;      // command completed
		}
		
		/* parse the input args */
		displayDetail = false;
		String heapNameToDisplay = null;
		for (int i = 0; i < arg1.length; i++) {		
			if ("detail".equalsIgnoreCase(arg1[i])) {	
				displayDetail = true;
			} else {
				// Any argument other than detail is taken as the heap name, so with several such
				// arguments the last one wins.
				heapNameToDisplay = arg1[i];
			}
		}
		
		if (heapNameToDisplay==null) {
			printDetailedHelp(out);
			return;
		}
		
		JavaRuntime javaRuntime = ctx.getRuntime();
		
		// Load heap information
		String leadingWS="";
		
		Iterator javaHeaps = javaRuntime.getHeaps();
		while( javaHeaps.hasNext() ){
			Object oHeap = javaHeaps.next();
			if( oHeap instanceof CorruptData ){
				out.println( "Couldn't get this Heap data from this dump. CorruptData: " + oHeap.toString() );
				continue;		
			}
			JavaHeap javaHeap = (JavaHeap) oHeap;
			if (heapNameToDisplay.equalsIgnoreCase(javaHeap.getName())){
				displayHeap(javaHeap, leadingWS,displayDetail);
				// Stops after the first match, so a second heap with the same name is never shown.
				break;
			}

		}	
	}

	@Override
	public void printDetailedHelp(PrintStream out) {
		
		out.println("Format:  !javaheap <heapname> [detail]");
		out.println(" ");
		out.println("  eg.  !javaheap Default@a05dd80");
		out.println("    Will show all the extents of that particular heap");
		out.println(" ");
		out.println("  eg.  !javaheap Default@a05dd80 detail");
		out.println("    Will also show all the objects in that particular heap");
		out.println(" ");
		out.println("  To list all the heap names in use:   !javaheaps");
	
	}

}
