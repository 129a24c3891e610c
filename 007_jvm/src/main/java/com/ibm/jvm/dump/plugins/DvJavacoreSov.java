/*
 * Formats a process dump as javacore-style text, one static do…Section method per section, each
 * writing tagged lines with printWithTag and pushing them out with outputFlush. initStatics finds
 * the JVM structures once, starting from the dump's current thread: its execution environment, the
 * JVM block reached through it, and the DG, XE and ST data areas. It caches them in static fields
 * that every section method shares. doTITLESection triggers that lookup, and the sections that
 * read the cached fields do not check them, so it must run first. Most sections wrap their reads
 * in try blocks that print a message and a stack trace, so an unreadable field cuts that section
 * short instead of ending the whole dump, and absent data appears as placeholder or UNSUPPORTED
 * text.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.Dumpviewer;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvEnvData;
import com.ibm.jvm.dump.format.DvLoaded;
import com.ibm.jvm.dump.format.DvModule;
import com.ibm.jvm.dump.format.DvNativeFrame;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * This class provides 'javacore' formatting for supported javacore sections
 * for use of javacore output from sov JVM's.
 */
public class DvJavacoreSov extends DvJavacorePlugin {

	/**
	 * Filled in by initStatics: the dump's current thread, its execution environment, the JVM
	 * block reached through it, and the DG, XE and ST data areas. Because they are static, every
	 * instance and every section method reads the same set for the dump being viewed.
	 */
	private static DvThread myThread = null;
	private static boolean verbose = false;
	private static boolean DEBUG = false;
    /**
     * Becomes true once initStatics gets past its no-dump check. doTITLESection tests it so that
     * the structure lookups run only on the first call.
     */
    private static boolean staticsInitialised = false;
    private static CTypeObject ee = null;
    private static CTypeObject jvm = null;
    private static CTypeObject dgData = null;
    private static CTypeObject xeData = null;
    private static CTypeObject stData = null;
    /**
     * Reassigned by every constructor call, so it refers to the most recently created instance.
     */
    private static DvJavacoreSov selfRef;
    
    /**
     * Starts at 4 and is replaced in the constructor by DvUtils.pointerLength(). doDCSection does
     * not use it; it works out its own pointer size from the dump architecture.
     */
    private static int ptrLength = 4;

    /**
     * Returns the shared commandsSupported array, which is empty.
     */
    public String[] getSyntax() {
        return commandsSupported;
    }

    /**
     * Empty command list, so this plugin adds no command syntax of its own.
     */
    private static String[] commandsSupported = { 
        };
    
    /**
     * Returns the one-entry suffix array below.
     */
    public String[] getSuffixes() {
        return mySuffixes;
    }

    private static String[] mySuffixes = { "sov" };

    private static final int TRUE = 1;
    private static final int FALSE = 0;
    // flag bit marking a trace buffer as in use
    private static final long DG_TRC_BUFFER_ACTIVE = 0x80000000L;

    public String pluginName() {
        return "General plugin supporting Javacore commands (for sov)";
    }

    /**
     * Stores this instance in the static selfRef and refreshes the shared pointer length. Any
     * later instance overwrites both for all users of the class.
     */
    public DvJavacoreSov() {
        super();
        selfRef = this;
        ptrLength = DvUtils.pointerLength();
    }

    /**
     * No popup syntax is offered, so null is returned.
     */
    public String[] guiPopupSyntax() {
        return null;
    }
    /**
     * Prints the TITLE section from the DG data: the signal number, the signal time and a fixed
     * filename line. It is the only section that calls initStatics, so it has to run before any
     * section that uses the cached structures.
     */
    public static void doTITLESection(){
        if (!staticsInitialised) {
            initStatics();
        }
        try {
            newSection("TITLE");
            String signal = null;

            try {
                // A signal number of 0 and any failure while reading the field produce the same
                // "not available" text. For example, a value of 11 gives "signal 11 received".
                int signum =readAnInt(dgData.getField("signalNumber"));
                signal = "signal " + signum + " received";
                if (signum == 0) {
                    signal = "signal received not available in dump";
                }
            } catch (Exception e){
                signal = "signal received not available in dump";
            }
            printWithTag("1TISIGINFO", signal);
            String time = "";
            try {
                // An empty time string is replaced by the placeholder, and so is any exception
                // while reading it. The date line is therefore always printed.
                time=getCStringFromPtr(dgData.getField("signalTime"));
                if(time.equals("")){
                    time="<not available in dump>";
                }
            } catch (Exception e){
                time="<not available in dump>";
            }
            printWithTag("1TIDATETIME","Date:                 " + time);
            printWithTag("1TIFILENAME","Javacore filename:    <simulated javadump>"); 
        } catch(Exception e){
            // Only failures outside the two inner try blocks reach this point, for example from
            // newSection or printWithTag.
            outputAdd("*** Unexpected exception received in doTITLESection ");
            outputAdd("    " + e.getMessage());
            outputFlush();
            e.printStackTrace();
        }
        outputFlush();
    }
    

    /**
     * Prints the environment variables read from the dump, then the loaded modules of every
     * process in the address space with their size and start address. It does not use the cached
     * statics, so it can run before initStatics.
     */
    public static void doXHPISection() {
        newSection("XHPI");
        printWithTag("NULL", " ");
        printWithTag("2HXENVVARS", "Environment Variables");
        printWithTag("NULL", "---------------------");
        // print environment variables now
        String[] envVars = getEnvVarsFromDump();
        // A null array, or one whose first entry carries the "No loaded information" text, is
        // reported as unsupported. Otherwise every entry is printed on its own line.
        if (envVars == null) {
            printWithTag("3HXNOENVVARS",
                        "UNSUPPORTED: No environment variables in this dump");
        } else {
            if (envVars[0].indexOf("No loaded information for this process") == -1) {
                for (int i = 0; i < envVars.length; i++) {
                    printWithTag("3HXENVVAR", envVars[i]);
                }
            } else {
                printWithTag("3HXNOENVVARS",
                        "UNSUPPORTED: No environment variables in this dump");
            }
        }

        printWithTag("NULL", " ");
        printWithTag("1XHLOADEDLIBS", "Loaded Libraries (sizes in bytes)");
        printWithTag("NULL", "----------------");
        DvLoaded loaded = null;
        // Each process is handled inside its own try block, so an exception in one process prints
        // an error and the loop moves on to the next.
        DvProcess procs[] = as.getProcesses();
        for (int procCount = 0; procCount < procs.length; procCount++) {
            try {
                boolean ex = false;
                // getLoaded may throw an Error for dumps that do not support it. The Error is
                // caught here and reported as unsupported instead of ending the section.
                try {
                    loaded = procs[procCount].getLoaded();
                } catch (Error e) {
                    ex = true;
                }
                if (ex) {
                    printWithTag("2XHNOLIBS",
                            "UNSUPPORTED: Unsupported function DvProcess.getLoaded()");
                } else {
                    if (loaded != null) {
                        DvModule[] modules = loaded.getModules();
                        for (int i = 0; i < modules.length; i++) {
                            printWithTag("2XHLIBNAME", 
                                    truncateAtIllegalChar(modules[i].name()));
                            // A moduleSize of zero is taken to mean the size is unknown. Any other
                            // value is printed through size().
                            if (modules[i].moduleSize == 0) {
                                printWithTag("3XHNOLIBINFO",
                                        "    filesize    : unknown");
                            } else {
                                printWithTag("3XHLIBSIZE", "    filesize    : "
                                        + modules[i].size());
                            }
                            // The start address is printed in hex with no leading zeros, for
                            // example 0x400000.
                            printWithTag("3XHLIBSTART",
                                    "    start addr  : 0x"
                                            + Long.toHexString(modules[i]
                                                    .address()
                                                    .getAddressAsLong()));
                        }
                    } else {
                        printWithTag("2XHNOLIBS",
                                "No loaded information for process "
                                        + procs[procCount].id());
                    }

                }
            } catch (Exception e) {
                output.add("*** Error: Unexpected exception in doXHPISection()");
                outputFlush();
                e.printStackTrace();
            }
        }
        printWithTag("NULL", " ");
        outputFlush();
    }

	/**
	 * Prints the CI section: Java version, JVM mode, command line, Java home, DLL directory and
	 * user classpath. Several lines are fixed placeholders, because the dump is not read for those
	 * values.
	 */
	public static void doCISection() {
		newSection("CI");
		DvEnvData envData = null;
		String tmp = null;
		DvDump dump = DvConsole.theDump;
		DvProcess proc;
		try {
			// If getCurrentProcess throws an Error, proc is set to null. Every later line that
			// needs the process or its environment data then prints an UNSUPPORTED message
			// instead.
			proc = as.getCurrentProcess();
		} catch (java.lang.Error e) {
			printWithTag("NULL",
					"UNSUPPORTED: Unsupported function DvAddressSpace.getCurrentProcess()");
			outputFlush();
			proc = null;
		}
		try {
			if (proc != null) {
				envData = proc.getEnvData();
			}
			String[] envVars = getEnvVarsFromDump();
			// the Java version
			CTypeObject fullVersion = jvm.getField("fullVersion");
			tmp = null;
			try {
				tmp = getCStringFromPtr(fullVersion);
			} catch (DvAddressException e) {
				tmp = "<version not available>";
				if (envData != null) {
					tmp = envData.javaVersion().trim();
					if (tmp == null || tmp.equals("")) {
						tmp = "<version not available>";
					}
				}
			}
			printWithTag("1CIJAVAVERSION", tmp);

			// running as ...
			String mode = "";
			// Mode values 0, 1 and 2 map to standalone, master and worker. Any other value leaves
			// mode empty, which prints "Running as a  JVM".
			int standalone = 0;
			int master = 1;
			int worker = 2; 
			int modeVal = readAnInt(jvm.getField("mode"));
			if (modeVal == standalone) {
				mode = "standalone";
			}  else if (modeVal == master) {
				mode = "master";
			}  else if (modeVal == worker) {
				mode = "worker";
			} 
			printWithTag("1CIRUNNINGAS", "Running as a " + mode + " JVM");
			if(proc != null){
				if (envVars != null) {
					String passToJava = null;
					// Every variable is scanned, so if the command-line variable appears more than
					// once, the last match wins. substring(22) drops the 22-character name and its
					// "=", leaving only the value.
					for (int y = 0; y < envVars.length; y++) {
						if ((envVars[y]).startsWith("IBM_JAVA_COMMAND_LINE=")) {
							passToJava = (envVars[y]).substring(22);
						} 
					}

					// When environment variables exist but none carries the command line, the line
					// says "not present". When there are no environment variables at all, it says
					// "not supported".
					if (passToJava != null) {
						printWithTag("1CICMDLINE", passToJava);
					} else {
						printWithTag("1CICMDLINE", "<not present in dump>");
					}
				} else {
					printWithTag("1CICMDLINE", "<not supported in dump>");
				}
			} else {
				printWithTag("NULL", "UNSUPPORTED: Unable to display Java commandline");
			}
			if (proc != null) {
				if (envData != null) {
					// Values that start with "<<<<" or equal "Not available" are treated as absent
					// and replaced by the placeholder. Either way the same tag is printed.
					tmp = envData.javaHomeDir().trim();
					outputFlush();
					if (tmp == null || tmp.startsWith("<<<<")
							|| tmp.equals("Not available")) {
						tmp = "<not present in dump>";
						printWithTag("1CIJAVAHOMEDIR", "Java Home Dir:   " + tmp);
					} else {
						printWithTag("1CIJAVAHOMEDIR", "Java Home Dir:   " + tmp);
					}
				} else {
					printWithTag("NULL", "UNSUPPORTED: Unable to display Java Home");
				}
			} else {
				printWithTag("NULL", "UNSUPPORTED: Unable to display Java Home");
			}
			if (proc != null) {
				if (envData != null) {
					// Applies the same absent-value test as Java Home to the DLL directory.
					tmp = envData.javaDllDir().trim();
					if (tmp == null || tmp.startsWith("<<<<")
							|| tmp.equals("Not available")) {
						tmp = "<not present in dump>";
						printWithTag("1CIJAVADLLDIR", "Java DLL Dir:    " + tmp);
					} else {
						printWithTag("1CIJAVADLLDIR", "Java DLL Dir:    " + tmp);
					}
				} else {
					printWithTag("1CIJAVADLLDIR",
							"UNSUPPORTED: Unable to display Java DLL directory");
				}
			} else {
				printWithTag("1CIJAVADLLDIR",
						"UNSUPPORTED: Unable to display Java DLL directory");
			}

			// The system classpath is not read from the dump; this is a fixed placeholder line.
			printWithTag("1CISYSCP", "Sys Classpath:   " + "<not yet available>");

			if (proc != null) {
				if (envData != null) {
					// Applies the same absent-value test to the user classpath.
					tmp = envData.classpath().trim();
					if (tmp == null || tmp.startsWith("<<<<")
							|| tmp.equals("Not available")) {
						tmp = "<not present in dump>";
						printWithTag("1CIUSRCP", "User Classpath:  " + tmp);
					} else {
						printWithTag("1CIUSRCP", "User Classpath:  " + tmp);
					}
				} else {
					printWithTag("1CIUSRCP",
							"UNSUPPORTED: Unable to display User Classpath");
				}
			} else {
				printWithTag("1CIUSRCP",
						"UNSUPPORTED: Unable to display User Classpath");
			}

			// User arguments and the JVMMI block are fixed placeholders.
			printWithTag("1CIUSERARGS", "UserArgs:");
			printWithTag("2CIUSERARG", "          " + "<not yet available>");
			printWithTag("NULL", "");
			printWithTag("1CIJVMMI", "JVM Monitoring Interface (JVMMI)");
			printWithTag("NULL", "------------------------");
			printWithTag("NULL", "<not yet available>");
			printWithTag("NULL", "");
			outputFlush();
		} catch (Exception err) {
			// Any failure in the version, mode or path lookups ends the section here. This
			// includes a jvm field that initStatics has not set.
			outputAdd("*** Error: unexpected exception received in doCISection");
			outputFlush();
			err.printStackTrace();
		}
	}
	/**
	 * Prints the DC header. It reads the dc structure from the JVM block's facade and follows the
	 * pointer stored in that structure's last pointer-sized slot to a JvmDataHeader. It then
	 * prints the header's eye catcher, length, version and modification values.
	 */
	public static void doDCSection() {
		DvDump dump = null;
		CTypeObject dc = null;
		CTypeObject header = null;
		CTypeObject length = null;
		CTypeObject eye = null;
		CTypeObject version = null;
		CTypeObject modification = null;
		dump = DvConsole.theDump;
		newSection("DC");
		dc = jvm.getField("facade.dc");
		header = dc.getField("header");
		length = header.getField("length");
		// The slot width is chosen from the dump architecture: 8 bytes on 64-bit dumps and 4 bytes
		// otherwise.
		boolean is64 = DvUtils.is64BitSystem(dump.getArchitecture());
		// if 64 bit need to use 8 not 4..
		int pointerSize = 0;
		if (is64) {
			pointerSize = 8;
		} else {
			pointerSize = 4;
		}

		long dcAddressLong = dc.getAddr();
		int dcLength = readAnInt(length);
		long finalDU = 0;
		try {
			// Address of the last pointer inside the dc structure, found as the structure's start
			// plus its own length minus one pointer. For example, dc at 0x1000 with length 0x40 on
			// a 32-bit dump gives 0x103C.
			DvAddress ptr = as.createAddress(dcAddressLong + dcLength
					- pointerSize);
			DvAddress finalDUAddr = as.readPointer(ptr);
			finalDU = finalDUAddr.getAddressAsLong();
			// finalDU is the pointer value read from that slot. The JvmDataHeader type is laid
			// over the memory it points to.
			CTypeObject dcHeader = new CTypeObject("JvmDataHeader", as.createAddress(finalDU), as);

			eye = dcHeader.getField("eyecatcher");
			length = dcHeader.getField("length");
			version = dcHeader.getField("version");
			modification = dcHeader.getField("modification");
			int eyeInt = readAnInt(eye);
			int lenInt = readAnInt(length);
			int verInt = readAnInt(version);
			int modInt = readAnInt(modification);
			// The eye catcher int is split into bytes, lowest byte first. For example, 0x41424344
			// gives the bytes 0x44, 0x43, 0x42, 0x41.
			byte[] eyeArr = new byte[5];
			eyeArr[0] = (byte) (eyeInt & 0xFF);
			eyeArr[1] = (byte) ((eyeInt & 0xFF00) >> 8);
			eyeArr[2] = (byte) ((eyeInt & 0xFF0000) >> 16);
			eyeArr[3] = (byte) (((eyeInt & 0xFFFFFFFF) >> 24));
			eyeArr[4] = 0x0;
			// On big-endian dumps the four bytes are reversed, so 0x41424344 becomes 0x41, 0x42,
			// 0x43, 0x44. The printed text then follows the byte order the dump uses.
			if(DvUtils.isBigEndian(dump.getArchitecture())){
				byte tmp = eyeArr[0];
				eyeArr[0] = eyeArr[3];
				eyeArr[3] = tmp;
				tmp = eyeArr[1];
				eyeArr[1] = eyeArr[2];
				eyeArr[2] = tmp;
			}
			String eyeCatcher = new String(eyeArr, "US-ASCII");
			printWithTag("1DCHEADEREYE", "Header eye catcher  " + eyeCatcher);
			printWithTag("1DCHEADERLEN", "Header length       " + lenInt);
			printWithTag("1DCHEADERVER", "Header version      " + verInt);
			printWithTag("1DCHEADERMOD", "Header modification " + modInt);
			// The interface and array-info lines are fixed placeholders.
			printWithTag("1DCINTERFACE", "<not yet available>");
			printWithTag("1DCARRAYINFO", "<not yet available>");

		} catch (Exception e) {
			// Pending output is flushed before the message goes to System.out, so the message
			// follows what was already written.
			outputFlush();
			System.out.println("*** Unxpected Exception in doDCSection()");
			e.printStackTrace();
		}
		outputFlush();
	}

	/**
	 * Prints the DG section: trace flags, trace file settings, trace buffer counts, listener and
	 * dump-exit chains, and the javadump buffer size. All values come from the cached DgData.
	 */
	public static void doDGSection() {
		newSection("DG");
		String tmp = null;
		// In verbose mode, values that are off, zero or null also get a line, usually in square
		// brackets. Without verbose mode those lines are left out.
		boolean verboseMode = DvJavacoreSov.verbose;
		boolean isTraceEnabled = false;
		int integer = 0;
		try {

			// boolFieldToString picks one of the two strings from the field. The resulting text is
			// compared later to decide whether trace counts as enabled.
			tmp = "Trace Enabled: "
					+ boolFieldToString(dgData.getField("traceEnabled"), "Yes",
							"No");
			printWithTag("1DGTRCENABLED", tmp);
			isTraceEnabled = tmp.equals("Trace Enabled: Yes");

			String outString = "  "
					+ boolFieldToString(dgData.getField("traceActive"),
							"Trace activated", "[Trace NOT activated]");
			// The test reads as (indexOf("[") != -1) == false. The line therefore prints when the
			// text has no "[" (the positive wording) or when verbose is on. The bracket in the
			// negative string is what marks the off case.
			if (-1 != outString.indexOf("[") == false || verboseMode == true) {
				printWithTag("2DGTRCACTIVATE", outString);
			}
			// An active trace also counts as enabled, which makes the trace-type line below appear
			// even if traceEnabled was false.
			if (-1 == outString.indexOf("[")) {
				isTraceEnabled = true;
			}
			outString = "  "
					+ boolFieldToString(dgData.getField("traceTerminate"),
							"Trace terminated", "[Trace NOT terminated]");
			if (-1 != outString.indexOf("[") == false || verboseMode == true) {
				printWithTag("2DGTRCTERMINATE", outString);
			}
			// traceSuspend
			int suspend = readAnInt(dgData.getField("traceSuspend"));

			// A value of -1 is treated as a read error and always printed. Other non-zero flags
			// are printed in hex only in verbose mode; for example, 5 prints as 0x5.
			if (suspend == -1) {
				printWithTag("2DGTRCSUSPEND", "  ***Error reading Trace suspend flags***");
			} else {
				if (suspend != 0 && verboseMode == true) {
					printWithTag("2DGTRCSUSPEND", "  Trace suspend flags:0x" + Long.toHexString(suspend));
				} else if (verboseMode == true) {
					printWithTag("2DGTRCSUSPEND", "  [Trace suspend flags: ZERO]");
				}
			}
			// traceInitSpec
			outString = "  "
					+ boolFieldToString(dgData.getField("traceInitSpec"),
							"Initialization traced", "[Initialization NOT traced]");
			if (-1 != outString.indexOf("[") == false || verboseMode == true) {
				printWithTag("2DGTRCJVMINIT", outString);
			}
			// isTraceEnabled ?  2TRCTYPE = Internal else = External
			if (isTraceEnabled || verboseMode) {
				// The word is built from the "Ex" or "In" prefix plus "ternal", giving External or
				// Internal.
				printWithTag("2DGTRCTYPE", "  Trace: "
						+ boolFieldToString(dgData.getField("externalTrace"), "Ex", "In") + "ternal");
			}
			// traceFilename
			if (getCStringFromPtr(dgData.getField("traceFilename")) != null) {
				printWithTag("2DGTRCFILE",
						"  Filename: " + getCStringFromPtr(dgData.getField("traceFilename")));
			}	else if(verboseMode) {
				printWithTag("2DGTRCFILE", "  [Filename: null]");
			}
			// lostRecords
			integer = readAnInt(dgData.getField("lostRecords"));
			if (integer != 0) {
				printWithTag("2DGTRCLOST", "  Number of lost trace records: "
							+ integer);
			} else if (verboseMode == true) {
				printWithTag("2DGTRCLOST", "  [Number of lost trace records: 0]");
			}
			// traceWrap
			integer = readAnInt(dgData.getField("traceWrap"));
			if (integer != 0) {
				printWithTag("2DGTRCFILEWRAP", 
						"  Maximum file size: " + integer);
			} else if (verboseMode == true) {
				printWithTag("2DGTRCFILEWRAP", "  [Maximum file size: 0]");
			}
			// Generation numbers map to one character each, 0 to 9 and then A to Z. For example,
			// nextGeneration 10 prints "A". A value outside 0 to 35 makes substring throw, which
			// ends the section at the catch below.
			String generationChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

			int gens = readAnInt(dgData.getField("traceGenerations"));
			int nextGen = readAnInt(dgData.getField("nextGeneration"));
			String nextGenChar = generationChars.substring(nextGen, nextGen + 1);
			if (gens != 0) {
				printWithTag("2DGTRCGENERATE",
						"  Number of trace generations: " + gens);
				printWithTag("2DGTRCNEXTGEN", 
						"  Next trace generation: " + nextGenChar);
			} else if (verboseMode == true) {
				printWithTag("2DGTRCGENERATE",
						"  [Number of trace generations: 0]");
				printWithTag("2DGTRCNEXTGEN",
						"  [Next trace generation: " + nextGenChar + "]");
			}
			//traceFileSpec
			if (getCStringFromPtr(dgData.getField("traceFileSpec")) != null) {
				String traceFileSpec = getCStringFromPtr(dgData.getField("traceFileSpec"));
				printWithTag("2DGTRCPROPS", "  Property filename: "
						+ traceFileSpec);
			} else if (verboseMode == true) {
				printWithTag("2DGTRCPROPS", "  [Property filename: null]");
			}
			// traceBufferSpec
			if (readPtrAsLong(dgData.getField("traceBufferSpec")) != 0) {
				printWithTag("2DGTRCBUFFERS", "  Buffer specification: "
						+ getCStringFromPtr(dgData.getField("traceBufferSpec")));
			} else if (verboseMode == true) {
				printWithTag("2DGTRCBUFFERS", "  [Buffer specification: null]");
			}
			// Walks the chain of global trace buffers, counting each one as allocated and counting
			// those with the active flag bit as in use.
			CTypeObject traceGlobal = dgData.getField("traceGlobal");
			if (readPtrAsLong(traceGlobal) != 0) {
				int allocated = 0;
				int used = 0;
				// Each pass moves traceGlobal to the current buffer's globalNext field, so the
				// loop stops at the first null link. The int from readAnInt is widened to long
				// before masking, and bit 31 survives. For example, flags 0x80000001 count as in
				// use and 0x00000001 do not.
				while (readPtrAsLong(traceGlobal) != 0) {
					allocated++;
					if ((readAnInt(traceGlobal.deReference("DgTraceBuffer")
							.getField("flags")) & DG_TRC_BUFFER_ACTIVE) != 0) {
						used++;
					}
					traceGlobal = traceGlobal.deReference("DgTraceBuffer")
							.getField("globalNext");
				}
				printWithTag("2DGTRCBUFALLOC", "  Buffers allocated: " + allocated);
				printWithTag("2DGTRCBUFUSED", "  Buffers in use:    " + used);
			} else if (verboseMode == true) {
				printWithTag("2DGTRCBUFALLOC", "  [Buffers allocated: 0]");
				printWithTag("2DGTRCBUFUSED", "  [Buffers in use:    0]");
			}

			// exceptFilename
			if (getCStringFromPtr(dgData.getField("exceptFilename")) != null) {
				printWithTag("2DGTRCEXCEPTFN", "  Exception filename: "
						+ getCStringFromPtr(dgData.getField("exceptFilename")));
			} else if (verboseMode == true) {
				printWithTag("2DGTRCEXCEPTFN", "  [Exception filename: null]");
			}
			// Exception and state file sizes follow the same rule: printed when non-zero, or as a
			// bracketed 0 in verbose mode.
			integer = readAnInt(dgData.getField("exceptTraceWrap"));
			if (integer != 0) {
				printWithTag("2DGTRCEXCPTMAX",
						"  Maximum exception file size: " + integer);
			} else if (verboseMode == true) {
				printWithTag("2DGTRCEXCPTMAX",
						"  [Maximum exception file size: 0]");
			}
			// stateFilename
			if (getCStringFromPtr(dgData.getField("stateFilename")) != null) {
				printWithTag("2DGTRCSTATEFN", "  State filename: "
						+ getCStringFromPtr(dgData.getField("stateFilename")));
			} else if (verboseMode == true) {
				printWithTag("2DGTRCSTATEFN",
						"  [State filename: null]");
			}
			integer = readAnInt(dgData.getField("stateTraceWrap"));
			if (integer != 0) {
				printWithTag("2DGTRCSTATEMAX",
						"  Maximum state file size: " + integer);
			} else if (verboseMode == true) {
				printWithTag("2DGTRCSTATEMAX",
						"  [Maximum state file size: 0]");
			}
			// Only the presence of a non-zero traceApplids pointer is reported. The ids themselves
			// are not read.
			if (readPtrAsLong(dgData.getField("traceApplids")) != 0) {
				printWithTag("2DGTRCAPPLTRC", "  Application trace enabled");
				printWithTag("3DGTRCAPPLID", "    ***IBM.WRITEME***");
			} else if (verboseMode == true) {
				printWithTag("2DGTRCAPPLTRC", "  [Application trace NOT enabled]");
				printWithTag("3DGTRCAPPLID", "    [***IBM.WRITEME***]");
			}
			if (getCStringFromPtr(dgData.getField("traceMethodSpec")) != null) {
				printWithTag("2DGTRCMETHODS",
						"  Method trace specification: "
								+ getCStringFromPtr(dgData
										.getField("traceMethodSpec")));
			} else if (verboseMode == true) {
				printWithTag("2DGTRCMETHODS",
						"  [Method trace specification: n/a]");
			}
			// Prints every DgTraceListener in the linked list, showing each Trace pointer in hex,
			// or reports NONE in verbose mode.
			if (readPtrAsLong(dgData.getField("traceListeners")) != 0) {
				printWithTag("2DGTRCLISTEN", "  Trace listener routines:");
				boolean endFound = false;
				CTypeObject current = null;
				if (readPtrAsLong(dgData.getField("traceListeners")) == 0) {
					endFound = true;
				} else {
					current = dgData.getField("traceListeners").deReference(
							"DgTraceListener");
				}
				// Each step reads the next field and stops at the first null pointer. A cycle in
				// the dump would keep this loop running.
				while (!endFound) {
					tmp = Long.toHexString(readPtrAsLong(current
							.getField("Trace")));
					printWithTag("3DGTRCLISTENR", "    Listener: 0x" + tmp);
					if (readPtrAsLong(current.getField("next")) == 0) {
						endFound = true;
					} else {
						current = current.getField("next").deReference(
								"DgTraceListener");
					}
				}
			} else if (verboseMode == true) {
				printWithTag("2DGTRCLISTEN", "  Trace listener routines: NONE");
			}

			// Uses the same bracket convention as the trace flags above, but under a level-1 tag.
			tmp = boolFieldToString(dgData.getField("check_ras_plugin"),
					"RAS plug-in is in control", "[RAS plug-in is NOT in control]");
			if (-1 != tmp.indexOf("[") == false || verboseMode == true) {
				printWithTag("1DGRASPLUGINACT", tmp);
			}
            
			// Walks the DgDumpExit chain in the same way as the listener list. Each exit routine
			// address is printed under the 2DGTRCLISTENR tag.
			if (readPtrAsLong(dgData.getField("dumpExits")) != 0) {
				printWithTag("1DGDMPEXIT", "Dump exit routines:");
				boolean endFound = false;
				CTypeObject current = null;
				if (readPtrAsLong(dgData.getField("dumpExits")) == 0) {
					endFound = true;
				} else {
					current = dgData.getField("dumpExits").deReference(
							"DgDumpExit");
				}
				while (!endFound) {
					tmp = Long.toHexString(readPtrAsLong(current
							.getField("exit")));
					printWithTag("2DGTRCLISTENR", "  Exit: 0x" + tmp);
					if (readPtrAsLong(current.getField("next")) == 0) {
						endFound = true;
					} else {
						current = current.getField("next").deReference(
								"DgDumpExit");
					}
				}
			} else if (verboseMode == true) {
				printWithTag("1DGDMPEXIT", "[Dump exit routines: NONE]");
			}
			// This size is printed again, with error markers, by doENDSection.
			printWithTag("1DGJDUMPBUFF", "Javadump buffer size (allocated): "
					+ readAnInt(dgData.getField("printBufferSize")));
		} catch (Exception e) {
			output.add("*** Exception thrown in doDGSection while processing DG Dump Rotuine.");
			output.add("    " + e.getMessage());
			outputFlush();
			e.printStackTrace();
		}
		outputFlush();
	}


	/**
	 * Output the details of the ST dump routine.
	 */
	
	public static void doSTSection(){
	    newSection("ST");

	    // trueA and falseA are the Yes/No words for the section's lines. afterIntValue is the
	    // concurrent-mode value that means concurrent GC is off.
	    String trueA = "Yes";
	    String falseA = "No";
	    String afterItem = "<dummy>";
	    int afterIntValue = 1;
	    String tmp;
	    try{
	        // st_jab is dereferenced as a StorageJab. A null result throws, so the catch below
	        // reports it and the rest of the section is skipped.
	        CTypeObject storageJab = stData.getField("st_jab").deReference("StorageJab");
	        if(storageJab == null){
	            System.out.println("*** Error: storage JAB is null!");
	            throw new RuntimeException("Storage JAB is null");
	        }
	        // tmp keeps the resettable answer, and later decides whether the transient heap bounds
	        // are printed.
	        tmp = boolFieldToString(jvm.getField("jab").deReference("JvmSetAnchorBlock").getField("xm.resettable"),trueA,falseA);
	        printWithTag("1STGCMODES","Resettable GC: " + tmp);
	        // A concurrent_execution_mode of exactly 1 means concurrent GC is off. Any other
	        // value, including 0, is shown as on.
	        int cem = readAnInt(stData.getField("concurrent_execution_mode"));
	        String concurrentGC;
	        if(cem == afterIntValue){
	            concurrentGC = falseA;
	        } else {
	            concurrentGC = trueA;
	        }
	        printWithTag("1STGCMODES","Concurrent GC: " + concurrentGC);
	        // Heap bounds are read as pointers and printed in hex with no 0x prefix, for example
	        // 10000000.
	        long phys = readPtrAsLong(stData.getField("curHeapMin"));
	        printWithTag("1STCURHBASE","Current Heap Base: " + Long.toHexString(phys));
	        phys = readPtrAsLong(stData.getField("curHeapMax"));
	        printWithTag("1STCURHLIM","Current Heap Limit: " + Long.toHexString(phys));
	        phys = readPtrAsLong(stData.getField("MH_heapbase"));
	        printWithTag("1STMWHBASE","Middleware Heap Base: " + Long.toHexString(phys));
	        phys = readPtrAsLong(stData.getField("MH_heaplimit"));
	        printWithTag("1STMWHLIM","Middleware Heap Limit: " + Long.toHexString(phys));
	        // Transient heap base and limit are printed only when resettable GC is "Yes".
	        if(tmp.equals(trueA)){
	            phys = readPtrAsLong(stData.getField("TH_heapbase"));
	            printWithTag("1STTHBASE","Transient Heap Base: " + Long.toHexString(phys));
	        }
	        if(tmp.equals(trueA)){
                phys = readPtrAsLong(stData.getField("TH_heaplimit"));
                printWithTag("1STTHLIM","Transient Heap Limit: " + Long.toHexString(phys));
            }
	        int tmpInteger = readAnInt(stData.getField("gcHelpersTarget"));
	        printWithTag("1STGCHELPERS","Number of GC Helper Threads: " + tmpInteger);
	        tmpInteger = readAnInt(storageJab.getField("alloc_2_trace_rate"));
	        printWithTag("1STJVMOPTS","-Xconcurrentlevel: " + tmpInteger);
	        tmpInteger = readAnInt(storageJab.getField("gcConcurrentBKHelpers"));
            printWithTag("1STJVMOPTS","-Xconcurrentbackground: " + tmpInteger);
            // The concurrent counter is printed only when concurrent GC is on.
            if(concurrentGC.equals(trueA)){
                tmpInteger = readAnInt(stData.getField("conctr"));
                printWithTag("1STCONCTR","Concurrent Counter: " + tmpInteger);
            }
            tmpInteger = readAnInt(stData.getField("gcctr"));
            printWithTag("1STGCCTR","GC Counter: " + tmpInteger);
            tmpInteger = readAnInt(stData.getField("afctr"));
            printWithTag("1STAFCTR","AF Counter: " + tmpInteger);
            // The free and total heap figures are read as ints, so each shows a 32-bit value.
            tmpInteger = readAnInt(stData.getField("FreeObjectCtr"));
            printWithTag("1STHEAPFREE","Bytes of Heap Space Free: " + tmpInteger);
            tmpInteger = readAnInt(stData.getField("TotalObjectCtr"));
            printWithTag("1STHEAPALLOC","Bytes of Heap Space Allocated: " + tmpInteger);
            phys = readPtrAsLong(storageJab.getField("SM_base"));
            printWithTag("1STSMBASE","SM Base: " + Long.toHexString(phys));
            phys = readPtrAsLong(storageJab.getField("SM_end"));
            printWithTag("1STSMEND","SM End: " + Long.toHexString(phys));
            // PAM start and end are printed under the same 1STSMEND tag as SM End.
            phys = readPtrAsLong(storageJab.getField("PAM_start"));
            printWithTag("1STSMEND","PAM Start: " + Long.toHexString(phys));
            phys = readPtrAsLong(storageJab.getField("PAM_end"));
            printWithTag("1STSMEND","PAM End: " + Long.toHexString(phys));
            tmpInteger = readAnInt(stData.getField("compact_action"));
            printWithTag("1STCOMACTION","Compact Action: " + tmpInteger);
	    }catch(Exception e){
	        output.add("*** Unexpected exception recived during stDumpRoutine processing.");
	        output.add(e.getMessage());
	        outputFlush();
	        e.printStackTrace();
	    }
	    outputFlush();       
	}

    /**
     * Output the details of the XE dump routine.
     */    
    public static void doXESection() {
        // Prints the XE section from the common and mmi parts of the XE data. Each boolean field
        // is turned into Yes or No text and compared to choose between two differently tagged
        // lines.
        newSection("XE");
        try {
            CTypeObject common = xeData.getField("common");
            int tmpInt = readAnInt(common.getField("before_compile_java"));
            printWithTag("1XETHRESHOLD", "MMI threshold for java methods is set to " + tmpInt);
            if(boolFieldToString(common.getField("compiler_initialized"),"Yes","No").equals("Yes")){
                printWithTag("1XEJITINIT","JIT is initialized");
            } else {
                printWithTag("1XEJITNINIT","JIT is not initialized");
            }
            if(boolFieldToString(common.getField("do_jvmpi_instruction_events"),"Yes","No").equals("Yes")){
                printWithTag("1XEJVMPION","JVMPI is activated");
            } else {
                printWithTag("1XEJVMPIOFF","JVMPI is not activated");
            }
            CTypeObject mmi = xeData.getField("mmi");
            tmpInt = readAnInt(mmi.getField("before_compile_jni"));
            printWithTag("1XEJNITHRESH","MMI threshold for JNI methods is set to " + tmpInt);
            tmpInt = readAnInt(mmi.getField("history_length"));
            printWithTag("1XETRCHIS","Trace history length is set to " + tmpInt);
            // The JIT dump is a fixed message; no JIT data is read.
            printWithTag("1XEJITDUMP","JIT dump routine is not yet implemented.");
        } catch (Exception err) {
            outputFlush();
            System.out.println("*** unexpected Exception received in doXESection()");
            System.out.println("    " + err.getMessage());
            err.printStackTrace();
        }
        outputFlush();
    }

    /**
     * Generates LK section of the javacore.
     */
    public static void doLKSection() {
        // lkDumpRoutine returns one flat vector of alternating tag and text entries, so the loop
        // steps by two. Entries 0 and 1 form the first line, 2 and 3 the next, and so on.
        newSection("LK");
       Vector myVec = DvObjectsCommands.lkDumpRoutine();
        for (int i = 0; i < myVec.size(); i = i + 2) {
            try {
                printWithTag((String) myVec.elementAt(i), (String) myVec
                        .elementAt(i + 1));
            } catch (ArrayIndexOutOfBoundsException err) {
                printWithTag(" error !!!",
                        "ArrayIndexOutOfBoundsException in DvJavaCorePlugin");
                // issue a further message to the log as well
                String j9err = "\n*******************\n"
                        + " ArrayIndexOutOfBoundsException produced in "
                        + " in DvJavaCorePlugin\n" + "*******************\n";
                DvUtils.trace(j9err, 0, true);
                Dumpviewer.showMessage(j9err, false);
            }
        }
        outputFlush();
        return;
    }
 

	/**
	 * XM section of javacore file.
	 */
	public static void doXMSection(){
		// Prints the XM section. It writes a header naming the Java version, then, for every
		// thread of every process that has an execution environment, an info line followed by its
		// Java and native stack frames.
		DvDump dump = null;

		dump = DvConsole.theDump;
		newSection("XM");
		printWithTag("NULL", " ");
		printWithTag("1XMEXCPINFO", "Exception Info");
		printWithTag("NULL", "--------------");
		printWithTag("2XMDUMPINFONA", "Not available");
		printWithTag("NULL", " ");
		printWithTag("1XMTHDINFO", "Thread Info");
		printWithTag("NULL", "-----------");
		printWithTag("NULL", " ");
		
		DvProcess myProcess = null;
		DvEnvData envData = null;
		String versionText = null;
		try{
			// Any Throwable here leaves myProcess null. That only changes the header line; the
			// thread walk below still runs over all processes.
			myProcess = as.getCurrentProcess();
		} catch (Throwable e){
			// supressed for now
		}
		if(myProcess == null){
			printWithTag("2XMFULLTHDDUMP","Full thread dump Classic VM (<UNSUPPORTED>, native threads)");
		} else {
			envData = myProcess.getEnvData();
			// The same version lookup as the CI section: fullVersion first, then the environment
			// data, then a placeholder.
			CTypeObject fullVersion = jvm.getField("fullVersion");
			versionText = null;
			try {
				versionText = getCStringFromPtr(fullVersion);
			} catch (DvAddressException e) {
				if (envData != null) {
					versionText = envData.javaVersion().trim();
				}
				if (versionText == null || versionText.equals("")) {
					versionText = "<version not available>";
				}
			}
			printWithTag("2XMFULLTHDDUMP","Full thread dump Classic VM (" + versionText + ", native threads)");
		}
		outputFlush();
		try {
			DvProcess procs[] = as.getProcesses();
			for (int procsCount = 0; procsCount < procs.length; procsCount++) {
				DvThread threads[] = procs[procsCount].getThreads();
				for (int i = 0; i < threads.length; i++) {
					// Threads are visited from last to first. With 3 threads, i = 0, 1, 2 visits
					// indexes 2, 1, 0.
					int thread_id = threads.length - 1 - i;
					try {

						DvThread currThread = threads[thread_id];
						String threadName = null;
						
						// This per-thread ee hides the static one and is built from the thread's
						// own execution environment address.
						CTypeObject ee = new CTypeObject("execenv", currThread.eeAddress(), as);
						// The priority stays -1, and prints as <unknown>, when reading the field
						// throws NullPointerException.
						long priority = -1;
						try {
							priority = readPtrAsLong(ee
									.getField("thread_priority"));
						} catch (NullPointerException e) {
							// supressed for now
						}
						String javaPriority = "<unknown>";
						if(priority != -1){
							javaPriority = new Long(priority).toString();
						}
						int state = -1;
						// The thread id must be a hex string. Anything else throws
						// NumberFormatException, and the catch at the end of the thread prints an
						// error instead of that thread's lines.
						long nativeID = Long.parseLong(currThread.id(),16);

						// Threads whose environment address is 0 or -1 are skipped without any
						// output. Only the rest get an info line and stacks.
						if (ee.getAddr() != 0 && ee.getAddr() != -1) {
							long tid = readPtrAsLong(ee.getField("thread"));
							// syst_ptr is the address of the embedded sys_thr field, not a value
							// read from it. The sys_thread type is then laid over that address to
							// read the state.
							long syst_ptr = ee.getField("sys_thr").getAddr();
							
							threadName = currThread.getThreadName(as);

							CTypeObject sys_thr = new CTypeObject("sys_thread",
									syst_ptr, as);
							CTypeObject stateField = sys_thr.getField("state");
							state = readAnInt(stateField);
							// The state is printed as its raw number in angle brackets, for
							// example <2>.
							String stateName = new String("<" + state + ">");

							printWithTag("3XMTHREADINFO", "    \"" + threadName
									+ "\"" + " (TID:0x"
									+ Long.toHexString(tid) + ", sys_thread_t:0x"
									+ Long.toHexString(syst_ptr) + ", state:" + stateName
									+ ", native ID:" + "0x"
									+ Long.toHexString(nativeID) + ")" + " prio="
									+ javaPriority);

							outputFlush();
							
							// Java stack failures are caught separately, so the native stack of
							// the same thread is still attempted.
							try {
								if (currThread != null) {
									if (currThread.getJavaStack() != null) {
										for (int x = 0; x < currThread.getJavaStack().getNumFrames(); x++) {
											String line = currThread
													.getJavaStack().getFrame(x)
													.toString();
											if(!line.startsWith("pseudo frame")){
												// pseudo frames are skipped
												printWithTag("4XESTACKTRACE", "        at " + line);
											}
										}
									}
								}
							} catch (Exception e) {
								printWithTag("4XMJAVASTCKEX","**** Exception <?> received when dumping Java stack.");
								outputFlush();
								e.printStackTrace();
							}
							
							// now do the native stack frames
							try {
								if (currThread != null) {
									if (currThread.getNativeStack() != null) {
										// The Native Stack heading is printed only when there is
										// at least one frame.
										if (currThread.getNativeStack().getNumFrames() > 0) {
											printWithTag("3HPNATIVESTACK","        Native Stack");
											printWithTag("NULL","        ------------");
											for (int x = 0; x < currThread.getNativeStack().getNumFrames(); x++) {
												DvNativeFrame frame = null;
												frame = currThread.getNativeStack().getFrame(x);
												long value = 0;
												// With 4-byte pointers the pc is cut to its low 32
												// bits and printed with Integer.toHexString;
												// otherwise the full 64-bit value is printed. For
												// example, a pc of 0x7f001234 prints as 7f001234.
												if(as.pointerSize() == 4){
													value = (int)(frame.getPc());
													printWithTag("4HPTRACEBACK","        at " + Integer.toHexString((int)value) + " in " + frame.toString());
												} else {
													value = frame.getPc();
													printWithTag("4HPTRACEBACK","        at " + Long.toHexString(value) + " in " + frame.toString());
												}
											}
										}
									}
								}
							} catch (Exception e) {
								printWithTag("4XMNATIVESTCKEX","**** Exception <?> received when dumping native stack.");
								outputFlush();
								e.printStackTrace();
							}
						}
					}  catch (Exception e) {
						output.add("*** Exception received processing a thread\n" +  e.getMessage());
						outputFlush();
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			output.add("*** Exception received while traversing Thread Stacks\n" +  e.getMessage());
			outputFlush();
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates a section for CL in the javacore file.
	 */
	public static void doCLSection() {
		// Builds the CL section in three passes over the class address list. The first maps each
		// distinct loader to a name. The second lists and counts the classes under their loader.
		// The last prints a summary per loader and then each loader's class list.
		newSection("CL");
		Properties myProp = new Properties(); // this maps <loader> to ClassLoader name
		Hashtable myTable = new Hashtable(); // this maps <loader> to its list of classes
		Properties myProp2 = new Properties(); // this maps ClassLoader name to <loader>
		Hashtable myTable2 = new Hashtable(); // this maps <loader> to Nbr loaded classes

		// The object-command instance is used to name loader objects and classes found at dump
		// addresses.
		DvObjectsCommands myObjCommand = DvObjectsCommands.getCurrentInstance();
		// The flag and pointer lines before the summaries are fixed n/a placeholders.
		printWithTag("1CLFLAGOLDJAVA", "Oldjava mode <n/a>");
		printWithTag("1CLFLAGBOOTSTRP", "Bootstrapping <n/a>");	
		printWithTag("1CLFLAGVERBOSE", "Verbose class dependencies <n/a>");
		printWithTag("1CLENUMVERIFY", "Class verification <n/a>");
		printWithTag("1CLPNTRNAMECLLO", "Namespace to classloader <n/a>");
		printWithTag("1CLPNTRCHAINLO", "Start of cache entry pool <n/a>");
		printWithTag("1CLPNTRCHFREE", "Start of free cache entries <n/a>");
		printWithTag("1CLPNTRMETHODTB", "Location of method table <n/a>");
		printWithTag("1CLPNTRANCHRGLN", "Global namespace anchor <n/a>");
		printWithTag("1CLPNTRCLSLOADS", "System classloader shadow <n/a>");
		printWithTag("1CLPNTRSYSLOADS", "Classloader shadows <n/a>");
		printWithTag("1CLPNTRCLSEXT", "Extension loader <n/a>");
		outputFlush();
		// Each entry is an address string that may carry text before its hex digits. Null entries
		// are skipped in both passes.
		String addrList[] = DvClassCommands.classAddressList();
		try {
			outputFlush();
			for (int i = 0; i < addrList.length; i++) {
				String addressString = addrList[i];
				if(addressString != null){
				// if an address starts with 0x, *remove* it as you cannot store it like that...
					int locationOf0x = addressString.indexOf("0x");
					if (-1 != locationOf0x) {
						// Everything up to and including the first "0x" is dropped. For example,
						// "class 0x1a2b" becomes "1a2b", which is then parsed as hex.
						addressString = addressString.substring(locationOf0x + 2);
					}
					// A result of -1 means the class could not be read. That class is skipped and
					// the pass goes on with the next one.
					long loader = getLoaderFromClass(Long.parseLong(addressString, 16));
					if(loader == -1){
						continue;
					}
					// Loader keys are "0x" plus lowercase hex without padding, for example
					// "0x2b40". A loader pointer of 0 becomes "0x0", which is named *SYSTEM*.
					String loaderName = "0x" + Long.toHexString(loader);
					// The entry is set up only the first time a loader is seen, so each distinct
					// loader gets one name, one class vector and one counter starting at 0.
					if(myProp.getProperty(loaderName) == null){
						// we have not seen this loader before
						try {		
							
							String loadName = "<UNKNOWN>";
							if(loaderName.equals("0x0")){
								// special case - no loader object
								loadName = "*SYSTEM*";
							} else {
								loadName = myObjCommand.getObjectNameAtAddress(loader);
							}
							myProp.setProperty(loaderName,loadName);
							// This is the reverse map from name to address. If two loaders share a
							// name, the later one replaces the entry.
							myProp2.setProperty(loadName, loaderName);
							myTable.put(loaderName, new Vector());
							myTable2.put(loaderName, new Integer(0));
						} catch (Exception e) {
							// Even when naming fails, the loader is registered as <UNKNOWN> with
							// an empty vector and a counter. The second pass then still finds a
							// place for its classes.
							myProp.setProperty(loaderName, "<UNKNOWN>");
							myProp2.setProperty("<UNKNOWN>", loaderName);
							myTable.put(loaderName, new Vector());
							myTable2.put(loaderName, new Integer(0));
							output.add("*** Unexpected exception received in new ClassLoader section");
							outputFlush();
							e.printStackTrace();
						}
					}
					outputFlush();
				}
			}
		} catch(Exception e){
			outputFlush();
			System.out.println("*** Error: unexpected exception received in doCLSection()");
			e.printStackTrace();
		}
		String myOutString = "";
		// now fill the tables with the relevant entries
		try {
			// Repeats the parsing and loader lookup of the first pass for each class, so each
			// class is appended to the vector of the loader registered for it and that loader's
			// count goes up.
			for (int i = 0; i < addrList.length; i++) {
				String addressString = addrList[i];
				if(addressString != null){
					int locationOf0x = addressString.indexOf("0x");
					if (-1 != locationOf0x) {
						addressString = addressString.substring(locationOf0x + 2);
					}
					long loader = getLoaderFromClass(Long.parseLong(addressString, 16));
					if(loader == -1){
						continue;
					}
					String loaderName = "0x" + Long.toHexString(loader);
					String temp = "<NOT A VALID CLASS>";
					long buildAddr = Long.parseLong(addressString, 16);
					String oName = myObjCommand.getObjectNameAtAddress(buildAddr);
					// Only objects whose type name is java/lang/Class get a class name plus their
					// address. Other addresses are still listed under their loader as <NOT A VALID
					// CLASS> and counted.
					if (oName.equals("java/lang/Class")) {
						temp = myObjCommand.getClassNameAtAddress(buildAddr)
								+ "(0x" + addressString + ")";
					} else {
						output.add("*** Error: address 0x" + addressString
								+ " is not the address of a class!!");
					}
					myOutString = temp;
					Vector vec = (Vector)myTable.get(loaderName);
					vec.add(myOutString);
					// Integer values cannot be changed, so the count is replaced with a new
					// Integer one higher; for example, 4 becomes 5.
					Integer numLoaded = (Integer)myTable2.get(loaderName);
					myTable2.put(loaderName, new Integer(numLoaded.intValue() + 1));
					
					outputFlush();
				}
			}
		} catch (Exception e) {
			outputFlush();
			System.out.println("*** Error: exception received in doCLSection() section 3");
			e.printStackTrace();
		}

		try {
			printWithTag("1CLTEXTCLLOS", "Classloader summaries");
			printWithTag("1CLTEXTCLLSS","        12345678: 1=primordial,2=extension,3=shareable,4=middleware,5=system,6=trusted,7=application,8=delegating");
			// Hashtable enumeration has no fixed order, so loaders are printed in no particular
			// order. The same keys drive both this summary and the class list below.
			for (Enumeration e = myTable.keys(); e.hasMoreElements();){
			 String key = (String)e.nextElement();
			
				String myName = myProp.getProperty(key); // we have loader address - we now have loader name
				String myNum = key; // the table key is already the loader address
				Integer iNumLoaded = (Integer)myTable2.get(key);
				// The *SYSTEM* loader prints a zero shadow address and no parent, while other
				// loaders show n/a fields.
				if(myName.equals("*SYSTEM*")){
					// special case - output differently to the normal loaders
					printWithTag("2CLTEXTCLLOADER", "        -------- Loader " + myName + " (" + myNum + ")" + ", Shadow 0x00000000");
				} else {
					printWithTag("2CLTEXTCLLOADER", "        -------- Loader " + myName + " (" + myNum + ")" + ", Shadow 0x<n/a>, " + "[Parent <n/a>(0x<n/a>)]");
				}
				printWithTag("3CLNMBRLOADEDCL", "                Number of loaded classes " + iNumLoaded); 
				printWithTag("3CLNMBRCACHECLS", "                Number of cached classes <n/a>"); 
				printWithTag("3CLHEXDALLOCTIO", "                Allocation used for loaded classes <n/a>"); 
				if(myName.equals("*SYSTEM*")){
					// special case - output differently to the normal loaders
					printWithTag("3CLHEXDPCKGEOWN", "                Package owner 0x00000000"); 
				} else {
					printWithTag("3CLHEXDPCKGEOWN", "                Package owner 0x<n/a>"); 
				}
				outputFlush();
			}
		} catch (Exception e) {
			outputFlush();
			System.out.println("*** Error: exception received in doCLSection() section 4");
			e.printStackTrace();
		}		
		try {
			printWithTag("1CLTEXTCLLOD", "ClassLoader loaded classes");
			// For each loader, prints a heading and then every entry collected for it in the
			// second pass, in the order they were added.
			for (Enumeration e = myTable.keys(); e.hasMoreElements();){
			 String key = (String)e.nextElement();
				String myName = myProp.getProperty(key);
				printWithTag("2CLTEXTCLLOAD", "        Loader " + myName + "(" + key + ")"); 
				Vector myV = (Vector)myTable.get(key);
				Enumeration vList = myV.elements();
				while(vList.hasMoreElements()){
					String item = (String)vList.nextElement();
					printWithTag("3CLTEXTCLASS", "                " + item);
				}
			}
		} catch (Exception e) {
			outputFlush();
			System.out.println("*** Error: exception received in doCLSection() section 5");
			e.printStackTrace();
		}
		outputFlush();
		return;
	}
	
	/**
	 * END section
	 */
	public static void doENDSection(){
		printWithTag("NULL", "---------------------------------------------------------------");
		printWithTag("0SECTION", "Javadump End section");
		printWithTag("1DGJDUMP", "Javadump Buffer Usage Information");
		printWithTag("NULL", "=================================");
		// Reads the cached dgData, which must already be set by initStatics. A null field gives
		// ERROR1 or ERROR3, and a read result of -1 gives ERROR2.
		CTypeObject size = dgData.getField("printBufferSize");
		if(size != null){
			int intSize = readAnInt(size);
			if(intSize != -1){
				printWithTag("2DGJDUMPALLOC", "Javadump buffer size (allocated): " + intSize);
			} else {
				printWithTag("2DGJDUMPALLOC", "Javadump buffer size (allocated): <ERROR2>");
			}
		} else {
			printWithTag("2DGJDUMPALLOC", "Javadump buffer size (allocated): <ERROR1>");
		}
		size = dgData.getField("printBufferP");
		CTypeObject printBufferField = dgData.getField("printBuffer");
		if(size != null && printBufferField != null) {
			// Used size is the current print pointer minus the buffer start. For example, 0x12400
			// - 0x12000 gives 1024 bytes used.
			long lSize = readPtrAsLong(size);
			lSize = lSize - readPtrAsLong(printBufferField);
			printWithTag("2DGJDUMPUSED", "Javadump buffer size (used)     : "+ lSize);
		} else {
			printWithTag("2DGJDUMPUSED", "Javadump buffer size (used)     : <ERROR3>");
		}
		printWithTag("NULL", "------------------ END OF DUMP --------------------------------");
		outputFlush();
	}
	
    /**
     * Finds the dump's current thread and, from its execution environment, the JVM block and its
     * DG, XE and ST data areas, storing each in the static fields.
     */
    protected static void initStatics() {
    	// Returning here leaves staticsInitialised false, so a later doTITLESection call tries
    	// again.
    	if(noDumpAccessed()){
    		// if there is no core/dump file used, there's nothing to do
    		return;
    	}
        DvDump dump = DvConsole.theDump;
    	// The flag is set before the lookups run, so a lookup that throws is not attempted again
    	// on later calls.
    	staticsInitialised = true;
    	myThread = (DvThread) DvUtils.getAPT(dump, "T");
    	ee = new CTypeObject("execenv", myThread.eeAddress(), as);
    	// jvmP is dereferenced to the JVM block. Each facade data pointer is then dereferenced as
    	// its own structure type.
    	jvm = ee.getField("jvmP").deReference();
    	dgData = jvm.getField("facade.dg.dataP").deReference("DgData");
    	xeData = jvm.getField("facade.xe.dataP").deReference("XeData");
    	stData = jvm.getField("facade.st.dataP").deReference("STGlobal");
    	
    	// The null checks only write a message; they do not stop the method or clear the fields.
    	if(dgData == null){
    		outputAdd("*** dgData is NULL ***");
    	}
    	if(xeData == null){
    		outputAdd("*** xeData is NULL ***");
    	}
    	if(stData == null){
    		outputAdd("*** stData is NULL ***");
    	}
		outputFlush();
    }
    
    /**
     * Returns the loader pointer stored in a class object's obj.mirrored_data.loader field, which
     * doCLSection shows as *SYSTEM* when it is 0. It returns -1 when the address is outside the
     * dump, cannot be formatted as Hjava_lang_Class, or has no such field.
     */
    private static long getLoaderFromClass(long classAddr){
    	long loaderAddr = -1;
    	CTypeObject classObj = null;
		DvAddress classAddress = as.createAddress(classAddr);
		String className = "Hjava_lang_Class";
		if(DvUtils.checkAddressInDump(classAddress, as)){
			classObj = DvUtils.formatAddrAsType(as, classAddress, className);
			if(classObj != null){
				CTypeObject loaderField = classObj.getField("obj.mirrored_data.loader");
				if(loaderField != null){
					loaderAddr = readPtrAsLong(loaderField);
				} else {
					loaderAddr = -1;
				}
			} else {
				loaderAddr = -1;
			}
		} else {
			loaderAddr = -1;
		}
		return loaderAddr;
    
    }
}
