package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.format.TraceFormatterListener;
import com.ibm.jvm.format.TraceFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * plugin class to implement command to support trace formatting
 */
public class DvTraceFmtPlugin extends CommandPlugin {

	// Variable to disable printing of lines (ie. if called by other commands)
private boolean printLines = true;

	// name of this class.
private static String thisName = "com.ibm.jvm.dump.plugins.DvTraceFmtPlugin";

	// output vector
protected static Vector output = new Vector();

	// the verbose flag
protected static boolean verbose = false;

private static Vector summaryData = null;

	// the Address Space
protected static DvAddressSpace as = null;

	// the extracted trace file name
protected static String snapTraceFileName = null;

	// the summary info file name
protected static String snapTraceInfoFileName = null;

	// the formatted trace file name
protected static String snapTraceOutputFileName = null;

	// trace file display start and page length for
	// the TRACE DISPLAY command
private static int traceOutStart = 1;
private static int traceOutPage = 25;

	// flag set by TF listener to let this thread know when
	// it can start piping through them trace data
public static volatile int waitFlag = 0;

	// output filename used for the last format
public static String savedFileName = null;

	// trace records
protected static Hashtable traceRecords = null;

	// commands supported
private static String[] commandsSupported = {
	"TRACE,T,EXTRACT,E,CMD_TraceExtract",
	"TRACE,T,FORMAT,F,CMD_TraceFormat",
	"TRACE,T,DISPLAY,D,CMD_TraceDisplay",
	"TRACE,T,SUMMARY,S,CMD_TraceSummary",
	"TRACE,T,THREADS,T,CMD_TraceThreads",
	"TRACE,T,VERBOSE,V,CMD_TraceCMD",
	"TRACE,T,SYMBOLIC,SYM,CMD_TraceCMD",
	"TRACE,T,INDENT,I,CMD_TraceCMD",
	"TRACE,T,ENTRIES,ENT,CMD_TraceEntries",
	"TRACE,T,OUTFILENAME,O,CMD_TraceOutfilename",
	"TRACE,T,DATADIR,DATADIR,CMD_TraceDataDir",
	"TRACE,T,SET,SET,CMD_TraceSet",
	"TRACE,T,HELP,?,CMD_TraceHelp",
	"HELP,?,TRACE,T,CMD_TraceHelp"
};

public static DvTraceFmtPlugin selfRef;

	/*****************************************************************************
	 * Constructor
	 ****************************************************************************/

	/**
	 * Constructor that starts up the plugin
	 *
	 */
	public DvTraceFmtPlugin() {
		// selfRef refers to the most recently constructed instance, or to the Gui whose menu item runs.
		selfRef = this;
	}

	/***********************************************************************************
	 * Command Handlers
	 ***********************************************************************************/

	/**
	 * Trace Help - prints out a generic help or text message
	 * regarding how to use trace commands
	 *
	 */
	public void CMD_TraceHelp() {
		printBanner(true,"", false);
		output.add("HELP FOR USING TRACE\n====================\n");
		output.add("These are the currently supported commands:\n");
		output.add("TRACE FORMAT              - formats the extracted trace file.");
		output.add("TRACE EXTRACT             - writes in-memory trace buffers to an \"extracted\n                            trace file\".");
		output.add("TRACE SUMMARY             - display the summary information for an extracted\n                            trace file.\n");
		output.add("TRACE DISPLAY             - display the current page of the trace output file.");
		output.add("TRACE DISPLAY ALL         - display entire trace file (warning - long!)");
		output.add("TRACE DISPLAY +           - display the next page of the trace output file.");
		output.add("TRACE DISPLAY -           - display the previous page of the trace output file.");
		output.add("TRACE DISPLAY PAGE=nn     - set the length of the page for trace display.\n");
		output.add("TRACE THREADS             - list all the threads in the dump.");
		output.add("TRACE THREADS 0xnn[,0xnn] - format infomation only for these threads.\n");
		output.add("TRACE SET                 - display all env vars affecting trace formatting.");
		output.add("TRACE SET option=value    - set one of these env vars.");
		output.add("TRACE OUTFILENAME < file>  - write the formatted trace to the selected file.");
		output.add("TRACE INDENT true|false   - sets indent mode on or off for formatting.");
		output.add("TRACE ENTRIES id[,id...]  - format infomation only for these components.");
		output.add("TRACE SYMBOLIC true|false - sets symbolic option on or off for formatting.\n                            (symbolic trace point names in trace output.)");
		output.add("TRACE DATADIR <directory> - Set TraceFormat.dat directory (ibm.dg.trc.format)");
		output.add("TRACE VERBOSE true|false  - sets verbose mode on or off (contents of buffers\n                            are displayed as they are formatted etc.)\n");
		outputAndFlush("TRACE HELP                - this information.");
		printBanner(true,"End of Trace Help", true);
		forcedEnd = true;
	}


	/**
	 * Trace Display - displays pages of the formatted trace file.
	 */
	public void CMD_TraceDisplay() {

		Object dummy = null;

		if (noDumpAccessed()) {
			forcedEnd = true;
			return;
		}

		if (snapTraceOutputFileName == null) {
			printBanner(true,"", true);
			outputAndFlush("Unable to comply - trace must first be formatted.");
			printBanner(true,"finished Trace Display", true);
			forcedEnd = true;
			return; // ABORT
		}

		/*
		 * parameter options for Trace Display
		 * (no parameter)	- display page of data from formatted file
		 * PAGE=n			- set the page size
		 * +				- move down one page and display
		 * -				- move up one page and display
		 * ALL				- display entire file
		 */

		if (paramString == null) {

			// no parameters - just display the page from the formatted file...
			displayFile(snapTraceOutputFileName,traceOutStart,traceOutStart + traceOutPage-1);

		} else if (paramString.length() > 5 && paramString.toUpperCase().substring(0,5).equals("PAGE=")) {

			// PAGE=n
			String pageSize = new String(paramString.substring(5));
			// A non-numeric page size throws NumberFormatException out of this handler.
			Integer tempSize = new Integer(pageSize);

			// Values below 5 are rejected, and traceOutPage stays as it was.
			if (tempSize.intValue() < 5 || tempSize.intValue() > 10000) {
				outputAndFlush("\nERROR: Page size must be between 5 and 10000.");

			} else {
				outputAndFlush("\nPage size set to " + tempSize);
				traceOutPage = tempSize.intValue();

			}

		} else if (paramString.toUpperCase().equals("ALL")) {

			// DISPLAY ALL
			outputAndFlush(""); // blank line
			// Shows lines 1 to 1000000 without moving traceOutStart.
			displayFile(snapTraceOutputFileName,1,1000000);

		} else if (paramString.substring(0,1).equals("+")) {

			// move down 1 page and display it...
			traceOutStart += traceOutPage;
			outputAndFlush(""); // blank line
			// For example, start 1 with page 25 makes "+" show lines 26 to 50. If that range holds
			// no lines, the step is undone so "+" past the end does not drift.
			if(!displayFile(snapTraceOutputFileName,traceOutStart,traceOutStart + traceOutPage-1)) {
				// nothing displayed - go back to the previous page
				traceOutStart -= traceOutPage;
				if(traceOutStart < 1)
					traceOutStart = 1;
			}

		} else if (paramString.substring(0,1).equals("-")) {

			// move up a page if possible and display it
			traceOutStart -= traceOutPage;
			// Line numbers are 1-based, so the start is clamped at 1.
			if (traceOutStart < 1) {
				traceOutStart = 1;
			}
			outputAndFlush(""); // blank line
			displayFile(snapTraceOutputFileName,traceOutStart,traceOutStart + traceOutPage-1);

		} else {
			printBanner(true,"", true);
			outputAndFlush("Usage Error:\n   TRACE DISPLAY [ + | - | ALL ]");
			printBanner(true,"", true);
		}

		forcedEnd = true;
	}


	/**
	 * Trace CMD - query/set trace options:
	 * TRACE_VERBOSE, TRACE_SYMBOLIC, TRACE_INDENT
	 */
	public void CMD_TraceCMD() {

		printBanner(true,"",false);
		outputAndFlush("Query/Set Formatted Trace Options\n=================================\n");

		/*
		 * parameter options for the option named by the verb modifier
		 * (no parameter)	- display the option
		 * true|false		- set the option
		 */
		verbModifier = verbModifier.toUpperCase();
		// VERBOSE, SYMBOLIC and INDENT map to TRACE_VERBOSE, TRACE_SYMBOLIC and TRACE_INDENT.
		// verbModifier is upper-cased in place.
		if ( verbModifier.equals("SYMBOLIC")
			|| verbModifier.equals("VERBOSE")
			|| verbModifier.equals("INDENT")) {

			doTraceCMD("TRACE_" + verbModifier.toUpperCase());

		} else {
			outputAndFlush("Usage error:\n   unrecognised TRACE option: " + verbModifier);
		}

		printBanner(true,"",true);
		forcedEnd = true;
	}


	/**
	 *
	 * Takes the option and either sets it or gets it.
	 *
	 * @param option the option to be set i.e. TRACE_VERBOSE
	 */
	private void doTraceCMD(String option) {

		if (paramString == null) { // must be a display command...

            Object dummy = null;

            String envVar = getEnvVar(option);
            // An option that was never set is displayed as false.
            if (envVar.toUpperCase().equals("NULL")) {
                      envVar = "false";
            }
            outputAndFlush(option + " = " + envVar);

		} else {

			// Only true or false, in any case, is accepted. The static verbose flag is kept in
			// step with TRACE_VERBOSE.
			try {
				// must be a set command...
				if (paramString.toUpperCase().equals("TRUE")) {
					DvUtils.setValue(option,"true");
					outputAndFlush(option + " = true");
					if(option.toUpperCase().equals("TRACE_VERBOSE")) {
						verbose = true;
					}
				}
				else if(paramString.toUpperCase().equals("FALSE")) {
					DvUtils.setValue(option,"false");
					outputAndFlush(option + " = false");
					if(option.toUpperCase().equals("TRACE_VERBOSE")) {
						verbose = false;
					}
				}
				else
					outputAndFlush("Usage Error:\n   TRACE "+ option.substring(6,option.length()) + " true|false");
			} catch (Exception e) {
				outputAndFlush("ERROR: Exception setting TRACE_" + option + " (" + e.getMessage() + ")");
			}
		}
	}


	/**
	 * TraceSet - display all available options and/or allow them to be set.
	 */
	public void CMD_TraceSet() {

        printBanner(true,"",false);
        output.add("OPTIONS FOR TRACE FORMATTER\n===========================\n");


		if(paramString != null) {
			StringTokenizer st;
			// Tokens alternate between option and value, so "VERBOSE=true" is one pair. An option
			// with no value after it falls to the usage error. Adjacent '=' characters count as
			// one delimiter.
			st = new StringTokenizer(paramString,"=");

			while(st.hasMoreTokens()) {

				String token = null;
				String value = null;

				if(st.hasMoreTokens())
					token = st.nextToken().toUpperCase();
				if(st.hasMoreTokens())
					value = st.nextToken();

				if(token != null && value != null) {
					if( token.equals("VERBOSE")
						|| token.equals("SYMBOLIC")
						|| token.equals("INDENT")
						|| token.equals("ENTRIES")
						|| token.equals("OUTFILENAME")
						|| token.equals("THREADS")
						|| token.equals("DATADIR")) {
							// The nested handlers print their own banners. Turning printLines off
							// suppresses those separators, and the original setting is put back
							// afterwards.
							boolean origPrintLines = printLines;

							printLines = false;
							// The nested handlers read verb, verbModifier and paramString, so
							// these are overwritten to look like "TRACE <option> <value>". They
							// are not restored, so paramString keeps the last value.
							verb = "TRACE";
							verbModifier = token;
							paramString = value;

							if(token.equals("VERBOSE"))
								CMD_TraceCMD();
							if(token.equals("INDENT"))
								CMD_TraceCMD();
							if(token.equals("SYMBOLIC"))
								CMD_TraceCMD();
							if(token.equals("THREADS"))
								CMD_TraceThreads();
							if(token.equals("ENTRIES"))
								CMD_TraceEntries();
							if(token.equals("OUTFILENAME"))
								CMD_TraceOutfilename();
							if(token.equals("DATADIR"))
								CMD_TraceDataDir();

							printLines = origPrintLines;
					} else {
						outputAndFlush("Usage Error:\n   TRACE SET [<OUTFILENAME|THREADS|SYMBOLIC|INDENT|ENTRIES|VERBOSE|<DATADIR>>=<value>]");
					}

				} else {
					outputAndFlush("Usage Error:\n   TRACE SET [<option>=<value>]");
				}
			}
		}

		outputAndFlush("\nTRACE_INFILENAME  = \"extracted.trc\" (hardcoded)");

			String str = getEnvVar("TRACE_OUTFILENAME");
            if (str.toUpperCase().equals("NULL"))
                str =
                    "<not set - will default to \"extracted.trc.fmt\">";
			outputAndFlush("TRACE_OUTFILENAME = " + str);

            str = getEnvVar("TRACE_THREADS");
            if (str.toUpperCase().equals("NULL"))
                str = "<not set - will default to ALL>";
			outputAndFlush("TRACE_THREADS     = " + str);

            str = getEnvVar("TRACE_SYMBOLIC");
            if (str.toUpperCase().equals("NULL"))
                str = "<not set - will default to false>";
			outputAndFlush("TRACE_SYMBOLIC    = " + str);

            str = getEnvVar("TRACE_INDENT");
            if (str.toUpperCase().equals("NULL"))
                str = "<not set - will default to false>";
			outputAndFlush("TRACE_INDENT      = " + str);

            str = getEnvVar("TRACE_ENTRIES");
            if (str.toUpperCase().equals("NULL"))
                str = "<not set - will default to ALL>";
			outputAndFlush("TRACE_ENTRIES     = " + str);

            str = getEnvVar("TRACE_VERBOSE");
            if (str.toUpperCase().equals("NULL"))
                str = "<not set - will default to false>";
			outputAndFlush("TRACE_VERBOSE     = " + str);

            str = getEnvVar("TRACE_DATADIR");
            // Unset TRACE_DATADIR is shown with the directory the formatter would actually use.
            if (str.toUpperCase().equals("NULL")) {
                str = System.getProperty(
                    "ibm.dg.trc.format",
                    System.getProperty("java.home").concat(File.separator).concat("lib"));
                str = "<not set - will default to:\n                    " + str + ">";
            }
            outputAndFlush("TRACE_DATADIR     = " + str);
        printBanner(true,"",true);
		forcedEnd = true;

	}

	/**
	 * TraceOutfilename - get/set the outfieldname filename.
	 */
	public void CMD_TraceOutfilename() {

        printBanner(true,"",false);
        outputAndFlush("Query/Set Formatted Trace File Name\n===================================\n");


		if (paramString == null) { // display

			String filename = null;
			try { filename = DvUtils.getValue("TRACE_OUTFILENAME");}
			catch(Exception e) {/*ignore*/}

			if(filename == null)
				filename = "extracted.trc.fmt";

			outputAndFlush("trace out file name = \"" + filename + "\"");

		} else { // set

			try {
				DvUtils.setValue("TRACE_OUTFILENAME", paramString);
				outputAndFlush("TRACE_OUTFILENAME = " + paramString);
			} catch (Exception e) {
				outputAndFlush("ERROR: Exception setting TRACE_OUTFILENAME (" + e.getMessage() + ")");
			}

		}

		outputAndFlush("\nNOTE - Embedding %T in an outfilename, e.g.: \"TRACE OUTFILENAME thread.%T.fmt\"\n       will cause the threadid to be inserted at that point when tracing a\n       single thread.");

		printBanner(true,"",true);
		forcedEnd = true;
	}


	/**
	 * TraceEntries - get/set the entries option.
	 */
	public void CMD_TraceEntries() {

        printBanner(true,"",false);
        outputAndFlush("Query/Set Entries Option\n========================\n");


		if (paramString == null) { // display

			String entries = null;
			try { entries = getEnvVar("TRACE_ENTRIES");}
			catch(Exception e) {/*ignore*/}

			// getEnvVar never returns null, so the "NULL" test covers the unset case.
			if(entries.toUpperCase().equals("NULL"))
				entries = "ALL";

			outputAndFlush("TRACE_ENTRIES = " + entries);

		} else { // set

			// validate the arguments first, just in case.
			boolean goodEntries = true;
			// ALL skips validation. Other values are comma-separated ids, compared
			// case-insensitively with the list from getValidTraceEntries.
			if(!paramString.toUpperCase().equals("ALL")) {
				StringTokenizer st;
				st = new StringTokenizer(paramString,",");

				while(st.hasMoreTokens()) {
					String possible = st.nextToken().toLowerCase();

					// A fresh tokenizer is fetched for each id, because iterating consumes it.
					StringTokenizer validEntries = getValidTraceEntries();
					boolean okay = false;
					while(validEntries != null && validEntries.hasMoreTokens() && !okay) {
						if(possible.equals(validEntries.nextToken().toLowerCase()))
							okay = true;
					}

					if(!okay) {
						outputAndFlush("ERROR: invalid token - " +  possible + "\n");
						goodEntries = false;
					}
				}
			}

			if (!goodEntries) {

				StringTokenizer validEntries = getValidTraceEntries();
				String possValid = "Allowed options are:";
				while (validEntries != null && validEntries.hasMoreTokens()) {
					possValid = possValid + "\n\t" + validEntries.nextToken();
				}
				outputAndFlush(possValid);
				outputAndFlush("\nTRACE_ENTRIES = " + getEnvVar("TRACE_ENTRIES") + " (unchanged)" );

			} else {
				// The value is stored in upper case. A single invalid id leaves the whole stored
				// value unchanged.
				DvUtils.setValue("TRACE_ENTRIES", paramString.toUpperCase());
				outputAndFlush("TRACE_ENTRIES = " + getEnvVar("TRACE_ENTRIES"));
			}

		}

		printBanner(true,"",true);
		forcedEnd = true;
	}


	/**
	 * TraceDataDir - get/set the directory containing TraceFormat.dat.
	 */
	public void CMD_TraceDataDir() {

        printBanner(true,"",false);
        outputAndFlush("Query/Set Data directory\n========================\n");


		if (paramString != null) { // set

			// Only an exact, upper-case "NULL" clears the directory. getEnvVar then reads it back
			// as unset.
			if (paramString.equals("NULL")) {
				DvUtils.setValue("TRACE_DATADIR", "NULL");
				outputAndFlush("TRACE_DATADIR property cleared.\n");
			} else {
				// only the first word is used as the directory name
				if (paramString != null && paramString.indexOf(" ") != -1) {
					// Only the first word is used as the directory name.
					paramString = paramString.substring(0, paramString.indexOf(" "));
				}
				outputAndFlush("attempting to set TRACE_DATADIR to:\n   " + paramString);

				File dir = new File(paramString);
				String dataFileName =
					new String(dir + System.getProperty("file.separator") + "TraceFormat.dat");
				// The directory is accepted only if it exists and holds TraceFormat.dat; otherwise
				// the previous setting stays.
				if (dir.exists() && dir.isDirectory() && new File(dataFileName).exists()) {
					DvUtils.setValue("TRACE_DATADIR", paramString);
					outputAndFlush("TRACE_DATADIR set to:\n   " + paramString + "\n");
				} else {
					outputAndFlush("ERROR: TraceFormat.dat cannot be found in the specified directory.\n");
				}
			}

		}

		// display the directory the formatter will use
        Object dummy = null;
        String dataDir;
        // Same default as TRACE SET and doTraceFormat: the property, then java.home/lib.
        if (getEnvVar("TRACE_DATADIR").toUpperCase().equals("NULL")) {
            dataDir = System.getProperty(
                "ibm.dg.trc.format",
                System.getProperty("java.home").concat(File.separator).concat("lib"));
        } else {
            dataDir = getEnvVar("TRACE_DATADIR");
        }
		outputAndFlush("Trace formatter will use TraceFormat.dat from:\n   " + dataDir);

		printBanner(true,"",true);
		forcedEnd = true;
	}


	/**
	 * Trace Extract - extracts the snap trc dataset
	 * from the system dump Java heap
	 *
	 */
	public void CMD_TraceExtract() {
		DvUtils.writetoTrace("DvTraceFmtPlugin:CMD_TraceExtract(Vector) entry");

		if (noDumpAccessed()) {
			forcedEnd = true;
			return;
		}

		printBanner(true,"", false);

		// Trace support is resolved per dump suffix; see isTraceEnabled.
		if(isTraceEnabled()) {
			outputAndFlush("Running Dump Extractor\n======================");

			// Extraction happens once. Later calls reuse the existing file.
			if(snapTraceFileName == null) {
				doCreateTraceFile();
			} else {
				outputAndFlush("\nThe file already exists and will be used.\nThe trace filename is: \"" + snapTraceFileName + "\"");
			}
		} else {
			outputAndFlush("\nCannot Extract - There are no trace buffers in this dump.");
		}

		printBanner(true,"finsihed Dump Extractor", false);
		forcedEnd = true;
		DvUtils.writetoTrace("DvTraceFmtPlugin:CMD_TraceExtract(Vector) exit");
	}

	/**
	 * Uses reflection to call the doCreateTraceFile() method on the correct
	 * instance within the extension suffix.
	 */
	private void doCreateTraceFile() {

		Object dummy = null;
		Vector plugins = new Vector();
		// findMethodForCurrentSuffix yields a [plugin, Method] pair for the current suffix. Any
		// other result means no plugin supplies the method, and this is only traced.
		plugins = DvUtils.findMethodForCurrentSuffix("doCreateTraceFile", new Class[0]);
		if ((null != plugins) && (plugins.size() == 2)) {
			CommandPlugin plugin = (CommandPlugin)plugins.get(0);
			Method method = (Method)plugins.get(1);
			try {
				method.invoke(plugin);
			}
			catch (Exception exc) {
				exc.printStackTrace();
				DvUtils.trace("*** Exception trying to utilise \" doCreateTraceFile \" supporting " + DvUtils.getSuffix(),0,true);
				DvUtils.trace(exc.toString(),0,true);
			}
		}
		else {
			DvUtils.trace("*** Error trying to find \" +doCreateTraceFile \" supporting " + DvUtils.getSuffix(),0,true);
		}
	}


	/**
	 * Trace Format - formats the extracted trace file.
	 *
	 */
	public void CMD_TraceFormat() {

		if (noDumpAccessed()) {
			forcedEnd = true;
			return;
		}

		if(!isTraceEnabled()) {
			printBanner(true,"", false);
			outputAndFlush("\nCannot format trace - There are no trace buffers in this dump.");
			printBanner(true,"", false);
			forcedEnd = true;
			return;
		}

		if(snapTraceFileName == null) {
			CMD_TraceExtract();
			outputAndFlush(" ");
		}

		printBanner(true,"",false);
        outputAndFlush("Running Trace Formatter\n=======================");

		// Checked again because the extraction above may leave no trace file.
		if(snapTraceFileName != null) {

			String[] traceArgs = buildFormatArgs();

			outputAndFlush("input file:   \"" + traceArgs[0] + "\"");
			outputAndFlush("output file:  \"" + traceArgs[1] + "\"");
			for(int i = 2; i<traceArgs.length; i++) {
				outputAndFlush("option:       " + traceArgs[i]);
			}
			outputAndFlush(" ");

			doTraceFormat(traceArgs);

		} else {
			outputAndFlush("\nERROR: Problem reading extracted trace file.\n");
		}

		printBanner(true,"finished Trace Formatter",false);
		forcedEnd = true;
	}

	/**
	 * Builds the argument list to be passed to the TraceFormatter return the
	 * string array to be used as parameters for the instance of TraceFormat.
	 * The Parameters are in the following order:
	 * infile, outfile, optional parameters e.g.
	 * [-thread:0x1234,0x5678 -indent -symbolic -entries:...]
	 * @return String[] - containing the properly formatted arg list.
	 */
	private String[] buildFormatArgs() {

        // A Hashtable keeps no order, so the arguments are collected under fixed keys and copied
        // out below in the order infile, outfile, then options.
        Hashtable theArgs = new Hashtable();
        Object dummy  = null;

		theArgs.put("infilename", snapTraceFileName);

		// filename:
        String filename = getEnvVar("TRACE_OUTFILENAME");
        if (filename.toUpperCase().equals("NULL")) {
                 // default to the extracted file name plus .fmt
                 filename = snapTraceFileName.concat(".fmt");
        } else if (filename.indexOf("%T") != -1) {
            // %T in the output name is replaced by the thread selection.
            Object dummy2 = null;
            Object dummy3 = null;
            Object dummy4 = null;
            String threadOption = getEnvVar("TRACE_THREADS");

            //patch up thread ID in file name
            int threadIndex = filename.indexOf("%T");
            String firstPart = new String("");
            if (threadIndex > 0) {

                // get the text before the %T
                firstPart = filename.substring(0, threadIndex);

            }

            String threadText = "";
            if (threadOption.toUpperCase().equals("NULL")
                || threadOption.toUpperCase().equals("ALL")) {
                threadText = "ALL";
            } else {
                // could be MULTI or just one thread.
                threadText = threadOption;
                if (threadText.indexOf(",") != -1) {  // multiple threads
                    threadText = "MULTI";
                }
            }

            String secondPart = new String("");
            // Only the first %T is replaced. The text after its two characters is empty when %T
            // ends the name.
            if (threadIndex < filename.length()) {

                secondPart = filename.substring(threadIndex + 2, filename.length());
            }

			// For example, "thread.%T.fmt" gives "thread.0x1234.fmt" when TRACE_THREADS is 0x1234,
			// and "thread.MULTI.fmt" when it is 0x1,0x2. When it is unset or ALL, the result is
			// "thread.ALL.fmt".
			filename = firstPart.concat(threadText).concat(secondPart);

		}
		theArgs.put("outfilename", filename);
		// savedFileName keeps the resolved name, with %T already replaced.
		savedFileName = filename;

		// thread option:
        String threadOption = getEnvVar("TRACE_THREADS");
        // This match is case-sensitive: only an exact "ALL" or an unset value drops -thread.
        // checkThreadArgs stores "ALL" in upper case for that reason.
        if (!threadOption.equals("ALL") && !threadOption.equals("NULL")) {
            // put the threads together...
            theArgs.put("thread", "-thread:" + threadOption);
		}

		// indent:
        String indent = getEnvVar("TRACE_INDENT");
        if (indent.toUpperCase().equals("TRUE")) {
                 theArgs.put("indent", "-indent");
		}

		// symbolic:
        String symb = getEnvVar("TRACE_SYMBOLIC");
        if (symb.toUpperCase().equals("TRUE")) {
                 theArgs.put("symbolic", "-symbolic");
		}

		// -entries:

        String entries = getEnvVar("TRACE_ENTRIES");
        // Same rule as for threads. CMD_TraceEntries stores the value in upper case, so "all"
        // arrives here as "ALL".
        if (!entries.equals("ALL") && !entries.equals("NULL")) {
                 theArgs.put("entries", "-entries:" + entries);
        }

		// Now get the args in the right order (infile, outfile, opts...)...
		String[] finalArgs = new String[theArgs.size()];
		int index = 0;

		if (theArgs.get("infilename") != null)
                 finalArgs[index++] = (String)theArgs.get("infilename");

		if (theArgs.get("outfilename") != null)
                 finalArgs[index++] = (String)theArgs.get("outfilename");

		if (theArgs.get("thread") != null)
                 finalArgs[index++] = (String)theArgs.get("thread");

		if (theArgs.get("indent") != null)
                 finalArgs[index++] = (String)theArgs.get("indent");

		if (theArgs.get("symbolic") != null)
                 finalArgs[index++] = (String)theArgs.get("symbolic");

		if (theArgs.get("entries") != null)
                 finalArgs[index++] = (String)theArgs.get("entries");


		return finalArgs;
	}

	/**
	 * Formats the trace with the supplied arguments.
	 */
	private void doTraceFormat(String[] argv) {

        PipedInputStream pis = null;
        PrintStream os = null;

        try {
                 // Everything TraceFormat prints to os is read back from pis by the listener and
                 // passed on to output and cpr.
                 pis = new PipedInputStream();
                 os = new PrintStream(new PipedOutputStream(pis));
        } catch (IOException e) {
                 outputAndFlush("ERROR: Unexpected exception creating output pipe.");
        }

		// kick off the thread to read the piped input stream
		waitFlag = 0;
		TraceFormatterListener tfl =
                 new TraceFormatterListener(pis, output, cpr);
		tfl.start();

		// wait for TFListener to initialize...
		while(waitFlag < 1) {
			try {
                Thread.sleep(100);
			} catch (InterruptedException e) {
				outputAndFlush("ERROR: Unexpected exception during sleep.");
			}
		}

		// save the Java system properties
        Properties properties = new Properties();
        // Snapshot of all system properties, restored with System.setProperties after formatting,
        // so the ibm.dg.trc.format override below lasts only for this run.
        properties.putAll(System.getProperties());

		// pass the datadir in
        String dataDir = getEnvVar("TRACE_DATADIR");
        if (!dataDir.equals("NULL")) {
            System.setProperty("ibm.dg.trc.format", dataDir);
        }

		// check for the existence of TraceFormat.dat
        Object dummy = null;
        // The data directory is the ibm.dg.trc.format property, or else java.home plus separator
        // plus "lib". For example, java.home /opt/java gives /opt/java/lib/TraceFormat.dat on a
        // '/' platform.
        String dataDir2 = System.getProperty(
            "ibm.dg.trc.format",
            System.getProperty("java.home").concat(File.separator).concat("lib"));
        String dataFileName =
            dataDir2.concat(System.getProperty("file.separator")).concat("TraceFormat.dat");

		outputAndFlush("Looking for Trace Format data in file: \n   " + dataFileName + "\n");
		// When TraceFormat.dat is missing, the formatter is never constructed, but the handshake
		// below still runs so the listener is told to finish.
		if(new File(dataFileName).exists())
		{
			// call the formatter
            new TraceFormat(os, argv); // argv is just a String[]passed from command line
        } else {
			outputAndFlush("ERROR: Unable to format Trace file - TraceFormat.dat does not exist.");
		}

		// wait for the TF listener to finish..
		waitFlag = 2;

		// Setting waitFlag to 2 above tells the listener that the formatter has finished writing.
		// This loop then waits for it to report 3, so every formatted line has reached output
		// before the pipe is closed.
		while(waitFlag < 3) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				outputAndFlush("ERROR: Unexpected exception during sleep.");
			}
		}

		// close the streams
		try {
            os.close();
            pis.close();
		} catch (IOException e) {
			outputAndFlush("ERROR: unexpected exception closing print stream.");
		}

		// reset the java system properties
        System.setProperties(properties);

		// The display file name is set only on the first format. Later formats leave it as it is,
		// even if TRACE_OUTFILENAME has changed.
		if(snapTraceOutputFileName == null) {
            if (!getEnvVar("TRACE_OUTFILENAME").toUpperCase().equals("NULL")) {
                snapTraceOutputFileName = (savedFileName != null) ? savedFileName : getEnvVar("TRACE_OUTFILENAME");
            } else {
                snapTraceOutputFileName = new String(snapTraceFileName + ".fmt");
            }
		}

	}



	/**
	 * Trace Summary - provides summary information for the previously extracted trace file.
	 */
	public void CMD_TraceSummary() {

		if (noDumpAccessed()) {
			forcedEnd = true;
			return;
		}

		printBanner(true,"",false);
        outputAndFlush("Display Trace Summary\n=====================\n");

		if (snapTraceFileName != null) {

            String[] args =
                {
                    snapTraceFileName,
                    snapTraceFileName + ".tmp",
                    "-summary"
                };
			// The -summary output goes through the pipe to the console. The second argument names
			// a .tmp file next to the trace file.
			doTraceFormat(args);

		} else {

			// trace file doesn't exist
			outputAndFlush("\nThe trace file must already exist before the TRACE SUMMARY command is run.\n(Use TRACE EXTRACT or TRACE FORMAT before running TRACE SUMMARY).");

		}

		printBanner(true,"finished displaying trace summary", true);
		forcedEnd = true;
	}

	/**
	 * This hidden command formats the trace file with the -summary option into a .info file.
	 * This information is used to get the threads list.
	 */
	private void cacheSummaryInfo() {

        PrintStream os = null;

		if (noDumpAccessed()) {
			forcedEnd = true;
			return;
		}

		if(snapTraceFileName != null) {

			// The .info file is built once. Setting snapTraceInfoFileName after writing stops
			// later TRACE THREADS calls from regenerating it.
			if (snapTraceInfoFileName == null) {

                String[] args =
                    {
                        snapTraceFileName,
                        snapTraceFileName + ".tmp",
                        "-summary"
                    };

				try {
                    os = new PrintStream(
                             new FileOutputStream(snapTraceFileName + ".info"));
				} catch (IOException e) {
					outputAndFlush("ERROR: Unexpected exception creating printStream.");
				}

                // Here the formatter writes straight to the .info file, so no listener thread or
                // pipe is involved.
                new TraceFormat(os, args);
                os.close();

                snapTraceInfoFileName =
                    new String(snapTraceFileName + ".info");

			}

		} else {

			// trace file doesn't exist
			outputAndFlush("\nThe trace file must already exist before the TRACE CACHE command is run.\n(Use TRACE EXTRACT before running TRACE CACHE).");

		}
		forcedEnd = true;

	}

	/**
	 * Trace Threads - provides futher info about a trace file.
	 * Also sets the env var TRACE_THREADS for running the trace formatter
	 * dependent on the optional parameters given.
	 *
	 */
	public void CMD_TraceThreads() {

        Object dummy1 = null;
        // This local list, not the static field of the same name, is filled and passed to
        // checkThreadArgs.
        ArrayList summaryData = new ArrayList();
        boolean preFormatOkay = true;

		if (noDumpAccessed()) {
			forcedEnd = true;
			return;
		}

		printBanner(true,"", false);
		outputAndFlush("Display Threads\n===============\n");

		// check for existence of extracted data

		if(snapTraceFileName == null) {
			outputAndFlush("The trace file does not exist so threads cannot be displayed.\n(Use TRACE FORMAT or EXTRACT before running TRACE THREADS).");
			preFormatOkay = false;
		}

		// build the summary cache if necessary:
		if(preFormatOkay) {
			if (snapTraceInfoFileName == null) {
				cacheSummaryInfo();
			}
		}


		// summaryData will contain a list of the thread ids; each thread line
		// in the .info file starts with the thread id followed by a space.

		boolean threadsToBePrinted = false;
		Object dummy2 = null;
        Object dummy3 = null;
        if (preFormatOkay) {

            BufferedReader br = null;
            try {
                br =
                    new BufferedReader(new FileReader(snapTraceFileName + ".info"));
                // Lines after "ACTIVE THREADS :" up to the next blank line are thread entries.
                while (br.ready()) {
                    String temp = br.readLine();

                    if (threadsToBePrinted) {
                        if (temp.trim().toUpperCase(). equals("")) {
                            // end of thread list
                            threadsToBePrinted = false;
                        } else {
                            String threadInfo = temp.trim();
                            outputAndFlush("THREAD: 0x" + threadInfo);
                            // For example, the line "1234abcd main" is shown as "THREAD:
                            // 0x1234abcd main" and stored as "0X1234ABCD". A line with no space
                            // throws here, and the catch below ends the read.
                            summaryData.add(
                                new String(
                                    "0x"
                                        + threadInfo.substring(
                                            0,
                                            threadInfo.indexOf(" ")))
                                    .toUpperCase());
                        }
                    }

                    // get start of thread list
                    if (temp.trim().toUpperCase().equals("ACTIVE THREADS :")) {
                        threadsToBePrinted = true;
                    }
                }
                br.close();
            } catch (Exception e) {
                outputAndFlush("ERROR: Unexpected exception reading " + snapTraceFileName + ".info ("
                    + e + ", " + e.getMessage() + ")");
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
		outputAndFlush(" ");

		// synchonize TRACE_THREADS for the trace formatter with user's input.
		if(paramString == null) { // threads where not provided as a parameter
			// "NONE" tells checkThreadArgs to recheck the stored TRACE_THREADS value.
			checkThreadArgs("NONE", summaryData, preFormatOkay);
		} else {
			checkThreadArgs(paramString, summaryData, preFormatOkay);
		}

		printBanner(true,"finished filling summary cache",true);
		forcedEnd = true;

	}


	/**
	 * Uses the supplied list of parameters to set the TRACE_THREADS
	 * environment variable for passing to the formatter.
	 *
	 * @param paramString - string containing the parameters
	 * @param summaryData - array list of threads
	 * @param fileExists - true if the trace file exists
	 */
	private void checkThreadArgs(String paramString, ArrayList summaryData, boolean fileExists) {

		boolean argsSupplied = false;
        String threadOption = paramString;
		if (paramString != null && !paramString.equals("NONE")) {
			argsSupplied = true;
        }

        // If no optional arguments are supplied, use the current env var
        if (threadOption.equals("NONE")) {
            try {
                threadOption = DvUtils.getValue("TRACE_THREADS");
            } catch (Exception dv) {
            }
        }

        if (threadOption == null) {
                 threadOption = "ALL";
        }

        // Lower-casing lets "0X1A" pass the 0x check and hands the formatter lower-case hex.
        threadOption = threadOption.toLowerCase();
        if (threadOption.toUpperCase().equals("ALL")) {
                 // don't need to check the optional args
                 // because TF won't be called with the -thread option.
                 DvUtils.setValue("TRACE_THREADS", "ALL");
                 outputAndFlush(
                     "\nThe trace formatter will be run without the -thread option");
                 return;
        }

        if (threadOption == null) {
                 outputAndFlush("No optional parameters supplied.");
                 return;
        }

		// now check the options:
		boolean foundProblem = false;

        StringTokenizer st = new StringTokenizer(threadOption, ",");
        String temp = null;
		while (st.hasMoreTokens()) {

            temp = st.nextToken();
			//hex numbers only.

			//check it begins with 0x:
			if (!temp.startsWith("0x")) {
                outputAndFlush(
                    "ERROR: " + temp + " does not must begin \"0x\" (hex)");
                foundProblem = true;
			}
            if (!foundProblem && temp.length() == 2) {
                outputAndFlush("ERROR: 0x on it's own is not a valid hex number!!");
				foundProblem = true;
			}

			// check the last part is a valid hex number:
            if (!foundProblem) {
                String hexDigits = temp.substring(2, temp.length());
                try {
                         // Hex that overflows a signed long, e.g. 0x8000000000000000, throws and
                         // counts as invalid.
                         Long.parseLong(hexDigits, 16);
                } catch (NumberFormatException e) {
                    outputAndFlush(
                        "ERROR: " + temp + " is not a proper hex number.");
					foundProblem = true;
				}
			}

			// finally, check the thread is part of our list...
            if (fileExists) {
                // The upper-case comparison matches the form stored by CMD_TraceThreads.
                // Membership is checked only when the .info file could be read.
                if (summaryData.contains(temp.toUpperCase())) {
                         outputAndFlush(
                             temp + " is a valid thread.");
                } else {
                    outputAndFlush(
                        "ERROR: " + temp + " is not in list of active threads.");
					foundProblem = true;
				}
			}

		}

		// check for a problem.
        try {
            // Any rejected id leaves the stored TRACE_THREADS as it was.
            if (foundProblem) {
                if (!argsSupplied) {
                    // we can reset this if there is a problem and no args were supplied
                    DvUtils.setValue("TRACE_THREADS", "ALL");
                }
            } else {
                DvUtils.setValue("TRACE_THREADS", threadOption);
            }
        } catch (Exception e) {
                outputAndFlush(
                    "ERROR: Unexpected Exception received setting TRACE_THREADS");
                outputAndFlush("expception text:" + e.getMessage());
		}

        Object dummy = null;
        // Shows the stored value, which is the previous one whenever an id was rejected.
        String str = DvUtils.getValue("TRACE_THREADS");
        if (str != null) {
			outputAndFlush("\nThe trace formatter will be run with the following option:");
            outputAndFlush(
                "\"-thread:" + str.toLowerCase() + "\"");
		}

	}


	/**
	 * noDumpAccessedAlready - prints error message if a dump has not been accessed
	 * @return true if no dump has been accessed
	 */
	private boolean noDumpAccessed() {
		// Every dump-dependent handler checks this first and returns early.
		if (DvConsole.theDump == null) {
			printBanner(true,"", true);
			outputAndFlush("Unable to comply as no dump accessed yet.");
			printBanner(true,"",true);
			return true;
		}
		return false;
	}



	/**
	 * printBanner - utility function to print a line across the screen,
	 * unless printing of lines is disabled. The arguments are not used.
	 *
	 * @param aboveTxt - unused
	 * @param txt - unused
	 * @param belowTxt - unused
	 */
	private void printBanner(boolean aboveTxt, String txt, boolean belowTxt) {
        String separator =
            "------------------------------------------------------------------------------";

        // Nested calls from TRACE SET turn printLines off so only the outer banner is drawn.
        if (printLines) {
                 outputAndFlush(separator);
        }
	}

	/**
	 * Returns value from getValue otherwise "NULL"
	 * @param token to be looked up
	 * @return String containing the found token or "NULL"
	 */
	private String getEnvVar(String token) {
        // Callers test for the literal string "NULL" rather than null. A value actually stored as
        // "NULL", as TRACE DATADIR NULL does, therefore reads as unset. Only a
        // NullPointerException from the lookup is absorbed; other exceptions propagate.
        String result = "NULL";
        try {
            result = DvUtils.getValue(token);
        } catch (NullPointerException e) { // looks like there aren't any...
        }
        if (result == null) {
            result = "NULL";
        }
        return result;
	}



	/**
	 * displayFile - displays a given page of a text file
	 *
	 * @param filename - name of the file to display
	 * @param startLine - first line to display
	 * @param endLine - last line to display
	 * @returns true if some data displayed
	 */
    private boolean displayFile(
        String filename,
        int startLine,
        int endLine) {
		outputAndFlush("display file \"" + filename + "\", from line " + startLine + " to line " + endLine);
        Object dummy = null;
        File f = new File(filename);
        Object dummy2 = null;
        boolean dataDisplayed = false;
		if(!f.exists()) {
			outputAndFlush("ERROR: the file " + f.getName() + " doesn't exist");
			return false;
		}
		if(!f.canRead()) {
			outputAndFlush("ERROR: Unable to read the file " + f.getName());
			return false;
		}

        int counter = 1;
        Object dummy3 = null;
        boolean stillGoing = false;
		try {
			FileReader fr = new FileReader(f);
            BufferedReader br = new BufferedReader(fr);
			// The range is 1-based and inclusive. Reading stops at the first line past endLine, or
			// when the reader reports no more input.
			while (br.ready() && stillGoing == false) {
                String temp = br.readLine();
				if (counter >= startLine) {
					if (counter <= endLine) {
                        outputAndFlush(
                            "[" + counter + "]" + " " + temp);
                        dataDisplayed = true;
                    } else {
                        stillGoing = true;
                    }
				}
                counter++;
			}
			fr.close();
			br.close();
		} catch (Exception e) {
			outputAndFlush("ERROR: Unexpected exception reading \"" + snapTraceOutputFileName + "\" (" + e + ", " + e.getMessage() + ")");
            e.printStackTrace();
		}

        // True only if at least one line fell inside the range; TRACE DISPLAY + relies on this.
        return dataDisplayed;

	}

	/**
	 * readPtrAsLong - read the pointer associated with the CTypeObject o and return it as a long
	 */
	 protected static long readPtrAsLong (CTypeObject o) {
        // Returns 0 when the read fails, which callers cannot tell from a real zero. Requires the
        // static address space to be set.
        long addressAsLong = 0;
        try {
            addressAsLong =
                as.readPointer(as.createAddress(o.getAddr())).getAddressAsLong();
		} catch (DvAddressException e) {
			outputAndFlush("DvAddressException while trying to read pointer from address 0x" + Long.toHexString(o.getAddr()));
			outputAndFlush(e.toString());
		} catch (Exception e) {
			outputAndFlush("Other exception received reading pointer from address 0x" + Long.toHexString(o.getAddr()));
			e.printStackTrace();
		}
        return addressAsLong;
    }

	/**
	 * readLongAsLong - read the long from the address of the CTypeObject o and return it as a long
	 */
	 protected static long readLongAsLong (CTypeObject o) {
        // Returns 0 on failure, as readPtrAsLong does.
        long addressAsLong = 0;
        try {
            addressAsLong = as.readLong(as.createAddress(o.getAddr()));
		} catch (DvAddressException e) {
			outputAndFlush("DvAddressException while trying to read long from address 0x" + Long.toHexString(o.getAddr()));
			outputAndFlush(e.toString());
		} catch (Exception e) {
			outputAndFlush("Other exception received reading long from address 0x" + Long.toHexString(o.getAddr()));
			e.printStackTrace();
		}
        return addressAsLong;
    }

	/**
	 * readAnInt - read the integer from the address of the CTypeObject o and return it as an integer
	 */
	 protected static int readAnInt (CTypeObject o) {
        // Returns -1 on failure. Only DvAddressException is caught here; other exceptions
        // propagate.
        int myInt = -1;
		try {
            myInt = as.readInt(as.createAddress(o.getAddr()));

		} catch (DvAddressException e) {
			outputAndFlush("Exception while truing to read field from address 0x"
                + Long.toHexString(o.getAddr()));
			outputAndFlush(e.toString());
		}
		return myInt;
	}

	/**
	 * writeDataToFile - opens a stream to the extracted trace file and writes
	 * the data read from the address space
	 *
	 * @param dataAddress the address of the data
	 * @param dataSize	the size of the data in bytes
	 * @param overwriteMode	"NEW" means overwrite if file exists, anything else appends
	 */
    protected static void writeDataToFile(
        long dataAddress,
        int dataSize,
        String overwriteMode)
		{

        boolean appendData = true;
        byte[] data = null;

        boolean writtenOkay = true;

        // "NEW", in any case and trimmed, truncates the file; anything else appends. A first
        // buffer can be written with NEW and later ones appended.
        if (overwriteMode.toUpperCase().trim().equals("NEW"))
            appendData = false;

        // This line is only queued. It appears with the next outputAndFlush.
        output.add(
            "writing 0x"
                + Long.toHexString(dataSize)
                + " bytes from address 0x"
                + Long.toHexString(dataAddress)
                + " to file \""
                + snapTraceFileName + "\"");

		// open a file for writing....
        FileOutputStream fos = null;
		try {
            fos = new FileOutputStream(snapTraceFileName, appendData);
		} catch (IOException e) {
            output.add(
                "Exception opening FileOutputStream for " + snapTraceFileName);
			// If the file cannot be opened, nothing is read from the address space.
			return;
		}

		// read the bytes
        try {
            data = as.readBytes(dataAddress, dataSize);
        } catch (Exception e) {
            output.add("Exception trying to put bytes into array");
            writtenOkay = false;
        }
        // A failed read skips the write, but the stream is still closed.
        if (writtenOkay) {
            try {
                fos.write(data);
            } catch (IOException e) {
                output.add(
                    "Exception writing bytes to " + snapTraceFileName);
            }
        }
        try {
            fos.close();
        } catch (IOException e) {
            output.add("Exception closing FileOutputStream");
        }
		return;
	}


	/**
	 * outputAndFlush - adds the supplied string to the output vector, and sends
	 * the output to the CPR vector.
	 * This is used by methods called by the TF listener thread the instantly pass
	 * the data to CPR.
	 */
	protected static void outputAndFlush(String theString) {
		// This static method reaches cpr through selfRef, so a DvTraceFmtPlugin must be
		// constructed before it is called. Each call also flushes lines queued earlier with
		// output.add. The listener thread calls it as well.
		output.add(theString);
		selfRef.cpr.output(output);
        output.clear();
	}


	/** These methods extend the behaviour of CommandPlugin and provide mechanisms for
	 * getting non-command specific information from the plugin.
	 */

	/**
	 * Gets the generic help information - basically a list of various categories of
	 * commands and a short description plus their syntax.
	 * @return Object containing the generic help categories.
	 */
	public static Object getGenericHelp() {

		Object helpInfo = null;
        helpInfo = DvUtils.getMultiplePropertyValues(
            "GeneralHelp",
            "DvTraceFmtPlugin.properties");

		return helpInfo;
	}

	/**
	 * Returns the name of this plugin.
	 * @return String see above.
	 */
	public String pluginName() {
		return "Trace format commands (DvTraceFmtPlugin)";
	}

	/**
	 * Returns the syntax of all the instance commands that are supported by
	 * this plugin.
	 * @return String[] - the instance syntax of the commands supported by this plugin,
	 * or null if no instance command syntax is implemented.
	 */
    public String[] getSyntax() {
        return commandsSupported;
    }

	/**
	 * Returns the help information specific to the given command.
	 * @param command the command for which you want help info.
	 * @return String containing the help information for the specified command.
	 */
	public String help(String command) {
		return null;
	}

	/**
	 * Returns the help information for the help command itself.
	 * @return String containing the help information for the Help command itself.
	 */
	public String help() {
		return null;
	}

	/**
	 * Returns the menu and sub menu hierarchy for this instance plugin of any commands.
	 * @return String[] containing the menu and sub menu hierarchy of any commands
	 * supported by this plugin.
	 */
	public String[] guiMenuSyntax() {
		return null;
	}

	/**
	 * Returns the menu and sub menu hierarchy for this instance plugin of any commands.
	 * @return String[] containing the menu and sub menu hierarchy of any commands
	 * supported by this plugin.
	 */
	public String[] guiPopupSyntax() {
		return null;
	}

	/**
	 * Gets the set of valid trace component prefixes for
	 * this plug-in
	 * @return the valid entries, or null if they could not be obtained
	 */
	public static StringTokenizer getValidTraceEntries() {

		Object dummy = null;
		Vector plugins = new Vector();
		// Stays null when no plugin for the current suffix supplies the list or the call fails.
		StringTokenizer validEntries = null;
		plugins = DvUtils.findMethodForCurrentSuffix("getValidTraceEntries", new Class[0]);
		if ((null != plugins) && (plugins.size() == 2)) {
			CommandPlugin plugin = (CommandPlugin)plugins.get(0);
			Method method = (Method)plugins.get(1);
			try {
				validEntries = (StringTokenizer) method.invoke(plugin);
			}
			catch (Exception exc) {
				DvUtils.trace("*** Exception trying to utilise \" getValidTraceEntries \" supporting " + DvUtils.getSuffix(),0,true);
				DvUtils.trace(exc.toString(),0,true);
			}
		}
		else {
			DvUtils.trace("*** Error trying to find \" +getValidTraceEntries \" supporting " + DvUtils.getSuffix(),0,true);
		}
		return validEntries;
	}

	/**
	 * Uses reflection to call the isTraceEnabled() method on the correct
	 * instance within the extension suffix.
	 */
	private boolean isTraceEnabled() {

		Object dummy = null;
		Vector plugins = new Vector();
		// Stays false if no plugin supports the suffix or the call fails, so extract and format
		// then refuse to run.
		boolean isEnabled = false; // False disables trace.
		plugins = DvUtils.findMethodForCurrentSuffix("isTraceEnabled", new Class[0]);
		if ((null != plugins) && (plugins.size() == 2)) {
			CommandPlugin plugin = (CommandPlugin)plugins.get(0);
			Method method = (Method)plugins.get(1);
			try {
				isEnabled = ((Boolean)method.invoke(plugin)).booleanValue();
			}
			catch (Exception exc) {
				DvUtils.trace("*** Exception trying to utilise \" isTraceEnabled \" supporting " + DvUtils.getSuffix(),0,true);
				DvUtils.trace(exc.toString(),0,true);
			}
		}
		else {
			DvUtils.trace("*** Error trying to find \" +isTraceEnabled \" supporting " + DvUtils.getSuffix(),0,true);
		}
		return isEnabled;
	}

}
