/*
 * Turns the one dump file named on the command line into an XML file through a native routine.
 * main checks the argument count, then calls init, which loads the native library, opens the dump
 * as a Dump object and passes it to doJextract. init prints the first failure and returns false,
 * and main reports failure or success from that result. The steps must run in this order:
 * doJextract can only work once the library is loaded and a dump has been recognised.
 */
package com.ibm.jvm.j9.dump.extract;

import com.ibm.jvm.j9.dump.systemdump.Dump;

import java.io.File;
import java.io.FileNotFoundException;

/** Main jextract class - dump call declaration. 
 **/
public class Main {

	private Dump dump;
	/**
	 * Passed to System.loadLibrary, which maps this base name to the platform's library file name.
	 */
	private static final String j9libName = "j9jextract";
	private String dumpName;
	
	public static void main(String[] args) {
		
		if (args.length == 1) {
			
			Main main = new Main(args[0]);
			
			if (!main.init())
				System.out.println("jextract failed.");
			else
				System.out.println("jextract complete.");
				
		}
		else {
			
			// Zero arguments print only the usage line; two or more also print this note first.
			if (args.length > 1) System.out.println("Only 1 parameter expected.");
			
			printHelp();
				
		}
		
	}
	
	/** Prints jextract usage information 
	 **/
	private static void printHelp() {
		System.out.println("Usage: jextract [dump name]");
	}
	
	public Main() {
		super();
	}
	
	public Main(String dumpname) {
		this.dumpName = dumpname;
	}
	
	private boolean init() {
		
		String exception = null;
		
		/* Make sure the native library is loaded.
		 */
		try {
						
			System.loadLibrary(j9libName);
		}	
		catch (SecurityException e) {
			
			exception = "Security permissions don't allow required native library to be loaded.";
				
		}
		catch (UnsatisfiedLinkError e) {
			
			exception = "Native library " + j9libName + " cannot be found. Please check your path.";
			
		}
		catch (Exception e) {
			
			exception = "Unexpected exception occurred loading: " + j9libName;
			e.printStackTrace();
			
		}
		
		if (exception != null) {
			
			System.out.println("Error. " + exception);
			return false;
			
		}
		
		/* Now check dump file exists and get dump object class from name.
		 */
		System.out.println("Loading dump file...");

		try {
			
			dump = Dump.getDumptype(dumpName);
			
		}
		catch (FileNotFoundException e) {
			
			// The dump could not be opened, so the file is checked to report it as missing or as
			// unreadable.
			File f = new File(dumpName);
			if (false == f.exists()) {
				exception = "Could not find dump file: " + dumpName;
			}
			else if (false == f.canRead()) {
				exception = "Unable to read dump file (check permission): "  + dumpName;
			}
			else {
				exception = "Unexpected FileNotFoundException occurred opening: " + dumpName;
				e.printStackTrace();
			}
		}
		catch (Exception e) {
			
			exception = "Unexpected Exception occurred opening: " + dumpName;
			e.printStackTrace();
			
		}
		
		if (exception != null) {
			
			System.out.println("Error. " + exception);
			return false;
			
		}
		
		// A null result without an exception means the file opened but its dump type was not
		// recognised.
		if (dump == null) {
			
			System.out.println("Error. Dump type not recognised for dump: " + dumpName);
			return false;
			
		}
		
		System.out.println("Dump file successfully found. Running jextract...");
		
		// For example, a dump named core.dmp gives core.dmp.xml.
		String output = dumpName.concat(".xml");
		
		try {
			
			doJextract(dump, output);
			
		}
		catch (Exception e) {
			
			System.out.println(e.getMessage());
			System.out.println("Failure detected during jextract, see previous message(s).");
			return false;
			
		}
		catch (Error e) {
			
			System.out.println(e.getMessage());
			System.out.println("Failure detected during jextract, see previous message(s).");
			return false;
			
		}
			
		return true;
		
	}
	
	/** Runs jextract for the specified dump, writing the XML output to outputFile.
	 */
	public native void doJextract(Dump dump, String outputFile) throws Exception;
	
}
