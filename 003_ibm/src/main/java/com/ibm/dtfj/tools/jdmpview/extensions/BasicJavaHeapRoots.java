/*
 * Implements the javaheaproots command, which reports the heap roots of the dump's Java runtime in
 * two passes: first the runtime-wide roots, then the roots held by each stack frame of each
 * thread. Each root is tallied by reachability into counter arrays. Unless summary is given, its
 * displayable text also goes into one of five BasicCollection buckets, printed in ascending order
 * either in full or with similar entries filtered. The buckets are reset and reused for the second
 * pass, and a closing summary prints the counts in right-aligned columns and totals them as strong
 * or weak.
 */
package com.ibm.dtfj.tools.jdmpview.extensions;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaReference;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.java.JavaThread;
import com.ibm.dtfj.plugins.DTFJPlugin;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.CommandException;

import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.Iterator;

@DTFJPlugin( version = "1.*", runtime = true )
public class BasicJavaHeapRoots extends BaseIDDECommand {

	/**
	 * Flag values passed as the second argument to decodeReachability: the summary rows pass
	 * FORMATTED, while the heap-root listing headers pass NOT_FORMATTED.
	 */
	private static final boolean FORMATTED=true;
	private static final boolean NOT_FORMATTED=false;
	private static final boolean MIXEDCASE=false;

	private static final String MY_COMMAND = "javaheaproots";	//this command			        

	public BasicJavaHeapRoots() {
		super();
		addCommand(MY_COMMAND,"","Displays all the heap roots (warning - long running");
	}
		
	/**
	 * Shared integer formatter that adds the locale's grouping separators; it is used both to
	 * print the counts and to measure their printed width.
	 */
	private static final NumberFormat NF = NumberFormat.getIntegerInstance();

	public void run(String command, String[] args, IContext context, PrintStream out)  throws CommandException 
	{	
		if (initCommand(command, args, context, out)) return;
		// Help is printed before the arguments are checked, so it appears even when the arguments
		// are then rejected.
		printDetailedHelp(out);               // always display the help first
		out.println("");
		
		/* parse the input args */
		boolean pSummary = false;
		boolean pDisplayAll = false;
		boolean pDetails=false;	// print roots in detail format

		for (int i = 0; i < args.length; i++) {		
			if (args[i].equalsIgnoreCase("summary")) {	
				pSummary = true;
			} else if (args[i].equalsIgnoreCase("displayall")) {
				pDisplayAll = true;
			} else if (args[i].equalsIgnoreCase("details")) {
				pDetails = true;
			} else {
				// Any unrecognised argument stops the command before anything is read from the
				// dump.
				out.println("Unknown arg: "+args[i]);
				return;
			}
		}			

		// summary suppresses the listings that displayall would expand, so the two together are
		// refused.
		if (pSummary && pDisplayAll) {
			out.println("Can't have summary and displayall");
			return;
		}
		
		JavaRuntime javaRuntime = ctx.getRuntime();
		
		/* root counters per reachability */
		int[] classRoots = new int[5];
		int[] objectRoots = new int[5];
		int[] threadRoots = new int[5];
		
		// One bucket per reachability value, indexed like the counter arrays above, so buckets and
		// counters both rely on the reachability constants running from 0 to 4; each root is filed
		// under the slot of its own reachability.
		BasicCollection[] basicCollectionClassAndObjectRoots = new BasicCollection[5];
		for (int i = 0; i < basicCollectionClassAndObjectRoots.length; i++) {
			basicCollectionClassAndObjectRoots[i] = new BasicCollection();
		}
		
				
		if (!pSummary) {
			out.println("                 Basic heap roots");
			out.println("                 ================");
		}

		//iterate through the heap roots
		Iterator javaHeapRoots = javaRuntime.getHeapRoots();
		while( javaHeapRoots.hasNext() ){
			Object oHeapRoot = javaHeapRoots.next();
			if( oHeapRoot instanceof CorruptData ){
				out.println( "Couldn't get this HeapRoot data from this dump. CorruptData: " + oHeapRoot.toString() );
				continue;
			}
			JavaReference javaReference = (JavaReference)oHeapRoot;
			
			int objectReachability;
			try {
				objectReachability = javaReference.getReachability();
			} catch (CorruptDataException e) {
				// A reachability that cannot be read is filed as UNKNOWN, which the final totals
				// count as strong.
				objectReachability = com.ibm.dtfj.java.JavaReference.REACHABILITY_UNKNOWN;
			}
			
			try {
				// Only targets that are a JavaClass or a JavaObject are counted; any other target
				// adds to no counter, though the root is still listed below.
				Object javaReferenceTarget = javaReference.getTarget();
					// record the counts
				if (javaReferenceTarget instanceof JavaClass) {
					classRoots[objectReachability]++;
				} else if (javaReferenceTarget instanceof JavaObject) {
					objectRoots[objectReachability]++;
				}
			} catch(Exception  e) {
				// A failure reading the target is reported but does not skip the root: it is still
				// added to its bucket below.
				out.println(handleException(e));
			}
			
			// In summary mode nothing is collected, so only the counts reach the final report.
			if (!pSummary) {			
					// add to collection for sorting later on
				basicCollectionClassAndObjectRoots[objectReachability].add(getDisplayableReference(javaReference,""));
			}
		}
		
		if (!pSummary) {
			if (pDisplayAll) {
				for (int i=0;i<basicCollectionClassAndObjectRoots.length;i++) {			
					out.println(decodeReachability(i, NOT_FORMATTED, MIXEDCASE));
					out.println("--------------------");
					if (basicCollectionClassAndObjectRoots[i].size()==0) {
						out.println("*None*");
					} else {
						// displayAscending lists every entry, duplicates included, which is what
						// displayall asks for.
						basicCollectionClassAndObjectRoots[i].displayAscending(out, pDetails);	
					}	
					out.println("");
				}
			} else {
					//filter similar roots and display them
				int start=4;  // substring start
				// These fixed values are passed unchanged to displayAscendingFilteringSimilar for
				// every bucket, here and in the thread-root listing.
				int endLen=1;  // subtring end length after start
				for (int i=0;i<basicCollectionClassAndObjectRoots.length;i++) {			
					out.println(decodeReachability(i, NOT_FORMATTED, MIXEDCASE));
					out.println("--------------------");
					if (basicCollectionClassAndObjectRoots[i].size()==0) {
						out.println("*None*");
					} else {
						basicCollectionClassAndObjectRoots[i].displayAscendingFilteringSimilar(out, pDetails,start,endLen,null);	
					}
					out.println("");
				}
			}
		}

		if (!pSummary) {
			out.println("                 Thread stacks heap roots");
			out.println("                 ========================");
		}

		// Fresh buckets replace the heap-root ones so the thread-root listing starts empty; no
		// counter is reset, because thread roots have their own array.
		for (int i = 0; i < basicCollectionClassAndObjectRoots.length; i++) {
			basicCollectionClassAndObjectRoots[i] = new BasicCollection();
		}
		
		Iterator javaThreads = javaRuntime.getThreads();
		
		while (javaThreads.hasNext()) {
			Object oCurrThread = javaThreads.next();
			// Corrupt threads, frames and roots are each reported and skipped, and the walk goes
			// on with the next one.
			if (oCurrThread instanceof CorruptData) {
				out.println("Not a JavaThread, CorruptData: "+oCurrThread.toString());
			} else {
				JavaThread jt = (JavaThread) oCurrThread;
				Iterator javaStackFrames = jt.getStackFrames();
				while(javaStackFrames.hasNext()) {
    				Object oCurrStackFrame = javaStackFrames.next();
     				if (oCurrStackFrame instanceof CorruptData) {
    					out.println("Not a JavaStackFrame, CorruptData: "+oCurrStackFrame.toString());
    				} else {
    					JavaStackFrame jsf = (JavaStackFrame) oCurrStackFrame;
    					Iterator javaHeapRootsStackFrame = jsf.getHeapRoots();
    					while(javaHeapRootsStackFrame.hasNext()) {
       						Object oCurrHeapRoot = javaHeapRootsStackFrame.next();
    						if( oCurrHeapRoot instanceof CorruptData ){
    							out.println( "Couldn't get this HeapRoot data from this stack frame. CorruptData: " + oCurrHeapRoot.toString() );
    							continue;
    						}
    						JavaReference javaReference2 = (JavaReference) oCurrHeapRoot;
   			
    						int threadReachability;
    						try {
    						  threadReachability = javaReference2.getReachability();
    						} catch (CorruptDataException e) {
    	    					threadReachability = com.ibm.dtfj.java.JavaReference.REACHABILITY_UNKNOWN;
    						}							
							// Unlike the first pass, every stack-frame root is counted here
							// whatever the type of its target.
							threadRoots[threadReachability]++;
							
							if (!pSummary) {
								basicCollectionClassAndObjectRoots[threadReachability].add(getDisplayableReference(javaReference2,""));
							}
    					}
    				}
				}
			}
		}
		
		if (!pSummary) {
			if (pDisplayAll) {
				for (int i=0;i<basicCollectionClassAndObjectRoots.length;i++) {			
					// The thread-root headers pass true, the FORMATTED value, to
					// decodeReachability, whereas the heap-root headers passed NOT_FORMATTED.
					out.println(decodeReachability(i, true, MIXEDCASE));
					out.println("--------------------");
					if (basicCollectionClassAndObjectRoots[i].size()==0) {
						out.println("*None*");
					} else {
						basicCollectionClassAndObjectRoots[i].displayAscending(out, pDetails);	
					}	
					out.println("");
				}
			} else {
				for (int i=0;i<basicCollectionClassAndObjectRoots.length;i++) {			
					out.println(decodeReachability(i, true, MIXEDCASE));
					out.println("--------------------");
					if (basicCollectionClassAndObjectRoots[i].size()==0) {
						out.println("*None*");
					} else {
						int start=4;  // substring start
						int endLen=1;  // subtring end length after start
						//filter similar roots and display them
						basicCollectionClassAndObjectRoots[i].displayAscendingFilteringSimilar(out, pDetails,start,endLen,null);	
					}	
					out.println("");
				}
			}
		}
				
		// The largest single count across all three arrays sets the width of the summary column.
		int maxNum = 0;
		for (int i = 0;i < 5; i++) {
			if (classRoots[i] > maxNum) {
				maxNum = classRoots[i];
			}
			if (objectRoots[i] > maxNum) {
				maxNum = objectRoots[i];
			}
			if (threadRoots[i] > maxNum) {
				maxNum = threadRoots[i];
			}
			
		}
		
		// Width is the printed length of the largest count plus one, so every number is
		// right-aligned with at least one space before it; for example, a largest count of 12345
		// formats as 12,345 in a locale that groups by thousands, giving a width of 7.
		int len = NF.format(maxNum).length();
		len++;
		
		/* print out summary of counts */
		out.println("");
		// Counts are per root reference, so a target reached by several roots, or by both a
		// runtime root and a stack-frame root, adds once for each.
		out.println("     Summary (Values include duplicates)");
		out.println("     ===================================");
		
		out.println("Class roots");
		out.println("-----------");
		for (int i=0;i<classRoots.length;i++) {			
			out.println(decodeReachability(i, FORMATTED, MIXEDCASE) + formatNum(classRoots[i],len));
		}
		
		out.println("");
		out.println("Object roots");
		out.println("------------");
		for (int i=0;i<objectRoots.length;i++) {
			out.println(decodeReachability(i, FORMATTED, MIXEDCASE)+ formatNum(objectRoots[i],len));
		}
		
		out.println("");
		out.println("Thread roots");
		out.println("------------");
		for (int i=0;i<threadRoots.length;i++) {
			out.println(decodeReachability(i, FORMATTED, MIXEDCASE)+ formatNum(threadRoots[i],len));
		}
		
		// The strong total takes the UNKNOWN and STRONG slots and the weak total takes the other
		// three, so every counted root falls in exactly one of the two totals.
		int totalStrongRoots = 0;
		totalStrongRoots += classRoots[com.ibm.dtfj.java.JavaReference.REACHABILITY_UNKNOWN];
		totalStrongRoots += classRoots[com.ibm.dtfj.java.JavaReference.REACHABILITY_STRONG];
		totalStrongRoots += objectRoots[com.ibm.dtfj.java.JavaReference.REACHABILITY_UNKNOWN];
		totalStrongRoots += objectRoots[com.ibm.dtfj.java.JavaReference.REACHABILITY_STRONG];
		totalStrongRoots += threadRoots[com.ibm.dtfj.java.JavaReference.REACHABILITY_UNKNOWN];
		totalStrongRoots += threadRoots[com.ibm.dtfj.java.JavaReference.REACHABILITY_STRONG];
		
		int totalWeakRoots=0;
		totalWeakRoots += classRoots[com.ibm.dtfj.java.JavaReference.REACHABILITY_WEAK];
		totalWeakRoots += classRoots[com.ibm.dtfj.java.JavaReference.REACHABILITY_SOFT];		
		totalWeakRoots += classRoots[com.ibm.dtfj.java.JavaReference.REACHABILITY_PHANTOM];
		totalWeakRoots += objectRoots[com.ibm.dtfj.java.JavaReference.REACHABILITY_WEAK];
		totalWeakRoots += objectRoots[com.ibm.dtfj.java.JavaReference.REACHABILITY_SOFT];		
		totalWeakRoots += objectRoots[com.ibm.dtfj.java.JavaReference.REACHABILITY_PHANTOM];
		totalWeakRoots += threadRoots[com.ibm.dtfj.java.JavaReference.REACHABILITY_WEAK];
		totalWeakRoots += threadRoots[com.ibm.dtfj.java.JavaReference.REACHABILITY_SOFT];		
		totalWeakRoots += threadRoots[com.ibm.dtfj.java.JavaReference.REACHABILITY_PHANTOM];
					
		out.println("");
		out.println("UNKNOWN and STRONG are considered STRONG roots");
		out.println("Total STRONG roots: "+NF.format(totalStrongRoots));
		out.println("");
		out.println("WEAK, SOFT and PHANTOM are considered WEAK roots");
		out.println("Total WEAK roots: "+NF.format(totalWeakRoots));
      
	}
	
	
	/**
	 * Right-aligns num in a field of length characters: it writes length spaces, appends the
	 * formatted number, then drops as many leading characters as the number has. For example, num
	 * 42 with length 7 builds 7 spaces plus 42, nine characters, and cutting the first two leaves
	 * five spaces then 42. A number longer than length would lose its leading digits, which run
	 * avoids by making length one more than the widest count.
	 */
	private static String formatNum(int num,int length) {      
		String result=NF.format(num);                            
		StringBuffer sb=new StringBuffer();
		for (int i=0;i<length;i++) {
			sb.append(" ");
		}
		sb.append(result);
		String s=sb.toString();
		int numLength=result.length();
		return s.substring(numLength);   
	}

	@Override
	public void printDetailedHelp(PrintStream out) {
		out.println("Displays all the heap roots (warning - long running)");
		out.println("");
		out.println("Format is !javaheaproots [[summary] | [displayall] [details]]");
		out.println(" e.g.");
		out.println(" !javaheaproots - will display all heap roots (duplicates removed)");
		out.println(" !javaheaproots summary - will display a summary of all heap roots");
		out.println(" !javaheaproots displayall - will display duplicates");
		out.println(" !javaheaproots details - will display all heap roots with details (duplicates removed)");
	}	                                                                    
}
