/*
 * Implements the dump console's base commands: SET, the DISPLAY family (system, memory map,
 * memory, thread, process), HELP, FIND/FINDNEXT/FINDPTR and WHATIS. The syntax table maps each
 * verb and modifier, with abbreviations, to a handler method. Handlers read the inherited
 * paramString, verbModifier, seperator and theDump fields and write through cpr.output. Most of
 * them then set forcedEnd. Commands share state through DvUtils settings keys such as ASID, PID,
 * THREAD, FORMATAS and FINDNEXT: FIND stores a FINDNEXT string that findNext replays. DISPLAY
 * INT/LONG/POINTER append a length and format to paramString and reuse displayMemory, which shares
 * formatMemory with findInMemory.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvLoaded;
import com.ibm.jvm.dump.format.DvMemRanges;
import com.ibm.jvm.dump.format.DvModule;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvRas;
import com.ibm.jvm.dump.format.DvRegister;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
How to write a CommandPlugin for Dveloper
<p>
Very simple here. Here are the steps to produce a command plugin so that you may get this new command
in front of your application flows. This is all it takes to create - we will not cover how to get it built and deployed here:
<ol>
<li>Make the class extend CommandPlugin - only need to implement a few methods
<li>Make the pluginName method - register your plugin with a name for it
<li>Implement the getSyntax method - this tells us what verb/command and modifiers this plugin has
<li>Write a method for each command you create in the syntax - to format the data for display.
You will be passed the modifier for your verb/command so you can decide what to display
</ol>
</P>
**/
public class DvBaseCommands extends CommandPlugin {
	/**
	 * These four statics are only ever cleared together, by reset().
	 */
	private static String prevVerb = null;
	private static String prevModifier = null;
	private static String prevParms = null;
	private static String prevSeperator = null;

	/**
	 * Each entry has five comma-separated fields: verb, verb abbreviation, modifier, modifier
	 * abbreviation and handler method name. A blank modifier pairs with the bare verb and * with
	 * any modifier, so plain SET maps to showSettings while SET with any modifier maps to
	 * setValue.
	 */
	private static String[] commandsSupported = new String[]{
		"SET,SET, , ,showSettings",
		"SET,SET,*,*,setValue",
		"DISPLAY,DIS,SYSTEM,SYS,displaySystem",
		"DISPLAY,DIS,MMAP,MMAP,displayMMAP",
		"DISPLAY,DIS,MEMORY,MEM,displayMemory",
		"DISPLAY,DIS,THREAD,T,displayThread",
		"DISPLAY,DIS,INT,I,displayInt",
		"DISPLAY,DIS,LONG,L,displayLong",
		"DISPLAY,DIS,POINTER,P,displayPtr",
		"DISPLAY,DIS,PROCESS,PROC,displayProcess",
		"HELP,?, , ,displayHelp",
		"HELP,?,*,*,displayHelp",
		"FINDNEXT,FN, , ,findNext",
		"FINDPTR,FP,*,*,findPointer",
		"FIND,FIND,*,*,findInMemory",
		"WHATIS,W,*,*,whatIs"
 };


/**
	Here is the only registration required in Developer to get your new plugin registered 
@return pluginName: A meaningful name is a good idea
**/
	public String pluginName() {
		return "Base Support commands Plugin";
	}

/**
Read a assumed dump into the Developer console.
@param fileName - file name for the dump we seek to open
@param messages - A vector for the output. 
**/
private void setDump(String fileName, Vector messages) {
	// findDumpPlugin yields null when no dump plugin accepts the file, and only the failure
	// message is then shown.
	DvDump newDump = DvUtils.findDumpPlugin(fileName);

	if (null == newDump) {
		cpr.output("Dump open failure!!!!");
	} else {
		cpr.output("Dump successfully opened\n\n");
		newDump.getAddressSpaces();
		// Dv<suffix>.properties names the supplemental plug-ins for this kind of dump; they are
		// loaded before the plug-ins are told of the dump.
		DvConsole.theDump = newDump;
		DvConsole.supplementalP = DvUtils.findPropertiesFile("Dv" + DvUtils.getSuffix() + ".properties");
		// Command plugins are reloaded and the command set rebuilt only when the supplemental
		// properties name CommandPlugins.
		if (null != DvUtils.getSuppProperty("CommandPlugins")) {
			DvConsole.commandPlugins = DvUtils.findCommandPlugins(true, messages);
			DvConsole.refreshCommands();
		}
		// This runs after any plugin reload, so newly loaded plugins also receive the dump.
		DvConsole.setTheDump(newDump, messages, fileName);
		DvUtils.setValue("DUMP", fileName);
	}
}

/**
Redirect the output stream to going to a FILE
**/
private void setOutput(String fileName) {
	// "*" restores the console's original System.out instead of naming a file.
	if (fileName.trim().equals("*")) {
		PrintStream old = System.out;
		System.setOut(DvConsole.getOriginal_output());
		// The replaced stream is closed only when it is not the original console stream, so a
		// previous redirect file is released but the console never is.
		if (old != DvConsole.getOriginal_output()) {
			old.close();
		}
		cpr.output(" Output stream redirected to original (System.out)");
	} else {
		try {
			// The file is opened for append, and the PrintStream autoflushes. If the open fails,
			// System.out has not yet been replaced and the current output is kept.
			FileOutputStream s = new FileOutputStream(fileName,true);
			PrintStream p = new PrintStream(s,true);
			PrintStream old = System.out;
			java.lang.System.setOut(p);
			if (old != DvConsole.getOriginal_output()) {
				old.close();
			}
			cpr.output(" Output stream: "+fileName);
		} catch (FileNotFoundException e) {
			cpr.output(" Invalid output stream: "+fileName);
		} catch (SecurityException e) {
			cpr.output(" Unable to write to: "+fileName);
		}
	}
}

/**
Redirect the error stream to going to a FILE
**/
private void setError(String fileName) {
	// Mirrors setOutput for System.err: "*" restores the original error stream, any other value
	// appends to the named file, and only a non-original previous stream is closed.
	if (fileName.trim().equals("*")) {
		PrintStream old = System.err;
		System.setErr(DvConsole.getOriginal_error());
		if (old != DvConsole.getOriginal_error()) {
			old.close();
		}
		cpr.output(" Error stream redirected to original (System.err)");
	} else {
		try {
			FileOutputStream s = new FileOutputStream(fileName,true);
			PrintStream p = new PrintStream(s,true);
			PrintStream old = System.err;
			java.lang.System.setErr(p);
			if (old != DvConsole.getOriginal_error()) {
				old.close();
			}
			cpr.output(" Error stream: "+fileName);
		} catch (FileNotFoundException e) {
			cpr.output(" Invalid error stream: "+fileName);
		} catch (SecurityException e) {
			cpr.output(" Unable to write to: "+fileName);
		}
	}
}


	/**
	 * Lists one line per memory range, with the start address in hex and the length in decimal.
	 */
	public void displayMMAP() {
		DvAddressSpace space = null;

		if (null != theDump) {
			// The first address space is used whatever the ASID setting holds.
			space = theDump.getAddressSpaces()[0];  //need to find the asid here        ???
			DvMemRanges[] ranges = space.getMemRanges();

			if (null != ranges) {
				String[] os_tag = new String[ranges.length];
				long[] address = new long[ranges.length];
				String a = "\nMemory Map Table\n================";

				for (int i = 0; i < ranges.length; i++) {
					DvAddress tempAddress = ranges[i].addressStart();
					String s = tempAddress.convertToHex();
					a = a + "\nAddress:" + ranges[i].addressStart().convertToHex() + "   " + "Length :" + ranges[i].length();
				}

				cpr.output(a);
			} else {
				cpr.output("!!! Error finding memory map array");
			}
		} else {
			cpr.output("Unable to comply as no Dump opened yet");
		}
		// forcedEnd is set on every path, including when no dump is open.
		forcedEnd = true;
	}

/** 
Mandatory implementation of Plugin base class
@return command syntax from static local variable
**/
	public String[] getSyntax() {
		return commandsSupported;
	}


	public void displayProcess() {
		Vector output = new Vector();
		String localModifer = null;

		Vector idVector = new Vector();

		output.add("\nProcess Information\n===================");
		try {
			// A null paramString raises NullPointerException here, which leaves localModifer null
			// and selects the PID-filtered listing.
			localModifer = paramString.toUpperCase().trim();
		} catch (NullPointerException e) {
		}

		if (null == theDump) {
			cpr.output(" No dump identified yet");
			forcedEnd = true;
			return;
		}

		int arch = theDump.getArchitecture();

		try {
			// An architecture code outside the description table is shown as its raw number
			// instead of failing the command.
			output.add("Architecture: " + DvDump.ARCHITECTURE_DESCRIPTION[arch]);
		} catch (ArrayIndexOutOfBoundsException e) {
			output.add("Architecture: Unexpected architecture value(" + arch + ")");
		}

		DvAddressSpace[] spaces = theDump.getAddressSpaces();
		String pid = DvUtils.getValue("PID");

		for (int i = 0; i < spaces.length; i++) {
			DvProcess[] pt = spaces[i].getProcesses();

			for (int j = 0; j < pt.length; j++) {

				// "*" lists every process in every address space. No modifier lists only the
				// process whose id equals the PID setting. Any other modifier matches nothing, so
				// only the architecture line is shown.
				if (
					((null != localModifer) && (localModifer.equals("*")))
						|| ((null == localModifer) && (pt[j].id().equals(pid)))) {
					output.add(
						"\n\nAddressSpace: "
							+ spaces[i].id()
							+ "   Process: "
							+ pt[j].id());
					output.add("Signal      : " + pt[j].getSignal() + "............\n");

					DvThread[] threads = pt[j].getThreads();

					for (int k = 0; k < threads.length; k++) {
						// Threads that are not Java threads have no execution environment address
						// to print.
						if (false == threads[k].isJava()) {
							output.add(
								"Thread: "
									+ threads[k].id()
									+ "  Not a java thread");
						} else {
							output.add(
								"Thread: "
									+ threads[k].id()
									+ "  ExecEnv: "
									+ threads[k].eeAddress().convertToHex());
						}
					}

					addEnvironment(theDump, spaces[i], output);

					DvLoaded lda = null;

					// Only Error is caught here. A failure inside getLoaded therefore falls
					// through to the "no loaded information" banner instead of ending the listing.
					try {
						lda = pt[j].getLoaded();
					} catch (Error e) {
					}
					if (null != lda) {
						output.add(lda);
					} else {
						output.add(
							" ===================================================\n"
								+ " --- No loaded information for this process ---\n"
								+ " ===================================================");
					}
				}
			}
		} //each address space
		output.add("\n");
		cpr.output(output);
		forcedEnd = true;
	 } //displayProcess

	private void addEnvironment(DvDump dump, DvAddressSpace space, Vector output) {
		try {
			// Reads the jvm_ras_t structure at the RAS address and takes the pointer stored in
			// ras.data.envPtr. The loop below then walks that table of string pointers.
			DvRas theRas = dump.getRas();

			output.add("\nEnvironment Variables\n" + "=====================\n");
			CTypeObject ras = new CTypeObject("jvm_ras_t", theRas.jvmRas, space);
			DvAddress nextEnv = new DvAddress(ras.getField("ras.data.envPtr").getValue());
			DvAddress nextEnvValue = space.readPointer(nextEnv);

			// Walks the pointer table one pointer size at a time and stops at a null or zero
			// entry. Each string is decoded from at most 1024 bytes.
			while ((null != nextEnvValue) && (0 != nextEnvValue.getAddressAsLong())) {
				String envText = DvUtils.getStringFromBytes(space.readBytes(nextEnvValue, 1024));

				nextEnv.offsetBy(space.pointerSize());
				nextEnvValue = space.readPointer(nextEnv);
				output.add(envText);
			}

		} catch (Exception e) { //silently
		}
	}

	/**
	 * Collects the summary lines into a vector and prints them in one call.
	 */
	public void displaySystem() {
		Vector output = new Vector();
		displaySystem(output);
		cpr.output(output);
		forcedEnd = true;
	} //displaySystem

	/** The system summary lines, added to output. */
	public void displaySystem(Vector output) {
		// Falls back to the console's current dump and caches it in this plugin when none has been
		// set here yet.
		if (null == theDump) {
			theDump = DvConsole.theDump;
		}
		if (null != theDump) {
			output.add("\n   System Summary\n   ==============\n");
	
			int arch = theDump.getArchitecture();
	
			try {
				output.add("  " + DvDump.ARCHITECTURE_DESCRIPTION[arch]);
			} catch (ArrayIndexOutOfBoundsException e) {
				// An unknown code is shown as entry 0 of the description table followed by the raw
				// value in brackets. The system and subsystem lines below do the same.
				output.add("  " + DvDump.ARCHITECTURE_DESCRIPTION[0] + " (" + arch + ")");
			}
	
			DvAddressSpace[] asid = theDump.getAddressSpaces();
			int numAsid = asid.length;
	
			output.add("  Number of Address Spaces: " + numAsid);
	
			int procCount = 0;
	
			// The process count is summed across all address spaces, not just the one selected by
			// ASID.
			for (int i = 0; i < numAsid; i++) {
				procCount += asid[i].getProcesses().length;
			}
	
			output.add("  Number of Processes     : " + procCount);
	
			int ost = theDump.getSystemType();
	
			try {
				output.add("  System                  : " + DvDump.SYSTEM_DESCRIPTION[ost]);
			} catch (ArrayIndexOutOfBoundsException e) {
				output.add("  System                  : " + DvDump.SYSTEM_DESCRIPTION[0] + " (" + ost + ")");
			}
	
			int ss = theDump.getSubSystemType();
	
			try {
				output.add("  SubSystem               : " + DvDump.SUBSYS_DESCRIPTION[ss]);
			} catch (ArrayIndexOutOfBoundsException e) {
				output.add("  SubSystem               : " + DvDump.SUBSYS_DESCRIPTION[0] + " (" + ss + ")");
			}
	
			// The processor and current-process lines are fixed "?" placeholders.
			output.add("  Processor (number)      : " + "?" + "(" + "?" + ")");
			output.add("  Processor subtype       : " + "?");
			output.add("  Current process id      : " + "?");
		} else {
			output.add("\n Unable to comply - no Dump yet accessed\n");
		}
	}

	/** The current address space, process, thread and JVM, as the viewer's status line shows them. */
	public static String asidState() {
		// A setting that getValue returns as null appears as the text "null" through string
		// concatenation.
		return "ASID=" + DvUtils.getValue("ASID") + " PID=" + DvUtils.getValue("PID")
			+ " THREAD=" + DvUtils.getValue("THREAD") + " JVM=" + DvUtils.getValue("CURRJVM");
	}

	/** The setters below take the chosen id from paramString, as SET ASID= etc. do. */
	public void setASID() {
		// setASID, setPID and setThread store paramString unchanged, including a null value.
		DvUtils.setValue("ASID", paramString);
	}

	public void setPID() {
		DvUtils.setValue("PID", paramString);
	}

	public void setThread() {
		DvUtils.setValue("THREAD", paramString);
	}

	public void setCurrentJvm() {
		// The 0x prefix is stripped, so CURRJVM always holds bare hex digits.
		DvUtils.setValue("CURRJVM", DvUtils.remove0x(paramString));
	}

	public void displayMemory() {
		DvUtils.trace(" Entry: displayMemory (" + paramString + ")", 0, false);
		String localModifer = null;
		String localFormat = null;

		Vector parms = new Vector();

		try {
			// The parameters are uppercased before use, so the optional format letter is always
			// compared as I, L or P.
			localModifer = paramString.toUpperCase().trim();
		} catch (NullPointerException e) {
		}

		if (validateDisDump(localModifer)) {
			// The string is tokenized again here. validateDisDump only checks it and does not
			// return the tokens.
			StringTokenizer tk = new StringTokenizer(localModifer, ",");
			String startAddress = null;

			if (0 != tk.countTokens()) {
				startAddress = tk.nextToken();
			}
			if (null != startAddress) {
				parms.add(startAddress);
				while (tk.hasMoreTokens()) {
					parms.add(tk.nextToken());
				}
			}
			// With only an address given, the length defaults to 256 bytes.
			if (parms.size() == 1) {
				parms.add("256");
			}
			if (parms.size() == 3) {
				localFormat = (String) parms.elementAt(2);
			}


			// A leading @ means the dump is shown indirectly. The pointer stored at the given
			// address becomes the start address.
			if ('@' == startAddress.charAt(0)) {
				String pointerAddress = startAddress.substring(1);
				long startAddValue = 0;

				try {
					startAddValue = DvUtils.hexToLong(pointerAddress);
				} catch (NumberFormatException e) {
					cpr.output("Invalid Address Specified");
					forcedEnd = true;
					return;
				}

				DvAddress a = theDump.getAddressSpaces()[0].createAddress(startAddValue); //??needs some real work to get correct ASID ???

				byte[] b = null;
				// The pointer width follows the dump architecture: 8 bytes on 64-bit, otherwise 4.
				// Little-endian bytes pass through convertToBigEndian before being turned into a
				// hex string.
				if (true == DvUtils.is64BitSystem(theDump.getArchitecture())) {
					try {
						b = theDump.getAddressSpaces()[0].readBytes(a, 8);
					} catch (DvAddressException e) {
					}
					if ((b != null)
						&& (8 == b.length)
						&& (
							false
								== DvUtils.isBigEndian(theDump.getArchitecture()))) {
						startAddress = DvUtils.bytesToHexString(DvUtils.convertToBigEndian(b));
					} else if ((b != null) && (8 == b.length)) {
						startAddress = DvUtils.bytesToHexString(b);
					}
				} else {
					try {
						b = theDump.getAddressSpaces()[0].readBytes(a, 4);
					} catch (DvAddressException e) {
					}
					if ((b != null)
						&& (4 == b.length)
						&& (
							false
								== DvUtils.isBigEndian(theDump.getArchitecture()))) {
						startAddress = DvUtils.bytesToHexString(DvUtils.convertToBigEndian(b));
					} else if ((b != null) && (4 == b.length)) {
						startAddress = DvUtils.bytesToHexString(b);
					}
				}
				// An unreadable pointer location ends the command here.
				if (b == null) {
					cpr.output("Not a viewable address following @");
					forcedEnd = true;
					return;
				}
			}

			startAddress = DvUtils.remove0x(startAddress);
			long startAddValue = 0;
			try {
				startAddValue = DvUtils.hexToLong(startAddress);
			} catch (NumberFormatException e) {
				cpr.output("Invalid Address Specified");
				forcedEnd = true;
				return;
			}
			Integer parmInt = null;
			try {
				parmInt = new Integer((String) parms.elementAt(1));
			} catch (Exception e) {
				parmInt = new Integer(256);
			}

			// Reads are made only from the first address space, whatever the ASID setting holds.
			DvAddress a = theDump.getAddressSpaces()[0].createAddress(startAddValue); //??needs some real work to get correct ASID ???

			byte[] b = null;
			try {
				b = theDump.getAddressSpaces()[0].readBytes(a, parmInt.intValue());

				if (b == null) {
					cpr.output("Not a viewable address");
					forcedEnd = true;
					return;
				}

				// readBytes can return fewer bytes than asked when a memory range ends. The loop
				// reads again from the next address and appends until the length is met or a read
				// returns null or throws. For example, asking 256 bytes with 100 readable retries
				// at start+100 for 156.
				if (b.length < parmInt.intValue()) {
					boolean done = false;
					int missing = parmInt.intValue() - b.length;
					while (!done) {
						byte[] b2 = null;
						try {
							b2 = theDump.getAddressSpaces()[0].readBytes(new DvAddress(startAddValue + b.length), missing);
						} catch (DvAddressException e) {
							done = true;
						}
						if (null != b2) {
							byte[] c = new byte[b.length + b2.length];

							for (int i = 0; i < b.length; i++) {
								c[i] = b[i];
							}
							for (int j = 0; j < b2.length; j++) {
								c[j + b.length] = b2[j];
							}
							b = c;
							missing = parmInt.intValue() - b.length;
							if (missing <= 0) {
								done = true;
							}
						} else {
							done = true;
						}
					}
				}
			} catch (DvAddressException e) {
			}

			if (b == null) {
				cpr.output("Not a viewable address");
				forcedEnd = true;
				return;
			}
			// Records the resolved start address, after @ handling and 0x removal, and the length
			// on the console.
			DvConsole.setLastDisMem(startAddress, parmInt);

			if (null == localFormat) {
				// OS/390 dumps are formatted as EBCDIC text, unless FORMATAS overrides this inside
				// formatMemory.
				Vector toOut = formatMemory(startAddValue, b, (true == (DvDump.SYSTEM_IS_OS390 == theDump.getSystemType())));
				if (null != toOut) {
					cpr.output(toOut);
				}
			} else {
				if (localFormat.equals("I")) {
					int i = 0;
					try {
						i = theDump.getAddressSpaces()[0].readInt(a);
					} catch (DvAddressException e) {
					}
					cpr.output(" Memory as Integer: " + i);
				}
				if (localFormat.equals("L")) {
					long l = 0;
					try {
						l = theDump.getAddressSpaces()[0].readLong(a);
					} catch (DvAddressException e) {
					}
					cpr.output(" Memory as Long: " + l);
				}
				if (localFormat.equals("P")) {
					try {
						long l = 0;
						// The pointer is read as a long on 64-bit dumps and as an int otherwise,
						// then printed in hex.
						if (true == DvUtils.is64BitSystem(theDump.getArchitecture())) {
							l = theDump.getAddressSpaces()[0].readLong(a);
						} else {
							l = theDump.getAddressSpaces()[0].readInt(a);
						}
						cpr.output(" Memory as Pointer: " + Long.toHexString(l));
					} catch (DvAddressException e) {
					}
				}
			}
			forcedEnd = true;
			DvUtils.trace(" Exit: displayMemory (" + paramString + ")", 0, false);
			return;
		}
		forcedEnd = true;
	}

	public void displayInt() {
		String t = paramString;

		setParamString(paramString + ",4,I");
		displayMemory();
		setParamString(t);
	}

	public void displayLong() {
		String t = paramString;

		// Same as displayInt with an 8-byte length and the L format.
		setParamString(paramString + ",8,L");
		displayMemory();
		setParamString(t);
	}

	public void displayPtr() {
		String t = paramString;
		// The 8-byte length only bounds the bytes read. The pointer itself is read at the
		// architecture's width in displayMemory.
		setParamString(paramString + ",8,P");
		displayMemory();
		setParamString(t);
	}

	//Mandatory implementations of base clase - otherwise its optional --- but what fun would no help be ?????
	public String help() {
		return null;
	}

	public String help(String cmdModifier) {
		return null;
	}

	public String[] guiPopupSyntax() {
		return null;
	}

/***
Get and format help from the extension properties file ... they start Upper case and has modifier following
** ('General','Memory' etc)
***/
	public void displayHelp() {
		Vector messages = new Vector();
		// The help key is "GeneralHelp" with no modifier, otherwise the uppercased modifier plus
		// "Help". For example, HELP memory looks up MEMORYHelp in DvBaseCommands.properties.
		messages.add(DvUtils.getMultiplePropertyValues((null == verbModifier ? "GeneralHelp" : verbModifier.toUpperCase() + "Help"), "DvBaseCommands.properties"));
		// General help also appends the generic help of three other command classes.
		if (null == verbModifier) {
			messages.add(DvBaseFmtCmds.getGenericHelp());
			messages.add(DvClassCommands.getGenericHelp());
			messages.add(DvObjectsCommands.getGenericHelp());
		}
		cpr.output(messages);
		forcedEnd = true;
	}

	public void setValue() {
		Vector msgs = new Vector();

		// With no value, an "=" separator stores an empty setting. Any other separator except a
		// space or null is reported as an error. Otherwise the current value is shown.
		if (null == paramString) {
			if (null != seperator && seperator.equals("=")) { // User wants it empty
				DvUtils.setValue(verbModifier, "");
			} else {
				if (null != seperator && !seperator.equals(" ")) {
					msgs.add("\n *** ERROR ***\nInvalid seperator between verb and modifier ("+ seperator + ")\n"	+ " *** ERROR ***\n\n");
				} else {
					msgs.add(" " + verbModifier + "=" + DvUtils.getValue(verbModifier));
				}
			}
		} else {
			// DUMP, OUTPUT/OUT and ERROR/ERR trigger their side effects before the value is
			// stored.
			if (verbModifier.toUpperCase().equals("DUMP")) {
				setDump(paramString, msgs);
			}

			if ((verbModifier.toUpperCase().equals("OUTPUT")) || verbModifier.toUpperCase().equals("OUT")) {
				setOutput(paramString);
			}

			if ((verbModifier.toUpperCase().equals("ERROR")) || (verbModifier.toUpperCase().equals("ERR"))) {
				setError(paramString);
			}

			// Every modifier is stored under its name as typed, including DUMP after a failed
			// open.
			DvUtils.setValue(verbModifier, paramString);

			// The format file loads after the setting is stored, so loadFormatFile runs with the
			// new value in place.
			if (verbModifier.toUpperCase().equals("FORMATFILE")) {
				DvUtils.loadFormatFile(msgs);
			}
		}
		cpr.output(msgs);
		forcedEnd = true;
	}

/** 
Display current settings.
**/
	public void showSettings() {
		String currentPropertyName = null;

		// Every property name known to DvUtils is listed with its current value.
		Enumeration e = DvUtils.getPropertyNames();
		String disp = "\nCurrent Settings\n================";

		while (e.hasMoreElements()) {
			currentPropertyName = (String) e.nextElement();
			disp += "\n" + currentPropertyName + " = " + DvUtils.getValue(currentPropertyName);
		}
		cpr.output(disp);
		forcedEnd = true;
	}

/** 
Main method called for Threads.
Check which passings variables are being accessed - and call the private displayThread as necessary.
Keys ASID and PID are used to give correctly scoped displays
**/
	public void displayThread() {
		Vector output = new Vector();

		if (null == theDump) {
			output.add("\nUnable to comply as no dump open yet\n");
		} else {
			String threadId = DvUtils.getValue("THREAD");
			String ASID = DvUtils.getValue("ASID");
			String PID = DvUtils.getValue("PID");

			// Without a parameter, the THREAD setting is used. Null, "-1" and the empty string are
			// rejected.
			if (null == paramString) {
				if (
					(null != threadId)
						&& (false == threadId.equals("-1"))
						&& (false == threadId.equals(""))) {
					displayThread(ASID, PID, threadId);
				} else {
					output.add(" THREAD value not good (use SET THREAD=)");
				}
			} else {
				// A parameter overrides the THREAD setting, and "*" selects every thread of the
				// current process.
				displayThread(ASID, PID, paramString);
			}
		}
		output.add("\n");
		cpr.output(output);
		forcedEnd = true;
	}

/** 
Private call to the displayThread work
**/
	private void displayThread(String ASID, String PID, String threadId) {
		Vector output = new Vector();

		// The header is skipped for "*" because each recursive call prints its own header for its
		// thread.
		if (false == threadId.equals("*")) {
			output.add("\nInfo for thread - " + threadId);
			output.add("==========================");
		}
		// ASID and PID must both be set to something other than null, "-1" or empty before any
		// lookup.
		if (
			(null == ASID)
				|| (null == PID)
				|| (ASID.equals("-1"))
				|| (PID.equals("-1"))
				|| (ASID.equals(""))
				|| (PID.equals(""))) {
			output.add(" ASID/PID values not good (use SET ASID/PID=)");
		} else {
			DvAddressSpace as = null;
			DvProcess theProcess = null;

			as = DvUtils.findAsid(theDump, ASID);
			// When the address space or process is not found, only the header is printed and no
			// message explains why.
			if (null != as) {
				theProcess = DvUtils.findProc(theDump, PID, as);

				if (null != theProcess) {
					if (threadId.equals("*")) { //display all threads
						DvThread[] allThreads = theProcess.getThreads();
	
						if (null != allThreads) {
							for (int i = 0; i < allThreads.length; i++) {
								// Recurses with each thread id, so each thread is printed through
								// its own cpr.output call.
								displayThread(ASID, PID, allThreads[i].id());
							}
						}
					} else {
						DvThread theThread = DvUtils.findThread(theDump, threadId, as, theProcess);
		
						if (null != theThread) {
							output.add("  Id     : " + theThread.id());
							output.add("  ExecEnv: " + theThread.eeAddress().convertToHex());
							DvRegister[] theRegisters = null;

							// As in displayProcess, only Error is caught, and a failure reads as
							// "no register data".
							try {
								theRegisters = theThread.getRegisters();
							} catch (Error e) {
							}

							if (null != theRegisters) {
								for (int i = 0; i < theRegisters.length; i++) {
									output.add(theRegisters[i].getStringValue());
								}
							} else {
								output.add("\n  --- No register data for this thread --- \n");
							}
							byte[] md = theThread.getMetadata();
		
							if (null != md) {
								// The metadata bytes are decoded with the platform default
								// charset.
								String metaString = new String(md);
								output.add("\n\tMetadata: " + metaString + "\n");
							}
						} else {
							output.add(" ASID/PROC/THREAD combination invalid. (" + ASID + " : " + PID + " : " + threadId + " )");
						}
					}
				}
			}
		}
		cpr.output(output);
	}

/*
a method that checks for correct syntax on the display memory parameters
@param s:  the parameters to validate
@return boolean true/false (valid/not valid)
*/
	private boolean validateDisDump(String s) {
		int lastParm = 0;
		boolean good = false;

		if (null == theDump) {
			cpr.output("Cannot display memory if no dump identified");
		} else if (s == null) {
			cpr.output("No parameters passed");
		} else {
			Vector parmList = new Vector();
			StringTokenizer tk = new StringTokenizer(s, ",");
			String startAddress = null;

			if (0 != tk.countTokens()) {
				startAddress = tk.nextToken();
			}
			if (null != startAddress) {
				parmList.add(startAddress);
				while (tk.hasMoreTokens()) {
					parmList.add(tk.nextToken());
				}
			}
			// Accepts one to three comma-separated tokens. Empty fields are dropped by
			// StringTokenizer, so "1000,,I" counts as two tokens.
			if ((parmList.size() < 1) || (parmList.size() > 3)) {
				cpr.output("Too few or too many parameters");
			} else {
				if (parmList.size() == 3) { // then get the last
					lastParm = parmList.size() - 1;

					String temp = (String) parmList.elementAt(lastParm);

					if ((!temp.toUpperCase().equals("P"))
						&& (!temp.toUpperCase().equals("L"))
						&& (!temp.toUpperCase().equals("I"))) {
						cpr.output("\nLast parameter is not P(ointer),L(ong) or I(nteger)\n");
					} else {
						good = true;
					}
				} else {
					good = true;
				}
			}
		}
		return good;
	}

/*
construct formatted output for possible multiple lines of data
@param lineAddress:   start address of data to output
@param buffer: bytes of data to output
@param isEbcdic -- the dump data is EBCDIC 
@return formatted lines, or null when they were already written to the console
*/
	private Vector formatMemory(long lineAddress, byte[] buffer, boolean isEbcdic) {
		DvUtils.trace(" Entry: formatMemory", 0, false);

		boolean forceAscii = false;
		boolean forceEbcdic = false;
		// FORMATAS beginning with E forces EBCDIC text and beginning with A forces ASCII, whatever
		// the dump type.
		String formatAs = DvUtils.getValue("FORMATAS");
		if (null != formatAs) {
			String st = formatAs.toUpperCase();

			if (st.startsWith("E")) {
				forceEbcdic = true;
			}
			if (st.startsWith("A")) {
				forceAscii = true;
			}
		}
		String line = "| ";
		Vector result = new Vector();
		// Only the first line starts with a newline. Later lines start directly with their
		// address.
		String address = new String("\n" + Long.toHexString(lineAddress) + ": ");
		int lineSize = 120;
		// When output is not going to the console, the defaults are 120 columns and no paging.
		int dispLines = Integer.MAX_VALUE;
		boolean consOut = DvUtils.isConsoleOutput();

		if (true == consOut) {
			lineSize = DvUtils.getPropertyInt("WIDTH");
			dispLines = DvUtils.getPropertyInt("LINES");
		}

		int count = 16;

		// Lines hold 16 bytes, or 32 when the configured width exceeds 140 columns.
		if (lineSize > 140) {
			count = 32;
		}

		int lastSpace = 0;
		int lineCount = 0;
		int i = 0;
		int j = 1;

		while (i < buffer.length) {
			int p = buffer[i];

			// Java bytes are signed, so values are shifted into 0..255 before indexing the lookup
			// tables.
			if (p < 0) {
				p += 256;
			}
			// byteToHex holds two characters per byte value, so value p starts at offset 2*p.
			address =
				address
					+ DvUtils.byteToHex.substring(2 * p, (2 * p) + 2);

			// The ASCII table is used unless the dump is EBCDIC or EBCDIC is forced. A forced
			// ASCII setting wins over both.
			if (
				((false == isEbcdic) && (0 == (forceEbcdic ? 1 : 0)))
					|| (1 == (forceAscii ? 1 : 0))) {
				line =
					line + DvUtils.byteToAscii.substring(p, p + 1);
			} else { //ebcdic
				line =
					line + DvUtils.byteToEbcdic.substring(p, p + 1);
			}

			// A space follows every 4 bytes to group the hex into words.
			if (0 == (j % 4)) {
				address += " ";
			}

			// When a line is full, the text column is appended and the next line's address
			// advances by count. For example, 16 bytes from 1000 gives a next line at 1010.
			if (count == j) {
				address += line;
				line = "| ";
				j = 0;
				result.add(address);
				lineCount++;
				lineAddress += count;
				address =
					new String(Long.toHexString(lineAddress) + ": ");
			}

			//now see if console needs to be paged out
			if (lineCount == dispLines) {
				cpr.output(result);
				lineCount = 0;
				result.clear();
				if (true == forcedEnd) {
					return null;
				}
			}
			i++;
			j++;
		}

		// j equals 1 only when the last line was full and already added, so otherwise the partial
		// line is added here.
		if (1 != j) {
			result.add(address + line);
		}

		if ((false == result.isEmpty()) && (true == consOut)) {
			cpr.output(result);
		}

		DvUtils.trace(" Entry: formatMemory", 0, false);
		// In console mode the lines have already been printed and null is returned. Otherwise the
		// caller receives them.
		if (true == consOut) {
			return null;
		} else {
			return result;
		}
	}

	/**
	 * Plain FIND runs as a text or 0x-hex search, not a pointer search.
	 */
	public void findInMemory() {
		this.findInMemory(false);
	}

/***
This is the find command !!
This method just gathers up the parms (inside "" if they show up) and then calls the find fundamental in core dump analysis :-)
***/
	public void findInMemory(boolean p) {
		//setting up defaults
		long startAddress = 0;
		// The defaults are used wherever an option is omitted or left blank. An end address of -1
		// stands for the end of the search range, and caseSensitive is never changed from false.
		long endAddress = -1;
		boolean caseSensitive = false;
		int windowSize = 256;
		int boundary = 1;
		int hex = 0;
		int limit = 1;
		//

		boolean error = false;
		Vector output = new Vector();

		// No modifier shows the find help instead of searching.
		if ((null == theDump) || (null == verbModifier)) { //null modifier fro GUI
			error = true;
			if (null == theDump) {
				output.add("\nFind not useful until memory accessed\n");
			} else {
				doFindHelp(output);
			}

		} else { //normal line command
			boolean ebcdic = false;

			if (DvDump.SYSTEM_IS_OS390 == theDump.getSystemType()) {
				ebcdic = true;
			}
			// The search and address creation use the address space named by the ASID setting.
			// When it is missing, the error stops the search later on.
			DvAddressSpace theAsid = DvUtils.findAsid(theDump, DvUtils.getValue("ASID"));
			if (null == theAsid) {
				output.add(" ASID value not good (use SET ASID=)");
				error = true;
			}
			int endLast = -1;
			String endParms = null;

			if (null != paramString) {
				// When parameters follow the modifier, the search text and options are taken from
				// verbModifierForFind.
				verbModifier = verbModifierForFind;
			}
			String searchText = new String(verbModifier);

			if (null == verbModifier) {
				doFindHelp(output);
			} else if (verbModifier.startsWith("\"")) {
				endLast = verbModifier.lastIndexOf("\"");

				// A lastIndexOf of 0 means the opening quote is the only one.
				if (0 == endLast) {
					output.add("\nInvalid command structure: missing end quote\n");
					error = true;
				} else {
					if ((endLast + 1) != verbModifier.length()) {
						endParms = searchText.substring(endLast + 1);
					}
					searchText = searchText.substring(1, endLast); //remove quotes from search
				}
			} else {
				// Unquoted text runs up to the first comma. The options keep their leading comma,
				// which StringTokenizer skips.
				endLast = verbModifier.indexOf(",");

				if (-1 == endLast) {
				} else {
					endParms = searchText.substring(endLast);
					searchText = searchText.substring(0, endLast);
				}
			}

			/*** check mandatory modifier options
			***/
			String theSearch = new String(searchText);

			// A 0x prefix makes this a hex search. An odd digit count is padded with a leading
			// zero, so 0xABC becomes 0ABC and searches for the bytes 0A BC.
			if ((false == error) && (searchText.toUpperCase().startsWith("0X"))) { // first cmd modifier is a HEX src
				if (2 < searchText.length()) {
					hex = 1;
					searchText = DvUtils.remove0x(searchText);
					searchText = searchText.trim();
					if (1 == (searchText.length() % 2)) {
						searchText = "0" + searchText;
					}
					// now check that every character is a hex digit
					for (int i = 0; i < searchText.length(); i++) {
						if (DvUtils.hexValue(searchText.charAt(i)) == -1) {
							error = true;
						}
					}

					if (1 == (error ? 1 : 0)) {
						output.add("\nInvalid hex value: 0x" + searchText + "\n");
					}
				} else {
					output.add(
						"\nInvalid command structure:" + theSearch + "\n");
					error = true;
				}
			}

			// In pointer mode the text is hex digits without needing 0x, and each digit is
			// validated.
			if ((false == error) && (true == p)) {
				hex = 1;
				for (int i = 0; i < searchText.length(); i++) {
					if (DvUtils.hexValue(searchText.charAt(i)) == -1) {
						error = true;
					}
				}

				if (1 == (error ? 1 : 0)) {
					output.add("\nInvalid hex value: 0x" + searchText + "\n");
				}
			}

			//check hex entry -- is it correctly constructed and likely to be an address ???
			if ((false == error) && (true == p)) {
				boolean is64bit = false;
				boolean bigEndian = false;

				is64bit = DvUtils.is64BitSystem(theDump.getArchitecture());
				bigEndian = DvUtils.isBigEndian(theDump.getArchitecture());

				int hexSize = searchText.length();

				// Pointers are zero-padded to 16 or 8 hex digits. Longer values are rejected.
				if (is64bit) {
					if (hexSize > 16) {
						error = true;
					}
					if (hexSize < 16) {
						for (int i = 0; i < (16 - hexSize); i++) {
							searchText = "0" + searchText;
						}
					}
				} else {
					if (hexSize > 8) {
						error = true;
					}
					if (hexSize < 8) {
						for (int i = 0; i < (8 - hexSize); i++) {
							searchText = "0" + searchText;
						}
					}
				}

				if (1 == (error ? 1 : 0)) {
					output.add("\nAddress is too long: " + searchText + "\n");
				}
				// On little-endian dumps the byte pairs are reversed to match memory order. For
				// example, 32-bit 1234 pads to 00001234 and is searched as 34120000.
				if ((false == error) && (false == bigEndian)) {
					if (is64bit) {
						String temp[] = new String[8];

						for (int i = 0; i < 8; i++) {
							temp[i] = searchText.substring(i * 2, (i + 1) * 2);
						}
						searchText =
							temp[7]
								+ temp[6]
								+ temp[5]
								+ temp[4]
								+ temp[3]
								+ temp[2]
								+ temp[1]
								+ temp[0];
					} else {
						String temp[] = new String[4];

						for (int i = 0; i < 4; i++) {
							temp[i] = searchText.substring(i * 2, (i + 1) * 2);
						}
						searchText =
							temp[3] + temp[2] + temp[1] + temp[0];
					}
				}
			}
			Vector options = new Vector();

			if ((false == error) && (null != endParms)) {
				// if there are consequetive commas then need to collapse them to one delimiter
				boolean problems = false;
				// Each ",," becomes ", ," so StringTokenizer keeps an empty slot for that option.
				// For example, ",,,10" becomes ", , ,10", which yields options "", "" and "10":
				// start and end stay default and the boundary is 10.
				while (!problems) {
					int endLast2 = endParms.indexOf(",,");
					if (-1 == endLast2) {
						problems = true;
					} else {
						endParms = endParms.substring(0, endLast2 + 1)+" "+endParms.substring(endLast2+1);
					}
				}

				StringTokenizer tk = new StringTokenizer(endParms, ",");
				int optionCount = tk.countTokens();

				if (0 != optionCount) {
					for (int i = 0; i < optionCount; i++) {
						options.add(tk.nextToken().trim());
					}
				}
				// At most five options are allowed: start, end, boundary, display length and find
				// limit.
				if (optionCount > 5) {
					output.add(
						"\nInvalid command structure: too many parameters\n");
					error = true;
				}
			}
			String textParm = null;

			if ((false == error) && (0 != options.size())) {
				/*** loop across options with potential defaults where none are supplied
				*** 1 Start address        default:    0
				*** 2 end address          default:all 
				*** 3 boundary             default:1   (1-256 max) 
				*** 4 length to display    default:  256
				*** 5 limit of finds       default:    1
				***
				*** Options 2,3 and 4 need to keep hold of initial defaults
				*** if the options are given but left blank to use default
				***/
				textParm = (String) options.get(0);
				// An empty option keeps its default value.
				if (0 != (textParm.length())) {
					try {
						startAddress = DvUtils.hexToLong(textParm);
					} catch (NumberFormatException e) {
						error = true;
						output.add(
							"Invalid parameter:"
								+ textParm);
					}
				}

				if (1 < options.size()) {
					textParm = (String) options.get(1);
					if (0 != (textParm.length())) {
						try {
							endAddress = DvUtils.hexToLong(textParm);
							DvAddress start = theAsid.createAddress(startAddress);
							DvAddress end = theAsid.createAddress(endAddress);
							// A compare result of 1 is treated as the end lying below the start.
							// This check runs only when an end address is given.
							int compareResult = end.compare(start);
							if (1 == compareResult) {
								error = true;
								output.add(
									"End address:"
										+ textParm
										+ " is lower than start address:"
										+ (String) options.get(0));
							}
						} catch (NumberFormatException e) {
							error = true;
							output.add(
								"Invalid parameter:"
									+ textParm);
						}
					}
				}

				if (2 < options.size()) {
					textParm = (String) options.get(2);
					if (!(textParm.length() == 0)) {
						try {
							// The boundary must be 1 to 256, the display length at least 16, and
							// the find limit 1 to 100.
							boundary = Integer.parseInt(textParm);
							if (
								(1 > boundary)
									|| (256 < boundary)) {
								error = true;
								output.add(
									"Invalid boundary parameter (between 1 and 256 are valid) :"
										+ textParm);
							}
						} catch (NumberFormatException e) {
							error = true;
							output.add(
								"Invalid boundary parameter:"
									+ textParm);
						}
					}
				}

				if (3 < options.size()) {
					textParm = (String) options.get(3);
					if (textParm.length() != 0) {
						try {
							windowSize = Integer.parseInt(textParm);
							if (
								(16 > windowSize)) { // wont allow less than 16 bytes
								error = true;
								output.add(
									"Invalid print length parameter (less than 16) :"
										+ textParm);
							}
						} catch (NumberFormatException e) {
							error = true;
							output.add(
								"Invalid print length parameter:"
									+ textParm);
						}
					}
				}

				if (4 < options.size()) {
					textParm = (String) options.get(4);
					if (textParm.length() != 0) {
						try {
							limit = Integer.parseInt(textParm);
							if (limit > 100 || limit < 1) { // only 1 to 100 finds allowed
								error = true;
								output.add(
									"Invalid find limit (>100 or <1) :"
										+ textParm);
							}
						} catch (NumberFormatException e) {
							error = true;
							output.add(
								"Invalid find limit:"
									+ textParm);
						}
					}
				}

			} //parsing of options

			/** 
			With no errors so far, build the search bytes and look them up in memory.
			***/

			if (false == error) { // generate the byte array of the search string 
				byte[] searchByte = null;

				if (1 == hex) { // used to go back hex string to bytestring
					/** 
					build up the byte[] search string from hex
					***/
					searchByte = new byte[searchText.length() / 2];
					// Each hex pair becomes one byte. Values above 127 are shifted into the signed
					// range, so BC (188) is stored as -68.
					for (int z = 0; z < searchByte.length; z++) {
						int temp = Integer.parseInt(searchText.substring(z * 2, (z * 2) + 2), 16);
						// need to convert to signed byte
						if (temp > 127) {
							temp -= 256;
						}
						searchByte[z] = Byte.parseByte(String.valueOf(temp));
					}
				} else {
					//build up the byte[] for the string supplied  -- EBCDIC when the dump is EBCDIC
					searchByte = new byte[searchText.length()];

					// Text is encoded as Cp1047 EBCDIC when the dump is EBCDIC and ASCII is not
					// forced, or when EBCDIC is forced. Otherwise the platform default charset is
					// used.
					boolean forceAscii = false;
					boolean forceEbcdic = false;
					String formatAs = DvUtils.getValue("FORMATAS");

					if (null != formatAs) {
						String st = formatAs.toUpperCase();

						if (st.startsWith("E")) {
							forceEbcdic = true;
						}
						if (st.startsWith("A")) {
							forceAscii = true;
						}
					}

					/*** For search get the Ebcdic test right if the dump is EBCDIC, unless forced ASCII
					***/
					if (
						((true == ebcdic) && (0 == (forceAscii ? 1 : 0)))
							|| (1 == (forceEbcdic ? 1 : 0))) {
						try {
							searchByte = searchText.getBytes("Cp1047"); 
						} catch (java.io.UnsupportedEncodingException e) {
 							// If Cp1047 is unavailable, searchByte keeps the zero-filled array of
 							// the text's length that was allocated above.
 							DvUtils.trace("Its an unsuported encoding"+"Cp1047", 0, true);

						}
					} else {
						searchByte = searchText.getBytes();
					}
				}

				DvAddress start = theAsid.createAddress(startAddress);
				DvAddress end = theAsid.createAddress(endAddress);

				// The matches come back as a vector of DvAddress, at most limit entries long.
				Vector matches = DvUtils.findInMemory(theDump, searchByte, start, end, boundary, limit, caseSensitive); // message a vector of DvAddress
				if (matches.size() == limit) {
					output.add("  Note: your search result limit was " + limit + " ... there may be more results\n");
				}
				// The numbered list is shown only when there is more than one match. The first
				// match is always displayed below.
				if (1 < matches.size()) {
					for (int i = 0; i < matches.size(); i++) {
						DvAddress addressFound = (DvAddress) matches.elementAt(i);

						output.add("#" + i + ": " + addressFound.convertToHex());
					}
				}
				if (0 != matches.size()) {
					DvAddress addressFound = (DvAddress) matches.elementAt(0);          // get first find for immediate display
					String saveSearchText = searchText;
					if (1 == hex) {
						// Hex searches are saved with 0x so the replayed find stays a hex search.
						// A pointer search replays its already padded and swapped bytes as a plain
						// hex search.
						saveSearchText = "0x" + saveSearchText;
					}
					// Builds the FINDNEXT string: search text, the match plus boundary as the new
					// start, end, boundary, window and a limit of 1. For example, 0x0ABC found at
					// 2000 with boundary 1 restarts at 2001.
					DvAddress whereTo = theAsid.createAddress(addressFound.getAddressAsLong());


					try {
						whereTo.offsetBy(boundary);
					} catch (DvAddressException e) {
					}

					String findRepeat = saveSearchText + "," + whereTo.convertToHex() + ",";
					whereTo = theAsid.createAddress(endAddress);
					findRepeat += whereTo.convertToHex() + "," + boundary + ",";
					DvUtils.setValue("FINDNEXT", findRepeat + windowSize + ",1");

					byte[] dispMem = null;

					try {
						// The display window starts at the match. If it cannot be read, the hex
						// dump is left out.
						dispMem = theAsid.readBytes(addressFound, windowSize);
					} catch (DvAddressException e) {
					}
					// In console mode formatMemory prints the lines itself and returns null, so
					// nothing is added to output here.
					Vector toOut = (null == dispMem) ? null : formatMemory(addressFound.getAddressAsLong(), dispMem, ebcdic);
					if (null != toOut) {
						output.add(toOut);
					}
					output.add("  Tip: Use FINDNEXT (FN) command to progress through them\n");
				} else {
					output.add(" \n No occurrence of search string found.");
					output.add(" \n Note: Check case. \"SET FORMATAS=A\" can be used to");
					output.add("  force ASCII search on EBCDIC dump (and vice versa)");
				}
				output.add(" Find finished...\n");
			}
		}
		cpr.output(output);
		forcedEnd = true;
		return;
	}

/**
Display find help info
**/
	private void doFindHelp(Vector output) { // just help info
		// Help lines come from the FINDHelp entries of DvBaseCommands.properties, and nothing is
		// added when there are none.
		Vector helpToDisplay = DvUtils.getMultiplePropertyValues("FINDHelp", "DvBaseCommands.properties");
		if (helpToDisplay.size() != 0) {
			output.add(helpToDisplay);
		}
	}

	public void findNext() {
		// Replays the stored FINDNEXT string as both modifier forms, so findInMemory parses it
		// exactly like a typed FIND command.
		verbModifier = DvUtils.getValue("FINDNEXT");
		verbModifierForFind = verbModifier;
		this.findInMemory();
	}

/**
Find pointer -- lazy using the findinMemory 
**/
	public void findPointer() {
		// Pointer mode pads the hex value to the pointer width and reorders it for little-endian
		// dumps before searching.
		this.findInMemory(true);
	}

	public void reset() {
		prevVerb = null;
		prevModifier = null;
		prevParms = null;
		prevSeperator = null;
	}

	public void whatIs() {
		Vector output = new Vector();
		DvAddress temp = null;

		if (null != verbModifier) {
			long value = 0;

			String test = verbModifier.toUpperCase();
			boolean isHex = false;

			// The text is parsed as hex after an optional 0x. A word made only of hex letters,
			// such as cafe, is therefore also treated as an address.
			if (verbModifier.toUpperCase().startsWith("0X")) {
				test = DvUtils.remove0x(test);
			}
			try {
				long l = Long.parseLong(test, 16);

				value = l;
				isHex = true;
			} catch (NumberFormatException e) {
			}

			if (1 == (isHex ? 1 : 0)) {
				output.add(" Its an address");
				temp = new DvAddress(value);
			}

			// Every registered command plugin is asked to interpret the value. temp stays null
			// when the text is not hex, and each non-null answer is printed.
			Vector whatIsPlugins = DvConsole.getCommandPluginVector();

			for (int j = 0; j < whatIsPlugins.size(); j++) {
				String a = ((CommandPlugin) whatIsPlugins.get(j)).whatIs(temp, verbModifier, theDump);

				if (null != a) {
					output.add(a);
				}
			}
		} else { //otherwise output what the heck we can do in a nice formatted way 
			// With no modifier, the WhatIs help text is shown.
			output.add(DvUtils.getMultiplePropertyValues("WhatIs", "DvBaseCommands.properties"));
		}
		cpr.output(output);
		forcedEnd = true;
		return;
	}

	public String whatIs(DvAddress possibleAddress, String user_says, DvDump theCorrectDump) {
		String finalResult = null;

		if (null != possibleAddress) {
			if (theCorrectDump != null) {
				// The current address space (key A) is used to check the address, and the current
				// process (key P) supplies the loaded modules.
				DvAddressSpace apt = (DvAddressSpace) DvUtils.getAPT(theCorrectDump, "A");

				if (true == DvUtils.checkAddressInDump(possibleAddress, apt)) {
					finalResult = " Address \"" + user_says + "\" is present in this dump";

					DvProcess pt = (DvProcess) DvUtils.getAPT(theCorrectDump, "P");

					if (null != pt) {
						DvLoaded lda = pt.getLoaded();

						if (null != lda) {
							DvModule[] module = lda.getModules();

							if (null != module) {
								long addr = possibleAddress.getAddressAsLong();
								long modAddr = 0;
								long modSize = 0;

								// Reports the offset inside the first module whose range contains
								// the address. For example, a module at 400000 of size 1000 and
								// the address 400010 give offset 0x10.
								for (int i = 0; i < module.length; i++) {
									modAddr = module[i].address().getAddressAsLong();
									modSize = module[i].size();
									// The module's end bound is exclusive. The loop stops at the
									// first module that contains the address.
									if ((addr >= modAddr) && (addr < (modAddr + modSize))) {
										finalResult +=
											"\n\tand is offset 0x"
												+ Long.toHexString(addr - modAddr)
												+ " within module "
												+ module[i].name();
										i = module.length;
									}
								}
							}
						}
					}
				} else {
					finalResult = " Address \"" + user_says + "\" is not an address present in this dump";
				}
			} else {
				finalResult = " Cannot check address \"" + user_says + "\" as no dump identified yet";
			}
		} else {
			// A null address means the text did not parse as hex and is treated as a key, which
			// has no lookup yet.
			finalResult = " Its a key - unimplemented function ";
		}
		return finalResult;
	}
}//end class
