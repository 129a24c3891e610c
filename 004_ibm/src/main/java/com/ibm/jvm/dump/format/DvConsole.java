package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.plugins.CommandPlugin;
import com.ibm.jvm.dump.plugins.DvObjectsCommands;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This is the main controller for the command processing.
 */

public class DvConsole implements Observer {

   /**
    * Track the bit type and endian-ness of the (current) dump. This will change as the dump is changed.
    */
   public static boolean is32BitDump = false;
   public static boolean is64BitDump = false;
   public static boolean isBigEndDump = false;
   public static boolean isLittleEndDump = false;

   /**
    * Informational property values (other than those inherent in main properties) which may be output by certain commands.
    */
   public static Properties supplementalP = null;

   /**
    * A handle on the dump
    */
   public static DvDump theDump;

   public static String fullVersion;

   /**
    * Option to trace to the command window.
    */
   public static boolean bSystemErrTrace = false;

   /**
    * Option to bring up the GUI in addition to the command line window.
    */
   public static boolean bGuiRequested = false;

   /** The viewer that receives command output, or null for the text console. */
   private static Observer guiObserver = null;

   /**
    * Captured when the class is initialized, so these still reach the console after System.out or
    * System.err is replaced.
    */
   static PrintStream original_output = System.out;
   static PrintStream original_error = System.err;

   /**
    * A generic place to store "stuff" for checking when a dump is opened.
    * All sanityCheck results are collected here.
    */
   public static Vector sanityCheckVector = new Vector();

   BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
   boolean traceOn = false;
   String traceFileName = null;
   String output = null;
   String inputFileName = null;

   static Properties inParams;

   /**
    * The plugin that is currently running.
    * There can be only one!
    * That is, output from two plugins at same time would confuse the user.
    * Also allows forcible ending (if so supported).
    */
   static CommandPlugin currentCP;

   /**
    * Holds DvCommand entries in plugin order, then in each plugin's syntax order. Matching takes
    * the first that fits.
    */
   static Vector cmdList = new Vector();

   public static Vector commandPlugins = new Vector();

   static Vector fastPath = new Vector();

   static String currDump = null;

   private static Properties myHelpProps = null;

   private static Enumeration myPropsEnum;

   /**
    * An identifier for the current Address Space (e.g. JVM).
    */
   static int currASIndex = 0;

   /**
    * An identifier for the current Process. Note that this applies to "native" processes.
    */
   static int currProcessIndex = 0;

   /**
    * An identifier for the current Thread.
    */
   static int currThreadIndex = 0;

   /**
    * Supply a default display width.
    */
   static int currWidth = 80;

   /**
    * Set defaults for absolute/relative memory offsets (for display).
    */
   static char currOffset = 'N';

   private static Vector viewerInit;

   public static boolean echoOn = false;

   static boolean ipDump = false;
   static boolean ipInput = false;
   static boolean ipOutput = false;
   static boolean ipWorkingDir = false;
   static boolean ipDumpDir = false;
   static boolean ipSdffDir = false;
   static boolean ipLibDir = false;
   static boolean ipForce = false;
   static boolean ipSuffix = false;

   static int traceHandle;

   /**
    * Null until setLastDisMem is first called. Until then, + and - only report that no dis mem
    * command was found.
    */
   static String lastMemCommandPosition;
   static int lastMemCommandLength;

   /**
    * Output will be collected here and returned as a String[] - when useOutputVector is set to true.
    */
   private static Vector outputVector = null;

   /**
    * A marker to indicate whether or not we are returning the output in a Vector (rather than to the UI).
    */
   private static boolean useOutputVector = false;

   /**
    * A "me" pointer for static methods
    */
   private static DvConsole that = null;

   /**
    * A place to keep a handle on the child CP (used for commands whose output is returned as strings).
    */
   private static CommandPlugin childCP;

   /**
    * A flag to prevent other commands from attempting to run while heap traversal is in progress.
    */
   public static boolean bHeapTraversalInprogress = false;

   private static Vector jvmsInDump = new Vector();
   private static Vector jvmsInDumpAs = new Vector();
   private static Vector jvmsInDumpThread = new Vector();

   /**
    * Build the command processor with references to its command plugins.
    * Then enter command reading loop.
    * 1. find command plugins
    * 2. ask what each supports
    * 3. load commands in a commands vector
    * @param rV a vector of strings passed to the plugin initialisation methods of all command plugins
    */
   public DvConsole(Object gui, Vector rV) {
      // This must come before refreshCommands, which builds DvCommand objects through this
      // reference. The static helpers also use it, so they act on the most recently built console.
      that = this;
      // A viewer passes itself: it gets the command output and the plug-ins' Gui forms.
      if (gui instanceof Observer) {
         guiObserver = (Observer) gui;
         bGuiRequested = true;
      }
      setViewerInit(rV);
      commandPlugins = DvUtils.findCommandPlugins(false, rV);
      // ValidCmd looks commands up in cmdList, so this has to run before any of the Set commands
      // below.
      refreshCommands();
      DvUtils.initSetCommand();

      ValidCmd validCmd;
      String cmd;

      // Set working directory if it has been specified on the command line
      if (ipWorkingDir) {
         cmd = "Set Workdir=" + inParams.getProperty("w");
         // execCmdWithWait waits while the current plugin reports cpInProgress and then starts
         // this command, so each Set below starts only after the one before it is no longer in
         // progress.
         execCmdWithWait(new ValidCmd(cmd), true);

      } else {
         // or if it is set as a property
         String workdir = DvUtils.getDvProperty("WorkDir");
         if (workdir != null) {
            cmd = "Set Workdir=" + workdir;
            execCmdWithWait(new ValidCmd(cmd), true);
         }
      }

      // Set core directory if it has been specified on the command line
      if (ipDumpDir) {
         cmd = "Set DumpDir=" + inParams.getProperty("dd");
         execCmdWithWait(new ValidCmd(cmd), true);

      } else {
         // or if it is set as a property
         String dumpdir = DvUtils.getDvProperty("DumpDir");
         if (dumpdir != null) {
            cmd = "Set DumpDir=" + dumpdir;
            execCmdWithWait(new ValidCmd(cmd), true);
         }
      }

      // Set SDFF directory if it has been specified on the command line
      if (ipSdffDir) {
         cmd = "Set SdffDir=" + inParams.getProperty("sd");
         execCmdWithWait(new ValidCmd(cmd), true);

      } else {
         // or if it is set as a property
         String sdffdir = DvUtils.getDvProperty("SdffDir");
         if (sdffdir != null) {
            cmd = "Set SdffDir=" + sdffdir;
            execCmdWithWait(new ValidCmd(cmd), true);
         }
      }

      // Set lib directory if it has been specified on the command line
      if (ipLibDir) {
         cmd = "Set LibDir=" + inParams.getProperty("ld");
         execCmdWithWait(new ValidCmd(cmd), true);

      } else {
         // or if it is set as a property
         String libdir = DvUtils.getDvProperty("LibDir");
         if (libdir != null) {
            cmd = "Set LibDir=" + libdir;
            execCmdWithWait(new ValidCmd(cmd), true);
         }
      }

      // Set suffix override if it has been specified on the command line
      if (ipSuffix) {
         cmd = "Set Suffix=" + inParams.getProperty("s");
         execCmdWithWait(new ValidCmd(cmd), true);
      }

      // Set force mode if it has been requested on the command line
      if (ipForce) {
         cmd = "Set Force=TRUE";
         execCmdWithWait(new ValidCmd(cmd), true);
      }

      // Set output file if it has been specified on the command line
      if (ipOutput) {
         cmd = "Set Output=" + inParams.getProperty("o");
         execCmdWithWait(new ValidCmd(cmd), true);
      }

      // Set dump file directly if it has been specified on the command line
      if (ipDump) {
         // Set Dump follows the directory, suffix, force and output settings, so all of them
         // already hold when the dump is set. Exec of the input file comes after that.
         cmd = "Set Dump=" + inParams.getProperty("d");
         execCmdWithWait(new ValidCmd(cmd), true);
      }

      // If set from command line, exec specified file
      if (ipInput) {
         // check if this file exists
         String file = inParams.getProperty("i");
         File f = new File(file);
         // A missing input file is reported and its flag cleared, so the pending-parameter report
         // below does not list it.
         if (f.exists()) {
            cmd = "Exec " + inParams.getProperty("i");
            execCmdWithWait(new ValidCmd(cmd), true);
         } else {
            ipInput = false;
            output(" !!! Input file \"" + inParams.getProperty("i") + "\" ignored as not found");
         }
      }

      // The viewer's embedded console takes its commands through execValidCommand.
      if (guiObserver != null) {
         return;
      }

      // q and quit end the process through System.exit in execCmd, so the loop test below is not
      // what normally stops the loop.
      String inputLine = "";

      DvUtils.writetoTrace("Entering master loop - terminated with quit command");

      // Loop until quit command entered
      while (!inputLine.equals("quit")) {

         // Report command line parameters still pending, otherwise prompt
         if (ipDump || ipWorkingDir || ipSuffix || ipInput || ipOutput) {
            // On the first pass the commands already run from the command line are listed once.
            // Their flags are then cleared, so later passes show the prompt instead.
            output("\nCommand Line parameter processing will be invoked ...\n");
            if (ipWorkingDir) {
               output("\"Set Workdir=" + inParams.getProperty("w") + "\"");
               ipWorkingDir = false;
            }
            if (ipSuffix) {
               output("\"Set Suffix=" + inParams.getProperty("s") + "\"");
               ipSuffix = false;
            }
            if (ipDump) {
               output("\"Set Dump=" + inParams.getProperty("d") + "\"");
               ipDump = false;
            }
            if (ipInput) {
               output("\"Exec " + inParams.getProperty("i") + "\"");
               ipInput = false;
            }
            if (ipOutput) {
               output("\"Set out=" + inParams.getProperty("o") + "\"");
               ipOutput = false;
            }
         } else {
            // Output prompt
            output("\nReady......");
            if (echoOn) {
               // System.out may have been replaced. The original stream is swapped in just for
               // this line, and the current one is put back afterwards.
               PrintStream cs = System.out;
               PrintStream ps = getOriginal_output();
               System.setOut(ps);
               System.out.println("Ready...");
               System.setOut(cs);
            }
         }

         // Read input line from console
         try {
            inputLine = in.readLine();
         }
         catch (IOException e) {
            DvUtils.errorMsg(" IOException in DvConsole constructor input loop", 0);
         }

         // if echo is on, then output the command anyway
         if (echoOn) {
            output(inputLine);
         }

         if (inputLine != null) {
            inputLine = inputLine.trim();
            // Kept so that any change made by substitution can be detected and reported.
            String savedInputLine = new String(inputLine);

            // Now perform variable substitution
            inputLine = preProcessInput(inputLine);

            // Output transformed command in case of surprises
            if (!inputLine.equals(savedInputLine)) {
               output("Transformed command:" + inputLine + "\n");
            }

            // Validate input line like a command but do not execute it
            validCmd = validate(inputLine);

            // If valid line as command then output command to be executed
            if (validCmd.errorPos == 0) {
               output("\n ......command executing");
               if (echoOn) {
                  PrintStream cs = System.out;
                  PrintStream ps = getOriginal_output();
                  System.setOut(ps);
                  System.out.println("\n ......command executing (output->" + DvUtils.getValue("output") + ")");
                  System.setOut(cs);
               }

               // Now execute command
               execCmd(validCmd, false);

               // Wait for command to finish
               while (currentCP != null && currentCP.getInProgress()) {
                  // Keep waiting until commandplugin has finished its execution
                  try {
                     // execCmd returns once the plugin is started. Polling every 100 ms keeps the
                     // next prompt back until the plugin no longer reports itself in progress.
                     Thread.sleep(100);
                  }
                  catch (InterruptedException ex) {
                     System.err.println("\nInterruptedException");
                  }
               }

            } else {

               // Output error location (^) followed by error message
               String s = new String();
               // errorPos counts from 1. The first line starts with a blank and the 20-character
               // label, so 20 blanks plus errorPos blanks put the caret under character errorPos-1
               // of savedCmd. Example: "dis foo" has errorPos 5, and the caret falls under the
               // 'f'.
               for (int i = 0; i < validCmd.errorPos; i++) {
                  s += " ";
               }
               output("\n !!!Invalid Command: " + validCmd.savedCmd + "\n"
                     + "                    " + s + "^\n");

               // in case it was non-command and non-plugin that has failed!!!!
               if (currentCP != null) {
                  // Clears a stale in-progress flag so it cannot block the next command.
                  currentCP.cpInProgress = false;
               }
            }

         } else {
            // A null line (end of input) ends the loop, as quit does.
            inputLine = "quit";
         }
      }
   }

   /**
    * An inner class to hold a command definition supplied by one of the command plugins.
    */
   public class DvCommand {

      String verb = null;
      String verbShort = null;
      String modifier = null;
      String modifierShort = null;
      String method = null;
      boolean bDumpOpen = false;
      boolean bHeapTraversed = false;

      int index;

      /**
       * A structure to hold a command from command plugins
       * @param syntax a syntax supported by one of the plugins
       * @param i the index of the plugin
       */
      public DvCommand(String syntax, int i) {
         index = i;
         // The definition is "verb,short,modifier,modshort,method", with an optional
         // ",dumpRequired,heapTraversedRequired" pair. StringTokenizer skips empty fields, so an
         // unused modifier must be written as a single blank, which becomes null here. Verbs and
         // modifiers are upper-cased, so matching ignores case.
         StringTokenizer st = new StringTokenizer(syntax, ",");
         if (5 == st.countTokens() ||
               7 == st.countTokens()) {

            verb = st.nextToken().toUpperCase();
            verbShort = st.nextToken().toUpperCase();

            modifier = st.nextToken().toUpperCase();
            if (modifier.equals(" ")) { modifier = null; }

            modifierShort = st.nextToken().toUpperCase();
            if (modifierShort.equals(" ")) { modifierShort = null; }

            method = st.nextToken();

            // Once five tokens are read, two remain only in the seven-field form. Any value
            // starting with Y or y turns that requirement on.
            if (2 == st.countTokens()) {
               String dumpRqd = st.nextToken();
               String heapTraverseRqd = st.nextToken();
               if (dumpRqd.toUpperCase().startsWith("Y")) { bDumpOpen = true; }
               if (heapTraverseRqd.toUpperCase().startsWith("Y")) { bHeapTraversed = true; }
            }

         } else {
            // A definition with the wrong field count keeps a null verb but is still added to
            // cmdList. It never matches, since a typed verb is never null at that point.
            System.err.println("!!!Bad command definition!!! " + syntax);
         }
      }
   }

   /**
    * The main, instantiates the DvConsole which will control the dump viewer.
    * @param args the command line arguments
    */
   public static void main(String[] args) {

      DvUtils.initTrace();

      boolean inputError = false;
      boolean moreRequired = false;
      boolean displayHelp = false;
      boolean alreadyD = false;
      boolean alreadyO = false;
      boolean alreadyI = false;
      boolean alreadyt = false;
      boolean alreadyf = false;


      String dumpname = null;

      // check number of arguments
      if (args.length > 0) {
         inParams = new Properties();

         // a leading argument without an option is taken as the dump name
         if (args[0].charAt(0) != '-') {
            // A first argument with no option letter is taken as the dump: "core.dmp" becomes
            // "-dcore.dmp".
            args[0] = "-d" + args[0];
         }

         // loop through the arguments
         for (int i = 0; i < args.length && !inputError; i++) {

            if (moreRequired) {
               if (args[i].charAt(0) != '-') {
                  // An option given on its own ("-o" followed by "out.txt") is joined to its value
                  // ("-oout.txt") and then handled in this same pass, as if written together.
                  args[i] = args[i-1] + args[i];
                  moreRequired = false; // all is ok
               } else {
                  // error because value required here
                  output("\nError: value required for argument '" + args[i-1] + "'");
                  inputError = true;
               }
            }

            if (args[i].charAt(0) == '-' && !inputError) {
               char ch = '-';
               if (args[i].length() != 1) {
                  ch = args[i].charAt(1);
               }

               switch (ch) {

                  case '?':
                     displayHelp = true;
                     break;

                  case 'i':
                  case 'I':
                     if (args[i].toUpperCase().equals("-I")) {
                        moreRequired = true;
                     } else {
                        // charAt(2) is '-' when the value itself starts with '-', as in "-i-x".
                        // Joined values never do, since a following argument starting with '-' is
                        // rejected above.
                        if (args[i].charAt(2) == '-') {
                           output("\nError: invalid value following '-i'");
                           inputError = true;
                        } else {
                           if (alreadyI) {
                              output("\nError: '-i' option was specified twice");
                              inputError = true;
                           } else {
                              alreadyI = true;
                              ipInput = true;
                              inParams.setProperty("i", args[i].substring(2));
                           }
                        }
                     }
                     break;

                  case 'o':
                  case 'O':
                     if (args[i].toUpperCase().equals("-O")) {
                        moreRequired = true;
                     } else {
                        if (args[i].charAt(2) == '-') {
                           output("\nError: invalid value following '-o'");
                           inputError = true;
                        } else {
                           if (alreadyO) {
                              output("\nError: '-o' option was specified twice");
                              inputError = true;
                           } else {
                              alreadyO = true;
                              ipOutput = true;
                              inParams.setProperty("o", args[i].substring(2));
                           }
                        }
                     }
                     break;

                  case 'd':
                  case 'D':
                     if (args[i].toUpperCase().equals("-D")) {
                        moreRequired = true;
                     } else {
                        if (args[i].charAt(2) == '-') {
                           output("\nError: invalid value following '-d'");
                           inputError = true;
                        } else {
                           if (alreadyD) {
                              output("\nError: '-d' option was specified twice");
                              inputError = true;
                           } else {
                              alreadyD = true;
                              ipDump = true;
                              inParams.setProperty("d", args[i].substring(2));
                              dumpname = args[i].substring(2);
                           }
                        }
                     }
                     break;

                  case 't':
                     if (args[i].equals("-t")) {
                        moreRequired = true;
                     } else {
                        if (args[i].charAt(2) == '-') {
                           output("\nError: invalid value following '-t'");
                           inputError = true;
                        } else {
                           if (alreadyt) {
                              output("\nError: '-t' option was specified twice");
                              inputError = true;
                           } else {
                              alreadyt = true;
                              DvUtils.setVerbose(true);
                              inParams.setProperty("t", args[i].substring(2));
                           }
                        }
                     }
                     break;

                  case 'T':
                     // -T takes no separate value. Whatever follows the letter, usually nothing,
                     // is stored as "t".
                     if (alreadyt) {
                        output("\nError: '-t' option was specified twice");
                        inputError = true;
                     } else {
                        alreadyt = true;
                        DvUtils.setVerbose(true);
                        inParams.setProperty("t", args[i].substring(2));
                     }
                     break;

                  // -w, -c, -l, -h and -s take their value only when attached ("-wdir"). Given
                  // separately, they store an empty value and the next argument fails for not
                  // starting with '-'. Unlike -d, -o, -i and -t, these may be repeated, and the
                  // last one wins.
                  case 'w':
                  case 'W':
                     ipWorkingDir = true;
                     inParams.setProperty("w", args[i].substring(2));
                     break;

                  case 'c':
                  case 'C':
                     ipDumpDir = true;
                     inParams.setProperty("dd", args[i].substring(2));
                     break;

                  case 'l':
                  case 'L':
                     ipLibDir = true;
                     inParams.setProperty("ld", args[i].substring(2));
                     break;

                  case 'h':
                  case 'H':
                     ipSdffDir = true;
                     inParams.setProperty("sd", args[i].substring(2));
                     break;

                  case 's':
                  case 'S':
                     ipSuffix = true;
                     inParams.setProperty("s", args[i].substring(2));
                     break;

                  case 'f':
                  case 'F':
                     ipForce = true;
                     break;

                  default:
                     output("\nError: invalid option '" + args[i] + "'");
                     inputError = true;
                     break;

               }
            } else {
               output("\nError: options must begin with '-'");
               inputError = true;
            }
         }
      }

      // An option that needed a value was the last argument.
      if (moreRequired) {
         output("\nError: value required for argument '" + args[args.length-1] + "'");
         inputError = true;
      }

      if (inputError || displayHelp) {
         output("\nUsage: jformat [[-d]dumpfilename] [other options]\n");
         output("where options include: ");
         output("       -d dumpfilename    - the dump to format");
         output("       -g                 - bring up Dumpviewer (gui)");
         output("       -o outputfilename  - output to file");
         output("       -i inputfilename   - input from file");
         output("       -t tracefilename   - trace to file");
         output("       -T                 - trace to console");
         output("       -w                 - set working directory");
         output("       -s xxx             - set dump type suffix override");
         output("       -c directory       - set directory for (core) dump");
         output("       -h directory       - set directory for sdff header");
         output("       -f                 - force (overwrite existing core/sdff)");
         output("       -?                 - help");
         output(" ");
      } else {
         DvUtils.writetoTrace("DvConsole:main - instantiating DvConsole instance");
         // Reached only when arguments parsed cleanly. With no arguments inParams stays null, but
         // then no ip flag is set and the constructor never reads it.
         new DvConsole(null, null);
      }

   } //main


   /**
    * The method by which the dump handle is pushed to the DV plugins
    * @param dump a dump object representing the current dump
    * @param output the output Vector used by the dump viewer
    * @param params the parameter string from the Set command
    * @return boolean true if dump read properly
    */
   public static boolean setTheDump(DvDump dump, Vector output, String params) {
      DvUtils.writetoTrace(" Entry to DvConsole:setTheDump (" + params + ")");
      boolean bRet = true;
      // theDump is set before any plugin is notified, so plugins can already see it through
      // getCurrentDump. Every plugin with hasOnDumpIdentified is called even after one fails, and
      // the result is false if any failed.
      theDump = dump;
      DvObjectsCommands.heapsNeedRetraversal();
      Vector commandPlugins = getCommandPluginVector();
      for (int i = 0; i < commandPlugins.size(); i++) {
         CommandPlugin cp = (CommandPlugin) commandPlugins.get(i);
         if (cp.hasOnDumpIdentified) {
            Vector scv = new Vector();
            boolean bOK = cp.onDumpIdentified(dump, output, scv, params);
            if (!bOK) { bRet = false; }
            if (scv.size() > 0) {
               for (int j = 0; j < scv.size(); j++) {
                  // Sanity results from all plugins are appended to the shared sanityCheckVector.
                  // This method only adds to it.
                  sanityCheckVector.add(scv.get(j));
               }
            }
         }
      }
      DvUtils.writetoTrace(" Exit from DvConsole:setTheDump");
      return bRet;
   }

   /**
    * Display a set of help that starts with the passed key and increments the ordinal until no more.
    * Example: if key = "HELPFG." we look for HELPFG.1, HELPFG.2, HELPFG.3, ... until none found
    * Created so we don't have to have help too big for one property line in length.
    * @param key prefix to the ordinal for successive help lines for a command
    */
   private static void showHelp(String key) {
      String key1 = null;
      String value = "";
      String value1 = null;
      // check whether properties file has been loaded
      DvUtils.writetoTrace("DvConsole:showHelp entry");
      // The help properties are loaded on first use. The order is DvGenericHelp.properties in the
      // current directory, then the class path under com/ibm/jvm/dump, then the class path root.
      // If all fail, myHelpProps stays null, the next call tries again, and an empty string is
      // output.
      if (myHelpProps == null) {
         // try to load the generic help properties file
         try {
            FileInputStream myPropsFIS = new FileInputStream(".\\" + "DvGenericHelp.properties");
            myHelpProps = new Properties();
            myHelpProps.load(myPropsFIS);
            myPropsFIS.close();
         }
         catch (IOException e) {
            // construct default directory path (for it is possible the default directory is not where we expect)
            String sep = System.getProperty("file.separator");
            String path = "com" + sep + "ibm" + sep + "jvm" + sep
                  + "dump" + sep + "DvGenericHelp.properties";
            myHelpProps = DvUtils.searchClassPathForPropFile(path);
            if (myHelpProps == null) {
               path = "DvGenericHelp.properties";
               myHelpProps = DvUtils.searchClassPathForPropFile(path);
            }
         }
      }
      if (myHelpProps != null) {
         myPropsEnum = myHelpProps.propertyNames();
         // Values for key1, key2, ... are joined with nothing between them. The loop stops at the
         // first missing number and goes no further than key998; setting i to 999 ends it.
         for (int i = 1; i < 999; i++) {
            key1 = key + i;
            value1 = myHelpProps.getProperty(key1);
            if (value1 != null) {
               value += value1;
            } else {
               i = 999;
            }
         }
      }
      output(value);
      DvUtils.writetoTrace("DvConsole:showHelp exit");

   }   //showhelp

   /**
    * This is the one other class can use to execute a command.
    * @param input the command to run
    */
   public void execValidCommand(String input) {
      DvUtils.writetoTrace("DvConsole:execValidCommand entry (" + input + ")");
      ValidCmd cmd = new ValidCmd(input);
      execCmd(cmd, false);
      DvUtils.writetoTrace("DvConsole:execValidCommand exit");
   }

   /**
    * Validate the command from terminal input or given automatically by one of the plug ins.
    * @param input the command to validate
    * @return ValidCmd a Command that (could be) recognised and for which we have a target plugin
    */
   private static ValidCmd validate(String input) {
      return new ValidCmd(input);
   }

   /**
    * Write off output to console, or collect it in the output vector when that is in use.
    * @param o the string to output
    */
   private static void output(String o) {
      // While useOutputVector is set, every line sent through here is captured, whichever plugin
      // produced it. A null line, or a missing vector, goes to the console with an error header
      // instead.
      if (useOutputVector) {
         if (outputVector != null && o != null) {
            outputVector.add(o);
         } else {
            // some kind of error to be reported
            String s = "***ERROR*** Either output vector or object does not exist!\n" + o;
            DvUtils.output(s);
         }
      } else {
         DvUtils.output(o);
      }
   }

   /**
    * The structure to hold a command that has successfully used facilities of
    * the command analyser/mapper/notifier
    * All of the fields we need to run the command in cmdList, are extracted here
    */
   static class ValidCmd {
      public int errorPos;
      public String mainVerb;
      public int pluginID = -1;    // a command can be processed by one plugin only
      public boolean isNonPlugin = false;
      public String seperator = null;
      public String savedCmd;
      public char mainVerbOne;
      public String restOfInput = null;
      public String params = null;
      public String modifier = null;
      public String method = null;
      public String enhancersString = null;
      public boolean bDumpOpenRqd = false;
      public boolean bHeapTraverseRqd = false;

      public ValidCmd(String theCmd) {

         // errorPos 0 marks a runnable command. Otherwise it is the 1-based position in savedCmd
         // where the caret is drawn. An empty or blank command leaves mainVerb null and errorPos
         // 1, so it is reported as invalid.
         errorPos = 1;
         savedCmd = theCmd.trim();

         String mainVerb_oc = null;

         // get the main input token
         StringTokenizer st = new StringTokenizer(savedCmd);

         try {
            mainVerb_oc = st.nextToken();
            mainVerb = mainVerb_oc.toUpperCase();
         }
         catch (NoSuchElementException e) {
            mainVerb = null;
         }

         if (mainVerb != null) {

            mainVerbOne = mainVerb.charAt(0);
            seperator = null;
            if (st.hasMoreTokens()) {
               // The substring start position below is dependent on the position of the
               // token after the mainVerb within input this is necessary so that modifiers
               // with brackets are not stripped of those
               restOfInput = savedCmd.substring(mainVerb.length()).trim();
               StringTokenizer st1 = new StringTokenizer(restOfInput, "=( ");
               // should be the modifier (if present)
               modifier = st1.nextToken();
               modifier = modifier.trim();
               restOfInput = restOfInput.substring(modifier.length()).trim();
               // what seperator is used (if any)
               seperator = " ";
               // '=' is checked before '(', so "x=(a)" ends up with seperator "(".
               if (restOfInput.startsWith("=")) {
                  seperator = "=";
                  restOfInput = restOfInput.substring(1);
               }
               if (restOfInput.startsWith("(")) {
                  seperator = "(";
                  restOfInput = restOfInput.substring(1);
               }
               // should point to the first character of the parameters (if present)
               if (st1.hasMoreTokens()) {
                  // params is set only when something follows the modifier. "set dump=core.dmp"
                  // gives modifier "dump", seperator "=" and params "core.dmp". "dis mem(1000,20)"
                  // gives modifier "mem", seperator "(" and params "1000,20". A bare "set dump="
                  // leaves params null.
                  params = restOfInput;
                  if (seperator.equals("(")) {
                     if (params.endsWith(")")) {
                        params = params.substring(0, params.length() - 1);
                     } else {
                        // Text after the first ')' becomes the enhancers: "dis mem(1000,20) x"
                        // gives params "1000,20" and enhancersString " x".
                        int n = params.indexOf(')');
                        // The +2 counts one blank after the verb and the '(', so the caret lands
                        // under the last typed character. Example: "dis mem(10" gives 2 + 3 + 3 +
                        // 2 = 10.
                        if (-1 == n) {
                           // no closing bracket
                           errorPos = params.length() + mainVerb.length() + modifier.length() + 2;
                           return;
                        }
                        enhancersString = params.substring(n + 1);
                        params = params.substring(0, n);
                     }
                  }
               }
            }


            // Only the first character decides most built-in commands. Any verb starting with +,
            // -, * or ! is built in, so a line starting with * is simply echoed. Q and E also need
            // the exact words below.
            switch (mainVerbOne) {

               case '+':
                  isNonPlugin = true;
                  errorPos = 0;
                  break;

               case '-':
                  isNonPlugin = true;
                  errorPos = 0;
                  break;

               case '*':
                  isNonPlugin = true;
                  errorPos = 0;
                  break;

               case 'Q':
                  if (mainVerb.equals("Q") || mainVerb.equals("QUIT")) { isNonPlugin = true; errorPos = 0; }
                  break;

               case 'E':
                  if (mainVerb.equals("E") ||
                        mainVerb.equals("EXEC") ||
                        mainVerb.equals("EXECUTE")) {
                     isNonPlugin = true;
                     errorPos = 0;
                  }
                  break;

               case '!':
                  isNonPlugin = true;
                  errorPos = 0;
                  break;

               default:
                  errorPos = 1;
            }

            if (errorPos != 0) {

               //check whether the verb and modifier in cmdList
               isNonPlugin = false;
               boolean foundVerb = false;
               boolean foundVerbModifier = false;
               int matchFound = -1;
               DvCommand cmd = null;

               //loop through cmdList looking for verb and modifier match
               for (int i = 0; i < cmdList.size() && matchFound == -1; i++) {
                  // First pass: exact verb and modifier matches only. A command typed without a
                  // modifier matches a definition whose modifier was left blank. Definitions are
                  // tried in cmdList order, so the earliest plugin wins.
                  cmd = (DvCommand) cmdList.get(i);

                  if (mainVerb.equals(cmd.verb) || mainVerb.equals(cmd.verbShort)) {
                     foundVerb = true;
                     if ((modifier == null && cmd.modifier == null) ||
                          (modifier != null && modifier.toUpperCase().equals(cmd.modifier)) ||
                          (modifier != null && modifier.toUpperCase().equals(cmd.modifierShort))) {
                        matchFound = cmd.index;
                        pluginID = cmd.index;
                        method = cmd.method;
                        errorPos = 0;
                        foundVerbModifier = true;
                        bDumpOpenRqd = cmd.bDumpOpen;
                        bHeapTraverseRqd = cmd.bHeapTraversed;
                     }
                  }
               }

               // two loops so that match with wildcard can be overridden.

               for (int i = 0; i < cmdList.size() && matchFound == -1; i++) {
                  // Second pass, reached only when the first found nothing. A definition with
                  // modifier "*" accepts any modifier or none, so an exact definition anywhere
                  // always takes precedence over a wildcard.
                  cmd = (DvCommand) cmdList.get(i);

                  if (mainVerb.equals(cmd.verb) || mainVerb.equals(cmd.verbShort)) {
                     foundVerb = true;
                     if ((modifier == null && cmd.modifier == null) ||
                          (modifier != null && modifier.toUpperCase().equals(cmd.modifier)) ||
                          (modifier != null && modifier.toUpperCase().equals(cmd.modifierShort)) ||
                          (cmd.modifier != null && cmd.modifier.equals("*"))) {
                        matchFound = cmd.index;
                        pluginID = cmd.index;
                        method = cmd.method;
                        errorPos = 0;
                        foundVerbModifier = true;
                        bDumpOpenRqd = cmd.bDumpOpen;
                        bHeapTraverseRqd = cmd.bHeapTraversed;
                     }
                  }
               }
               if (foundVerb) {
                  // A known verb with an unknown modifier puts the caret under that modifier. An
                  // unknown verb, or a known verb given no modifier when it needs one, leaves the
                  // caret at 1.
                  if (!foundVerbModifier && modifier != null) {
                     // point the error marker at the unrecognised modifier
                     errorPos = savedCmd.indexOf(modifier.trim()) + 1;
                  }
               } else {
                  errorPos = 1;
               }
            }
         }
      }
   }

   /**
    * Gives a chance for current command to complete, then starts theCmd.
    * @param theCmd the command to run
    * @param bReady true = waiting for ready> to return on the console, false = just carryon | done mesage
    */
   public void execCmdWithWait(ValidCmd theCmd, boolean bReady) {
      boolean bDone = false;
      while (!bDone) {
         // Polls every 200 ms until the current plugin is no longer in progress. An interrupt
         // gives up without running the command.
         if (currentCP != null && currentCP.cpInProgress) {
            try {
               Thread.sleep(200);
            } catch (InterruptedException ex) { bDone = true; }
         } else {
            execCmd(theCmd, bReady);
            bDone = true;
         }
      }
   }

   /**
    * Execute the command recognised by ValidCmd. If has done it's thing then calls the plugin.
    * @param theCmd the command to run
    * @param bReady true = waiting for ready> to return on the console, false = just carryon | done mesage
    */
   public void execCmd(ValidCmd theCmd, boolean bReady) {
      boolean result = false;
      //Now executing it
      if (theCmd.isNonPlugin) {
         switch (theCmd.mainVerbOne) {
            // ! is handled even while a command runs, since it is how a running plugin is asked to
            // stop.
            case '!':
               if (currentCP != null) {
                  currentCP.setForcedEnd(true);
               }
               break;
            case '*':
               output(theCmd.savedCmd);
               break;
            case '+':
               doPlusMinus(true);
               break;
            case '-':
               doPlusMinus(false);
               break;
            case 'Q':
               System.exit(0);
               break;
            // Only the modifier is passed as the file name: the first word after exec, cut at any
            // blank, '=' or '('.
            case 'E':
               execExecuteCmd(theCmd.modifier);
               break;
            default:
               if (currentCP != null && currentCP.cpInProgress) {
                  doSingleOutput("\n Unable to execute " + theCmd.savedCmd + "\n .. last command still in progress\n");
                  return;
               }
         }   // end of switch

      } else {     // its a command not a non-plugin

         // refuse to start while another command is still running
         if (currentCP != null && currentCP.cpInProgress) {
            doSingleOutput("\n Unable to execute " + theCmd.savedCmd + "\n .. last command still in progress\n");
            return;
         }
         // Both checks below run, so both messages can be shown together.
         boolean bExecute = true;
         boolean bDumpOpenRqd = false;
         boolean bHeapTraverseRqd = false;
         String nonExcecuteString = " ";

         // prevent commands accessing or traversing a heap when no dump open
         if (theCmd.bDumpOpenRqd && theDump == null) {
            bExecute = false;
            nonExcecuteString += "\nUnable to run this command until dump identified (set dump=)";
         }
         if (theCmd.bHeapTraverseRqd && !DvObjectsCommands.heapsAlreadyTraversed()) {
            bExecute = false;
            nonExcecuteString += "\nUnable to run this command until heaps traversed (dis os)";
         }

         if (bExecute) {
            Class clz = null;
            Method method = null;

            // The registered plugin supplies only its class. pluginID is its position in
            // commandPlugins, as recorded by refreshCommands.
            CommandPlugin cp = (CommandPlugin) commandPlugins.get(theCmd.pluginID);

            try {
               clz = cp.getClass();
               // The method is looked up by name with no parameters, so it must be public.
               method = clz.getMethod(theCmd.method);
            }
            catch (NoSuchMethodException e) {
               doSingleOutput("\n ***** Error *****\n Expected method (" + theCmd.method + ") not found in " + clz.getName() + "\n ***** Error *****\n");
               return;
            }

            // a fresh plugin instance runs each command
            try {
               currentCP = (CommandPlugin) clz.newInstance();
            }
            catch (InstantiationException e) {
               System.err.println(" InstantiationException");
            }
            catch (IllegalAccessException e) {
               System.err.println(" IllegalAccessException");
            }

            // run the command plug in
            currentCP.setMethod(method);
            // Every setting is made before start, so the plugin has them when it runs. This
            // console is added as observer, and output the plugin reports arrives in update.
            currentCP.setVerb(theCmd.mainVerb);
            currentCP.setParamString(theCmd.params);
            if (theCmd.enhancersString != null) {
               currentCP.setEnhancers(theCmd.enhancersString);
            }
            currentCP.setVerbModifier(theCmd.modifier);
            currentCP.setSeperator(theCmd.seperator);
            currentCP.setForcedEnd(false); // can be set by the user with the "!" command
            currentCP.setAddReady(bReady);
            currentCP.addObserverToResponse(guiObserver != null ? guiObserver : this);

            try {
               currentCP.start();
            }
            catch (Exception e) {
               System.err.println("\n!!! Exception !!!");
            }
         } else {
            // give warning that it could not be executed.
            doSingleOutput(nonExcecuteString);
         }
      }
   }

   /**
    * Exec a command file - designed to permit setup.
    * Could be used to run additional commands to set up an expectations list for UNITTEST
    * @param execFile the file to read and execute
    * @return result true if all ok
    */
   private boolean execExecuteCmd(String execFile) {
      boolean result = false;

      String inputLine = null;
      BufferedReader in = null;
      int lineCount = 0;
      boolean bShowFile = true;    // show file which is being executed ? default is true
      // File names are left out of the echoed lines when the UNITTEST property is set. They are
      // also left out from the first script line containing both SET and UNITTEST (in any case),
      // that line included.
      if (DvUtils.getProperty("UNITTEST") != null) { bShowFile = false; }

      // execFile is the Exec command's modifier; with none it is read as an empty name.
      execFile = (execFile == null) ? "" : execFile.trim();
      try {
         in = new BufferedReader(new FileReader(execFile));
      }
      catch (FileNotFoundException e) {
         output("File " + execFile + " not found");
      }


      if (in != null) {

         boolean finis = false;

         while (!finis) {

            try {

               // read the file until EOF
               inputLine = in.readLine();
               if (inputLine != null) {
                  // Script lines get the same substitution as typed ones, but without the
                  // "Transformed command" notice.
                  inputLine = preProcessInput(inputLine);

                  String ucInputline = inputLine.toUpperCase();
                  if (-1 != ucInputline.indexOf("SET") && -1 != ucInputline.indexOf("UNITTEST")) {
                     bShowFile = false;   // DO NOT show file name if UNITTEST has been run
                  }

                  lineCount++;
                  if (bShowFile) {
                     output("\n Execute(" + execFile + ":" + lineCount + "): " + inputLine + "\n");
                  } else {
                     output("\n Execute( line #" + lineCount + "): " + inputLine + "\n");
                  }
               }

               if (inputLine == null) {

                  finis = true;

               } else {

                  ValidCmd validCmd = validate(inputLine);

                  if (validCmd.errorPos == 0) {

                     execCmd(validCmd, false);


                     // wait for commandplugin to finish

                     while (currentCP != null && currentCP.cpInProgress) {
                        // Each plugin command must finish before the next line is read, which
                        // keeps the script in order. Nested Exec lines run to completion inline.
                        try {
                           Thread.sleep(500);
                        }
                        catch (InterruptedException e) {
                        }
                     }

                  } else {

                     // An invalid line is reported on System.err and skipped, and the script
                     // carries on.
                     System.err.println("Error pos is" + validCmd.errorPos);
                     String invalidErr = "Invalid Command - possible reasons:";
                     invalidErr += "\n An expected plugin was not found";
                     invalidErr += "\n .... what else ?????";
                     System.err.println(invalidErr);

                  } // end if
               }

            }
            catch (IOException e) {
               // A read error ends the script, as end of file does.
               finis = true;
            }

         }
         try {
            in.close();
         }
         catch (IOException e) {
         }

         return result;

      }
      return result;

   } //execexecutecommand

   /**
    * Run a command and return its output as an array of strings instead of sending it to the console.
    * @param input the command to run
    * @return the output produced by the command
    */
   public static String[] execValidCmdToArray(String input) {
      return that.doExecValidCmdToArray(input);
   }

   /**
    * Run a command in a child plugin, collecting its output in the output vector until it finishes.
    * @param input the command to run
    * @return the output produced by the command
    */
   private String[] doExecValidCmdToArray(String input) {
      // The input must resolve to a plugin command: for anything else pluginID stays -1 and the
      // lookup below throws. The dump-open and heap-traversed checks that execCmd applies are not
      // made here.
      outputVector = new Vector();
      useOutputVector = true;
      Class clz = null;
      Method method = null;
      ValidCmd theCmd = new ValidCmd(input);
      CommandPlugin cp = (CommandPlugin) commandPlugins.get(theCmd.pluginID);

      try {
         clz = cp.getClass();
         method = clz.getMethod(theCmd.method);
      }
      catch (NoSuchMethodException e) {
         System.out.println("***** Error *****\nExpected method " + theCmd.method + " not found in " + clz.getName() + "\n" + "***** Error *****\n");
         useOutputVector = false;
         outputVector = null;
         String[] errorResult = {"***ERROR***"};
         return errorResult;
      }

      try {
         // childCP is used instead of currentCP, so a command already running keeps its place as
         // currentCP.
         childCP = (CommandPlugin) clz.newInstance();
      }
      catch (InstantiationException e) {
         System.err.println(" InstantiationException");
      }
      catch (IllegalAccessException e) {
         System.err.println(" IllegalAccessException");
      }

      childCP.setMethod(method);
      childCP.setVerb(theCmd.mainVerb);
      childCP.setParamString(theCmd.params);
      if (theCmd.enhancersString != null) {
         childCP.setEnhancers(theCmd.enhancersString);
      }
      childCP.setVerbModifier(theCmd.modifier);
      childCP.setSeperator(theCmd.seperator);
      childCP.setForcedEnd(false);
      childCP.addObserverToResponse(this);

      try {
         childCP.start();
      }
      catch (Exception e) {
         System.err.println("\n!!! Exception !!!");
      }

      // wait for the child plugin to finish
      while (childCP.getInProgress()) {
         try {
            Thread.sleep(100);
         }
         catch (InterruptedException e) {
            System.err.println("\nInterruptedException");
         }
      }

      // Capture stops once the child is done, and later output goes to the console again.
      useOutputVector = false;
      // The array has one slot more than the lines collected, so its last element is always null.
      String[] s = new String[outputVector.size() + 1];
      Enumeration elements = outputVector.elements();
      int i = 0;
      while (elements.hasMoreElements()) {
         s[i] = (String) elements.nextElement();
         i++;
      }
      outputVector = null;
      return s;
   }

   /**
    * Notification for any app interested in output (results) of the current command
    * @param o the Observable producing the output
    * @param arg an object that could be a string or native type
    */
   public void update(Observable o, Object arg) {
      DvUtils.writetoTrace("Entry DvConsole:output");
      // Locks the notifying object for the whole output, so two notifications from it are never
      // printed at the same time.
      synchronized(o) {
         doSingleOutput(arg);
      }
      DvUtils.writetoTrace("Exit DvConsole:output");

   }

   /**
    * The method by which we actually initiate output to console, viewer or some client.
    * If the object is an array its elements will be added recursively.
    * @param arg a string or native type
    */
   private void doSingleOutput(Object arg) {

      // Vectors and arrays are flattened recursively, element by element. Other objects print
      // through toString, and null prints as " --- null --- ".
      if (arg instanceof Vector) {
         Vector v = (Vector) arg;
         for (int i = 0; i < v.size(); i++) {
            Object o = v.get(i);
            doSingleOutput(o);
         }
         return;
      }

      if (arg != null && arg.getClass().isArray()) {
         Object a = arg;
         for (int i = 0; i < Array.getLength(a); i++) {
            Object o = Array.get(a, i);
            doSingleOutput(o);
         }
         return;
      }

      if (arg instanceof String) {
         String s = (String) arg;
         output(s);
      } else {
         if (arg != null) {
            output(arg.toString());
         } else {
            output(" --- null --- ");
         }
      }

   } //dosingleoutput

   /**
    * Redisplay the memory following (+) or preceding (-) the last dis mem command.
    * @param plus true = add, false = subtract
    */
   private void doPlusMinus(boolean plus) {
      if (lastMemCommandPosition != null) {
         // The stored position is hex and the length decimal. After setLastDisMem("1000", 256), +
         // builds "dis mem(1100,256)" and - builds "dis mem(f00,256)".
         long x = DvUtils.hexToLong(lastMemCommandPosition);
         if (plus) {
            x += lastMemCommandLength;
         } else {
            x -= lastMemCommandLength;
         }
         String command = "dis mem(" + Long.toHexString(x) + "," + lastMemCommandLength + ")";

         // The generated command is echoed before it runs. It goes through execCmd, so it is
         // refused while another command is in progress.
         doSingleOutput(command);

         ValidCmd validCmd = validate(command);
         execCmd(validCmd, false);

      } else {
         doSingleOutput("\n No previous dis mem command found\n");
      }
   }

   /**
    * Deal with command substitution patterns - see DvUtils.getValue() 
    * @see com.ibm.jvm.dump.format.DvUtils.getValue
    * @param input the string with possible substitution patterns (such as $wd.x)
    * @return output the string with substitutions made (if any made)
    */
   private String preProcessInput(String input) {
      String output = " ";
      boolean error;
      boolean finished;
      // The blanks added below give every name a separator to stop at and keep a $ from being the
      // last character. They are trimmed off again at the end.
      String workingString = new String(input);

      // Append blanks to input string
      workingString = " " + workingString + " ";

      // Replace ~ with the user's home directory
      while (-1 != workingString.indexOf("~")) {
         int pos = workingString.indexOf("~");
         String home = System.getProperty("user.home");
         if (home == null) { home = "???"; }
         String top = workingString.substring(0, pos);
         String tail = workingString.substring(pos + 1);
         // Each ~ becomes the user's home directory behind a '^', which ends any $name written
         // just before the ~. "???" is used when user.home is unset.
         workingString = top + "^" + home + tail;
      }

      error = false;
      finished = false;

      // Each pass finds the last $ in the line, reads the name after it up to the next blank,
      // comma, bracket, '=' or '^', and replaces $name with its value. Passes repeat until no $ is
      // left. Example: if getValue("wd") gives /tmp, " dis $wd " becomes " dis ^/tmp " and the
      // result is "dis /tmp".
      while (!finished) {

         // Search backwards for a $
         int len = workingString.length();
         int i = 0;
         boolean iDone = false;
         for (i = len; i > 0 && !iDone; i--) {
            if (workingString.charAt(i - 1) == '$') {

               // Search for the next blank or separator
               boolean jDone = false;
               int j = 0;
               for (j = i; j < len && !jDone; j++) {
                  char x = workingString.charAt(j);
                  if (x == ' ' || x == ',' || x == '(' || x == ')' || x == '=' || x == '^') {
                     jDone = true;
                  }
               }

               // If no more blanks/separators found then nothing to do
               if (j == i) {
                  DvUtils.writetoTrace(" Invalid command format (command substitution)");
                  finished = true;
                  error = true;
                  iDone = true;
                  continue;
               }

               // Extract the variable name
               String key = workingString.substring(i, j - 1);

               // Search for the corresponding value
               String replacer = DvUtils.getValue(key);

               // If no value found then nothing to do
               if (replacer == null) {
                  finished = true;
                  error = true;
                  iDone = true;
                  continue;
               }

               // If previous character is a $ ...
               String top = workingString.substring(0, i - 1);
               // tail begins at the separator that ended the name, so that separator stays in the
               // line.
               String tail = workingString.substring(i + key.length());
               // The '^' put before a value ends any name written just before it. In "$a$b", once
               // $b is replaced, the next pass reads the name "a" and stops at the '^' instead of
               // running on into b's value. Every '^' is dropped at the end, including any typed
               // by the user. For "$$x" no '^' is added, so the remaining '$' sits right before
               // x's value and the next pass looks that value up as a name.
               if (top.endsWith("$")) {
                  // Protect the substitution from any further substitution
                  workingString = top + replacer + tail;
               } else {
                  // Substitute the replacer for the key string
                  workingString = top + "^" + replacer + tail;
               }


               // Repeat search for variables
               iDone = true;
            }
         }

         // No more $ found
         if (i == 0) {
            finished = true;
         }
      }

      // If no errors then copy input to output
      if (!error) {
         for (int i = 0; i < workingString.length(); i++) {
            if (workingString.charAt(i) != '^') {
               output += workingString.charAt(i);
            }
         }
         output = output.trim();
      } else {
         // On any failed lookup the caller gets the original input back, untrimmed, with no ~
         // expansion and no substitution at all.
         output = input;
      }

      return output;
   }

   /**
    * A handy method for clients that want to know what plugins have registered
    * @return commandPlugins a vector of the registered command plugins
    */
   public static Vector getCommandPluginVector() {
      return commandPlugins;
   }

   /**
    * Obtain the current command plugin, that is the last to be active.
    * @return currentCP see above
    */
   public static CommandPlugin getCurrentCP() {
      return currentCP;
   }

   /**
    * Obtain a handle on the current open dump.
    * @return theDump the dump handle
    * @see com.ibm.jvm.dump.format.DvDump
    */
   public static DvDump getCurrentDump() {
      return theDump;
   }

   /**
    * Obtain index of current JVM in dump
    * @return currASIndex the index
    */
   public static int getCurrentAsIndex() {
      return currASIndex;
   }

   /**
    * Obtain index of current process in dump
    * @return currProcessIndex the index
    */
   public static int getCurrentProcessIndex() {
      return currProcessIndex;
   }

   /**
    * Obtain index of current thread in JVM
    * @return currThreadIndex the index
    */
   public static int getCurrentThreadIndex() {
      return currThreadIndex;
   }

   /**
    * Allow position and length of last memory  access to be recorded - useful for when compare methods are run
    * @param position start address for last mem display
    * @param length size of last mem display
    */
   public static void setLastDisMem(String position, int length) {
      lastMemCommandPosition = position;
      lastMemCommandLength = length;
   }

   /**
    * Get a handle on system output - needed for when gui activated.
    * @return the System.out PrintStream
    */
   public static PrintStream getOriginal_output() {
      return original_output;
   }

   /**
    * Get a handle on system err - needed for when gui activated.
    * @return the System.err PrintStream
    */
   public static PrintStream getOriginal_error() {
      return original_error;
   }

   public static Vector getJvmsInDumpAs() {
      return jvmsInDumpAs;
   }

   public static Vector getJvmsInDumpThread() {
      return jvmsInDumpThread;
   }

    public static Vector getJvmsInDump() {
        return jvmsInDump;
    }

    public static DvAddressSpace getJvmsInDumpAs(int i) {
        return (DvAddressSpace)jvmsInDumpAs.get(i);
    }

    public static DvThread getFirstThreadForJVM(int i) {
        return (DvThread)jvmsInDumpThread.get(i);
    }

   /**
    * Put out a standard message to indicate a dump sanity check has failed.
    * @param v the vector to output the message to
    */
   public static void sanityCheckDisplayFailure(Vector v) {
      v.add("\n"
         + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n"
         + "Sanity check failure.\n"
         + "Sanity check output follows.\n"
         + "Could be: \n"
         + "    a corrupted dump or ...\n"
         + "    mismatch between types file and dump level or ...\n"
         + "    a bad types file.\n"
         + " \n"
         + "Further investigation suggested.\n"
         + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
   }

   // Methods --------------------------------------------------------------

   /**
    * Refresh the internal list of supported commands. This is done once at the startup of the system
    * (so that we don't have the delay of command recognition every time a command is issued)
    * but can be called again should additional plugins be added after startup.
    */
   public static void refreshCommands() {

      // each plugin tells us what it supports

      cmdList.clear();

      int numPlugins = commandPlugins.size();
      String[] syntax = null;
      DvCommand command = null;
      DvUtils.writetoTrace("Asking each command plugin what it supports ");

      for (int i = 0; i < numPlugins; i++) {
         // for each plugin - ask for supported stuff and its interface
         CommandPlugin plugin = (CommandPlugin) commandPlugins.get(i);
         DvUtils.writetoTrace(" Plugin " + plugin.pluginName() + " supports: ");
         syntax = plugin.getSyntax(); // in form xxx,x,yyy,y,methodname
         for (int j = 0; j < syntax.length; j++) {
            // DvCommand is an inner class, so that must already be set; the constructor sets it
            // first. i is the plugin's position in commandPlugins and later serves as pluginID, so
            // commandPlugins must not be reordered without calling this again.
            command = that.new DvCommand(syntax[j], i);
            DvUtils.writetoTrace("    " + syntax[j]);
            cmdList.add(command);
         }
      }
   }

   /**
    * Save the initialisation vector for shared use later.
    * @param viewerInit the vector to save
    */
   public static void setViewerInit(Vector viewerInit) {
     // The Vector is kept as given, not copied. The constructor passes the same one to
     // findCommandPlugins.
     DvConsole.viewerInit = viewerInit;
   }

   /**
    * Obtain the initialisation vector. It must NOT be modified.
    * @return viewerInit see above
    */
   public static Vector getViewerInit() {
     return viewerInit;
   }
}
