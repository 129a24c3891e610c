package com.ibm.jvm.dump;

import java.io.BufferedReader;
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
 * The main Dump Viewer class for console or GUI based users
 */


public class DvConsole implements Observer {

    /**
     * The original standard output stream, saved away in case it is
     * replaced while running under the GUI
     */
    static PrintStream original_output = System.out;

    /**
     * The original standard error stream - see comment for original_output
     */
    static PrintStream original_error = System.err;

    /** A BufferedReader for console (ie non GUI) usage **/
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

    /** Is tracing on flag */
    boolean traceOn = false;

    /** Name of file to trace into */
    String traceFileName = null;

    /** Name of an output file **/
    String output = null;

    /** Name of Input file when using the -i parm **/
    String inputFileName = null;

    /** Input parms **/
    static Properties inParams;

    /**   The DvDump Object representing the dump
     */
    static DvDump theDump;

    /**
     * The CommandPlugin which is currently active - assumes that only one
     * is active at a time.
     */
    static CommandPlugin currentCP;

    /**
     *  A vector containing DvCommand objects
     */
     static Vector cmdList = new Vector();

    /**
     *  A vector containing one CommandPlugin instance for each
     *  command plugin
     */
     static Vector commandPlugins = new Vector();

     static Vector fastPath = new Vector();

    /**
     *  The name of the current dump
     */
    static String currDump = null;

    /**
     * Used for help-type outputs - initially the generic help item
     */
    private static Properties myHelpProps = null;

    /**
     * if not null, an enumeration over all of the properties contained
     * in myHelpProps.
     */
    @SuppressWarnings("unused")
	private static Enumeration myPropsEnum;

    /**
     * Index of the "current" Addresspace
     */
    static int currASIndex = 0;

    /**
     * Index of the "current" Process
     */
    static int currProcessIndex = 0;

    /**
     * Index of the "current" Thread
     */
    static int currThreadIndex = 0;

    /**
     * Holds the list of currently substituted classnames for class plugins.
     */
    static Vector currentClassSpecs = new Vector();

    /**
     * Holds the list of current CB specs.
     */
    static Vector currentCBSpecs = new Vector();

    /**
     * Width for formatting output
     */
    static int currWidth = 80;

    /**
     * Offset for formatting output
     */
    static char currOffset = 'N';

    static boolean echoOn = false;

    /**
     * Set by main from the -d, -i and -o flags; the constructor then runs the matching startup
     * command with the value stored under the same letter in inParams.
     */
    static boolean ipDump = false; // Used for Input parms
    static boolean ipInput = false; // Used for Input parms
    static boolean ipOutput = false; // Used for Input parms

    static int traceHandle;

    static String[] templates;


    /**
     * When true the constructor skips the input loop, plugin output goes to theGUI, and a missing
     * plugin method is not reported.
     */
    static boolean runningUnderGUI = false;

    /**
     * Holds a reference to a DumpViewer instance (if running under GUI)
     */
    static Dumpviewer theGUI = null;

    /**
     * Holds the position (ie first parameter, as a hex address) of the most
     * recent "dis mem" command
     */
    static String lastMemCommandPosition;

    /**
     * Holds the length (ie second parameter) of the most recent "dis mem" command
     */
    static int lastMemCommandLength;

    /**
     * Used when a command is expected to place its output into an object rather
     * than written to the screen - used for GUI components like popup menus
     */
    private static Vector outputVector = null;

    /**
     * Used to indicate that outputVector is in use - and hence direct output
     * is NOT allowed
     */
    private static boolean useOutputVector = false;

    /**
     * The current instance - used by execValidCmdToArray()
     */
    private static DvConsole that = null;

    /**
     * Used in execValidCmdToArray()
     */
    private static CommandPlugin childCP ;


/*****************************************************************************\
*  Public Methods                                                             *
\*****************************************************************************/

    /**
     * Constructor
     * @param parmRunningUnderGUI If true then we are running under GUI
     * @param parmTheGUI the dumpviewer instance - not null if running under GUI
     *
     */
    public DvConsole(boolean parmRunningUnderGUI, Dumpviewer parmTheGUI) {

        // Set before the input loop because in console mode this constructor does not return until
        // exit, and execValidCmdToArray needs the instance meanwhile.
        that = this ;  // Used in execValidCmdToArray()

        DvUtils.trace("DvConsole:DvConsole(" + parmRunningUnderGUI + ")" , 0, false);
        // Save input parms away
        runningUnderGUI = parmRunningUnderGUI;
        theGUI = parmTheGUI;

        // Tell all users of the output() method where to send output
        DvUtils.setConsoleOutput(!parmRunningUnderGUI);


        String  input = null;
        ValidCmd cmd = null;
        int counter;

        // Get the available command plugins and set them up.

        commandPlugins = DvUtils.findCommandPlugins();
        int numCP = commandPlugins.size();
        Object obj = null;

        // Get a list of what the command plugins are asking for

        DvUtils.trace("Asking each command plugin what it supports ", 0, false );
        for(counter=0;counter<numCP;counter++) {
            CommandPlugin theCP =  (CommandPlugin) (commandPlugins.get(counter));

            DvUtils.trace(" Plugin " + theCP.pluginName() + " supports: " , 0, false);

            // Ask driver what it can do
            for (String e : theCP.getSyntax()) {
            	// The plugin's position in commandPlugins is stored with each syntax line and
            	// later used as ValidCmd.pluginID, so the two lists must keep the same order.
            	cmdList.add(new DvCommand(e, counter));
            	DvUtils.trace("    "  + e, 0, false);
            }
        }

        DvUtils.initSetCommand();

        // If we have been started with an input parm
        if(true == ipOutput) {
                // Startup commands run in a fixed order, output then dump then execute file,
                // whatever order the flags were given in, and pass through validate like typed
                // input.
                String temp = "Set Output=" + (inParams.getProperty("o"));

                cmd = validate(temp) ;
                execCmd(cmd);
                while((null != currentCP) && (true == currentCP.getInProgress())) {
                        try {
                                Thread.sleep(100);
                        }
                        catch (InterruptedException e) {
                        }
                }
        }

        // If we have been started with an input parm
        if(true == ipDump) {
                // This parses as verb SET, modifier Dump, separator "=" and params holding the
                // dump name.
                String temp = "Set Dump=" + (inParams.getProperty("d"));

                cmd = validate(temp) ;
                execCmd(cmd);
                // The dump must be open before the commands of -i run
                while((null != currentCP) && (true == currentCP.getInProgress())) {
                        try {
                                Thread.sleep(100);
                        }
                        catch (InterruptedException e) {
                        }
                }
        }

        // started with an input parm
        if(true == ipInput) {
                String temp = "Exec " + (inParams.getProperty("i"));

                cmd = validate(temp) ;
                execCmd(cmd);
        }

        // The only way out of here is with this command.
        final String quitCode = "quit";

        String rawInput = "";  // This holds input as given by user
        String procInput = ""; // This holds input after preprocessing

        DvUtils.trace("Entering master loop - terminated with " + quitCode + " command", 0, false );

        // Loop started - we go into here until we are told to quit
        while( (false==runningUnderGUI) && (true!=rawInput.equals(quitCode))) {
                // Under the GUI this loop is skipped and the constructor returns after the startup
                // commands.
                output("\nReady......");   // Prompt for command

                try {
                        rawInput = in.readLine();
                }
                catch (IOException e) {
                        // Should never get here - through a more drastic method later??
                        DvUtils.errorMsg(" IOException in DvConsole constructor input loop",0);
                }

                if (null == rawInput)
                        rawInput = quitCode;

                if(echoOn)
                        output(rawInput);

                input = rawInput.trim();

                // Hold what was given
                String savInput = new String(input);

                // Now pre-process - to expand string like ~thisone to NEW string
                procInput = preProcessInput(input);

                // If the original and the processed input are different
                if(false == procInput.equals(savInput) )  {
                        // Print it as a debug aide
                        output("Transformed command:" + procInput + "\n");
                }

                // This method sees if a command is valid in bags of noise
                cmd = validate(procInput);

                if (0 == cmd.errorPos) {
                        output(("\n ......command executing"));
                        // execCmd only starts the plugin; the loop below waits, checking every 100
                        // ms, until it is no longer in progress before prompting again.
                        execCmd(cmd);
                        // Wait for the current command plugin to indicate that it has finished
                        while((null != currentCP) && (true == currentCP.getInProgress() )) {
                                try {
                                        Thread.sleep(100);
                                }
                                catch ( InterruptedException e) {
                                        System.err.println("\nInterruptedException");
                                }
                        }
                }

                else {
                        // Build the pointer string we wish to output
                        String retStr = new String();

                        int counter2;
                        // The prefix below is 20 spaces and the command text follows 21 characters
                        // of message, so errorPos spaces put the caret under the 1-based errorPos
                        // character; errorPos 1 lands on the first one.
                        for(counter2=0;counter2<cmd.errorPos;counter2++)
                                retStr = retStr + " ";

                        output( "\n !!!Invalid Command: " + cmd.savedCmd   + "\n"
                                                            + "                    "
                                                            + retStr + "^" + "\n");

                        // If there is a plugin that we have a valid reference to
                        // then indicate that it has NOT been started
                        if  ( null != currentCP)
                                // Should not really have to do this - they will do it
                                currentCP.cpInProgress = false;
                }
        }
    }  // Constructor


/*****************************************************************************\
*  Public Class                                                               *
\*****************************************************************************/

    /**
     * Defines a command
     */
    public class DvCommand {

        /**
         * Name of a command
         */
        String verb = null;
        String verbShort = null;
        String modifier = null;
        String modifierShort = null;
        String method = null;
        int index;

        /**
         * Class constructor : populate the structure from the plugin definition
         *
         * @param command the command definition Syntax:
         *        verb,verbShort,modifier,modifierShort,method
         * @param pos The index of the command plugin needed to handle this command
         */
        public DvCommand(String command, int pos) {
            // Save plugin index
            index = pos;

            // Get a tokenizer for breaking the incoming command into parts
            // ie verb,verbShort,modifier,modifierShort and method
            StringTokenizer toke = new StringTokenizer(command, ",");
            // StringTokenizer drops empty fields, so every field must hold text, e.g.
            // "VERB,V,MOD,M,methodName"; a modifier of a single space stands for no modifier. Any
            // other count leaves all fields null, and a null verb never matches in validate.
            if(5 != toke.countTokens()) {
                System.err.println("!!!Bad command definition!!!");
            }
            else {
                // The method name below keeps its case because it is looked up by reflection with
                // getMethod.
                verb = (toke.nextToken()).toUpperCase();
                verbShort = (toke.nextToken()).toUpperCase();
                modifier = (toke.nextToken()).toUpperCase();

                if(true == modifier.equals(" "))
                    modifier = null;

                modifierShort = (toke.nextToken()).toUpperCase();

                if(true == modifierShort.equals(" "))
                    modifierShort = null;

                method = toke.nextToken();
            }
        }

    } // class DvCommand


/*****************************************************************************\
*  Public Methods (CONTINUED)                                                 *
\*****************************************************************************/

    /**
     * Main method
     */
    public static void main (String args[]) {

        templates = new String[1];
        templates[0] = "0 DvConsole: %s";


        boolean countComplete = false;
        boolean validParm = true;
        int counter;

        if( args.length > 0) {
            inParams = new Properties();
            for(counter = 0; counter<args.length &&  countComplete == false;counter++)  {
                // Each flag is a dash, a letter in either case and its value with no space:
                // "-dcore.dmp" stores "core.dmp" under "d". Arguments not starting with '-' are
                // ignored, and a repeated flag keeps its last value.
                if (args[counter].charAt(0)=='-')  {
                    validParm = true;
                    switch(args[counter].charAt(1)) {
                        case 'T':
                        case 't':
                            {
                                // Set on tracing on
                                DvUtils.setVerbose( true);
                                inParams.setProperty("t", (args[counter].substring(2)));
                            }
                            break;

                        case 'I':
                        case 'i':
                            {
                                ipInput = true;  // Set the flag
                                inParams.setProperty("i", (args[counter].substring(2)));
                            }
                            break;

                        case 'D':
                        case 'd':
                            {
                                ipDump = true; //Set the flag
                                inParams.setProperty("d", (args[counter].substring(2)));
                            }
                            break;

                        case 'O':
                        case 'o':
                            {
                                ipOutput = true; //Set the flag
                                inParams.setProperty("o", (args[counter].substring(2)));
                            }
                            break;

                        case 'H':
                        case 'h':
                        case '?':
                            {
                                // Help or an unknown flag shows the help text and stops argument
                                // parsing, but the console is still started below.
                                validParm = false ;
                                break;
                            }
                        default :
                            {
                                output("in default " + counter);
                                validParm = false ;
                                countComplete = true;
                            }
                            break;

                    } // end of switch

                    if(false == validParm ) {
                        showHelp("InvokeHelp");
                        countComplete = true;
                    }

               } // args[0] = '-'
            } // for - counter
        }
        else
            showHelp("InvokeHelp");

        // Let's try a bit of trace - and log it

        DvUtils.trace("DvConsole:main - instantiating DvConsole instance", 0, false);

        // Constructing the console runs the whole session; in console mode this call does not
        // return until the session ends.
        DvConsole theDVE = new DvConsole(false,null);

    }  // end of main


    /**
     * Routine to set the current "Dump"
     *
     *  @param  dump      - The dump object
     *  @param  outputVec - Vector collecting any messages
     *  @param  dmpFile   - The Name of the dumpfile
     *
     */
    protected static void  setTheDump(DvDump dump, Vector outputVec, String dmpFile) {

        DvUtils.trace(" Entry to DvConsole:setTheDump", 0, false);
        theDump =  dump;
        DvProcess proc;

        // Get list of ASes - this should be a list of 1
        DvAddressSpace[] as = theDump.getAddressSpaces();
        // What if we have zillions
        DvUtils.setValue("ASID", as[0].id() );
        // Only the first address space and its first process are used; their ids are stored
        // through the same DvUtils name/value calls that preProcessInput reads for ~NAME.
        DvProcess[] Processes = as[0].getProcesses();

        // What if we have zillions
        proc = Processes[0];
        DvUtils.setValue("PID",(proc.id()));

        boolean foundOne  ;

        DvThread firstThread;

        // The current thread is preferred; otherwise the first thread that is Java and has a
        // nonzero EE address is chosen, and firstThread then feeds the execenv lookup below.
        firstThread = (((Processes[0])).getCurrentThread());

        DvMemRanges[] memRange = as[0].getMemRanges();

        // If the first value is not null and this is a Java thread
        if( (null!=firstThread) &&  (true==firstThread.isJava())) {

                DvUtils.setValue("THREAD",(firstThread.id()));
        }
        else {  // We have to search around alternatives

            // Soooo go get all the threads we have
            DvThread threadArray[] = Processes[0].getThreads();

            foundOne = false;

            // Cool, now we have an array of threads
            int counter;

            if(threadArray.length!=0 )  {
                // For every thread in the array
                for(counter=0;counter<threadArray.length;counter++) {
                    // If it looks Java and its EE value is sensible

                    if(  (true==threadArray[counter].isJava()) &&  // Is it Java
                         (threadArray[counter].eeAddress().getAddressAsLong() !=0 )) {

                            DvUtils.trace(" Found a suitable 1st thread:" + threadArray[counter].id(), 0, false);
                            foundOne = true;

                            // Tell it to the outside world
                            DvUtils.setValue("THREAD", (threadArray[counter].id()));

                            // Hold a reference to this thread for use in the code below
                            firstThread =  threadArray[counter];

                            // Force out of the loop
                            counter = threadArray.length;
                    }
                }
            }
        }
        DvUtils.setValue("DUMP", dmpFile);

        DvEnvData envData = proc.getEnvData();

        String lookupTF =  null;

        // Env data without a java version (as WinExtract writes it) counts as none
        if(null != envData && null != envData.javaVersion()) {
            String vers =  envData.javaVersion();
             // First get the correct TypeFile
            lookupTF = DvUtils.getCtypeFile(theDump, vers) ;

            if(null != lookupTF) {
                DvUtils.setValue("FORMATFILE", lookupTF);
            }
        } // EnvData
        else {
            DvUtils.trace(" EnvData is null", 0, false);

            // Any old rubbish is okay here '
            final String dumbCode = "abcd" ;
            // First get the correct TypeFile
            lookupTF = DvUtils.getCtypeFile(theDump, dumbCode);

            if(null != lookupTF) {
                DvUtils.setValue("FORMATFILE", lookupTF);
            }
        }  // else EnvData is Null

      // We tried every reasonable way to get a file loaded - so make
      // one last attempt to "blindly" load a correct format

      if ( false == DvUtils.isTypeFileLoaded()) {
          DvUtils.loadFormatFile(outputVec);
      }

      if(null != firstThread) {

            // The thread's EE address is formatted as an execenv structure whose jvmP field leads
            // to the Jvm structure used by setupJVMHints.
            DvAddress addr   =  as[0].createAddress(firstThread.eeAddress().getAddressAsLong());

            if( true == DvUtils.checkAddressInDump(addr, as[0])) {

                    CTypeObject execobj = DvUtils.formatAddrAsType(as[0], addr, "execenv");

                    if( null != execobj) {
                        CTypeObject jvmObj = execobj.getField("jvmP");

                        if(null != jvmObj) {
                            String jvmres = jvmObj.toString();

                            // The prefix lengths are hard-coded, 5 for "null " and 7 for "(null)
                            // ", so a changed prefix needs its count changed too. Both checks run
                            // in turn, so "null (null) " is stripped as well.
                            if(true == jvmres.startsWith("null ")) {
                                //  Remove any "null " from front
                                jvmres = jvmres.substring(5);
                            }
                            if(true==jvmres.startsWith("(null) ")) {
                                //  Remove any "(null) "from front
                                jvmres = jvmres.substring(7);
                            }

                            // Get rid of @ symbol
                            jvmres = DvUtils.removeAtSign(jvmres);

                            // Get rid of Ox at start
                            jvmres = DvUtils.remove0x(jvmres);
                            boolean goodAdd = true;
                            DvAddress jvmP = null;
                            DvAddress jvmPtr = null;

                            try {
                              // A value that is not hex leaves goodAdd false, so no Jvm lookup
                              // happens and only the failure message is added.
                              jvmPtr  = as[0].createAddress(DvUtils.hexToLong(jvmres));
                            }
                            catch( NumberFormatException e) {
                                    goodAdd = false;
                                    DvUtils.trace(" DvConsole:setTheDump -String returned for jvmP_cTO is:<<" + jvmres + ">>", 0, true);
                                   outputVec.add("\n jvmP addressing failure");
                            }

                            CTypeObject jvm = null;

                            if( true == goodAdd) {
                                
                            	try {
                                    // The parsed value is used as the address of a pointer;
                                    // readPointer follows it once more to reach the Jvm structure.
                                    jvmP  =  as[0].readPointer(jvmPtr);
                            	}
                            	catch (DvAddressException e) {
                                    if( null != outputVec) 
                                    	outputVec.add("\n jvmP addressing failure");
                            	}
                            	if ( null != jvmP) 
                            				jvm = DvUtils.formatAddrAsType(as[0], jvmP, "Jvm");
                            }
                        
                            if(null != jvm) {
                                DvUtils.setupJVMHints(jvm, as[0]);
                            }
                            else {
                                if(null != outputVec)
                                        outputVec.add(" Unable to format Jvm!");
                            }
                        }
                        else{
                            if(null != outputVec)
                                outputVec.add(" Unable to get jvmP!");
                        }
                    } // if execobj
                }
                else {
                    DvUtils.trace(" execenv was 0", 0, false);
                    outputVec.add(" execenv was 0!");
                }
      }

    DvUtils.trace(" Exit from DvConsole:setTheDump", 0, false);

    }  // end of setTheDump


    /** \brief Attempt to display the help for a particular command
    *
    *
    */
    private static void showHelp(String helpKey) {
        DvUtils.trace("DvConsole:showHelp entry", 0, false);

        String key = null;
        String value = null;
        String propFileName = null ;
        int counter = 1;
        String outputString = "";

        // We always search for the genericHelp properties.
        if ( null == myHelpProps) {
                FileInputStream genDiskFis = null ;
                try {
                    // The help file is read once and cached in myHelpProps: first from the working
                    // directory, then from the classpath under the package path, then by plain
                    // name on the classpath.
                    genDiskFis = new FileInputStream (".\\DvGenericHelp.properties") ;
                    myHelpProps = new Properties() ;
                    myHelpProps.load(genDiskFis) ;
                }
                catch (IOException e) {

                    String slash = System.getProperty("file.separator") ;
                    propFileName = "com" + slash + "ibm" + slash + "jvm" + slash +  "dump" + slash + "DvGenericHelp.properties";
                    // on failure try getting the stream with respect to the classpath
                    myHelpProps = DvUtils.searchClassPathForPropFile(propFileName) ;

                    // If that failed then try the plain file name
                    if ( null == myHelpProps ) {
                        myHelpProps = DvUtils.searchClassPathForPropFile("DvGenericHelp.properties");
                    }
                }
                finally {
                    if ( null != genDiskFis) {
                        try {
                            genDiskFis.close();
                        }
                        catch (IOException e) {
                        }
                    }
                }
        }


        // Got to leave if we fail - cannot help
        if ( null != myHelpProps) {
            myPropsEnum = myHelpProps.propertyNames() ;


            // Loop to pick up each String and display it
            while(counter < 999) {

                // Entries are numbered from 1, e.g. InvokeHelp1, InvokeHelp2, and joined with no
                // separator; the first missing number ends the text, so a gap hides later entries,
                // and at most 998 are read.
                key = helpKey + counter ;
                value = myHelpProps.getProperty(key);

                // If value is not null then keep processing it until
                // value corresponding to key is null then we have seen everything
                if( null != value) {
                    outputString = outputString + value ;
                }
                else {
                    counter = 999;
                }
                counter++;
            } // while
        }  // Not null myHelpProps

        // If no help file was found the empty string is written.
        output(outputString);

        DvUtils.trace("DvConsole:showHelp exit", 0, false);
    }


    /*
     *  Validates and executes a command
     *  @param  cmd     the Command to be executed.
     */
    protected void execValidCommand(String cmd){

        ValidCmd vc = validate(cmd);
        execCmd(vc);
    } // End of execValidCommand



    /*  ********************************
     * \brief  Accepts an input string and checks it for validity
     *
     * @param  cmd   the command which is to be validated.
     *
    */
    private static ValidCmd validate(String cmd){
        return new ValidCmd(cmd);
    }


    /*  ********************************
     * \brief  Sends an output string where directed
     *
     * The output string is send to either a vector or the user's output.
     * see the useOutputVector variable.
     *
     * @param  s         The string that is to be output
     *
     */
    private static void output(String s){

        // If we are using a vector for output
        if(useOutputVector)
            // If we have a string
            if(null!=outputVector && null!=s)
                // Then it to the vector
                outputVector.add(s);
            else {
                // Send the required output and also inform user of the error.
                DvUtils.output("***ERROR*** Either output vector or object does not exist!" + "\n" + s);
            }
        // Else direct throw the output to the screen (via stdout)
        else
            DvUtils.output(s);
    }

    /*
     * Holds the output from the validate method
     */
    static class ValidCmd
    {

        /** Counter for position of error */
        public int errorPos;

        /** What was supposed to be the main verb */
        public String mainVerb;

        /** The plug id of the CP that executes mainVerb - -1 for non-plugin verbs */
        public int pluginID = -1;

        /**
         * True for the built-in verbs handled directly by execCmd; pluginID stays -1 and method
         * stays null for them.
         */
        public boolean isNonPlugin = false;

        /** Holds the seperator between modifier and rest of input = etc */
        public String seperator = null;

        /** Name of what we really got */
        public String savedCmd;

        /** What was supposed to be the main verb as a single char */
        public char mainVerbOne;

        /** The rest of the parameters from the input */
        public String restOfInput = null;


        /**
         * Text after the separator; for the "(" form the closing ')' and anything after it are
         * removed. Null when nothing follows the modifier.
         */
        public String params = null;

        /** The first string after the main verb */
        public String modifier = null;

        /** The method assosciated with this keyword */
        public String method = null;

        /** Any enhancers from the validCommand */
        public String enhancersString = null;


        /** Method to perform the validation
         *
         * The input string is broken into its component parts. If the string can be
         * uniquely matched to one of the known commands then it is deemed to be valid
         * for further processing at a later stage.
         *
         *
         * @param cmd - the command string to validate
         */
        public ValidCmd(String cmd) {
            // errorPos is 1-based and 0 means valid; starting at 1 means empty or blank input,
            // which has no verb, is reported as invalid at the first column.
            errorPos = 1;

            savedCmd = ( cmd.trim() );
            StringTokenizer st = null;
            StringTokenizer restStToke = null;

            st = new StringTokenizer(savedCmd);
            // Find the first word - this should be a command that
            // we recognize
            try {
                // The verb is upper-cased so matching is case-insensitive against DvCommand, whose
                // verbs and modifiers are upper-cased too.
                mainVerb = (st.nextToken()).toUpperCase();
            }
            catch( java.util.NoSuchElementException e) {
                mainVerb = null;
            }

            // if we found a word
            if(null!=mainVerb){

                mainVerbOne =  mainVerb.charAt(0);
                seperator=null;

                // If we have any more tokens then we have more command to process
                if(true == st.hasMoreTokens()) {

                    restOfInput = cmd.substring(mainVerb.length());
                    restOfInput = restOfInput.trim();

                    // Need to get rid of forms like verb=modifier
                    restStToke = new StringTokenizer(restOfInput,"=( ");

                    modifier = restStToke.nextToken() ;
                    modifier = modifier.trim();

                    restOfInput = restOfInput.substring(modifier.length());
                    restOfInput = restOfInput.trim();

                    seperator = " " ;

                    if ( true==restOfInput.startsWith("=")) {
                        seperator = "=";
                        restOfInput = restOfInput.substring(1);
                    }


                    // Let's offer a verb-modifier(parms) form of command parsing
                    if ( true==restOfInput.startsWith("(")) {
                        // Checked after '=', so "set x=(a)" ends with separator "(" and params
                        // "a".
                        seperator = "(" ;
                        restOfInput = restOfInput.substring(1);
                    }

                    // Is there anything after any potential seperator
                    if ( true == restStToke.hasMoreTokens()) {
                        // Params stays null when nothing follows the modifier, so the plugin later
                        // receives null from setParamString.
                        params = restOfInput;

                        if ( true == seperator.equals("(")) {
                            if ( true == params.endsWith(")")) {
                            	params = params.substring(0,params.length() - 1);
                            }
                            else {
                                // Text after the first ')' becomes the enhancers string: "dis
                                // mem(1000,32)xyz" gives params "1000,32" and enhancers "xyz".
                                int apos = params.indexOf(')');

                                if ( -1 == apos ) {
                                    // There is no trailing ) for verb(...
                                    errorPos = (params.length() + mainVerb.length() + modifier.length() + 2);
                                    // Returning here skips the verb lookup, so the command stays
                                    // invalid.
                                    return;
                                }
                                else {  // The ) is NOT at the end - find first one
                                    // Grab anything after that into the Enhancers string
                                    enhancersString = params.substring(apos+1);
                                    params = params.substring(0,apos);
                                }
                            }

                        }
                    }
                }

                // These verbs ending with one or more
                // random characters
                switch(mainVerbOne) {
                    // Force the end of an in-progress command
                    // Deliberate no break here
                    case '!':
                    // This is for comments in execute files
                    // Deliberate no break here
                    case '*':
                    // All commands starting with + or -
                    case '+':
                    case '-':
                        // Any verb whose first character is one of these is built in whatever
                        // follows it, so no plugin verb can start with '!', '*', '+' or '-'.
                        isNonPlugin = true;
                        errorPos = 0;
                        break;

                    case 'E':
                        // E and Q are built in only for these exact spellings; other verbs
                        // starting with those letters keep errorPos 1 and go to the plugin search.
                        if((true==mainVerb.equals("E")) ||
                           (true==mainVerb.equals("EXEC")) ||
                           (true==mainVerb.equals("EXECUTE"))) {
                                isNonPlugin = true;
                                errorPos = 0;
                        }
                        break;

                    case 'Q':
                        if((true==mainVerb.equals("Q")) ||
                           (true==mainVerb.equals("QUIT"))) {
                                isNonPlugin = true;
                                errorPos = 0;
                        }
                        break;

                    default:
                        // Any nonzero errorPos sends the verb to the plugin search below.
                        errorPos = 1;
                        break;

                } // switch

                  // If it is not a built-in verb, search the plugin commands
                if (0 != errorPos) {
                    isNonPlugin  = false ;
                    boolean found = false ;
                    boolean foundGoodMod = false ;
                    // whichcmd stays -1 until a match is found; both loops stop at the first
                    // match, so the earliest entry in cmdList, that is the earlier plugin and its
                    // earlier syntax line, wins.
                    int whichcmd = -1 ;

                    // FIRST Search for a perfect match - ie one that matches both
                    // verb AND modifier
                    for (int counter2 = 0; (counter2 < cmdList.size()) && (-1 == whichcmd); counter2++  ) {
                        DvCommand checkCmd = (DvCommand)  cmdList.get(counter2) ;

                        // If the verb or verbShort matches
                        if ((mainVerb.equals(checkCmd.verb)) || (mainVerb.equals(checkCmd.verbShort))) {
                            // found records that the verb exists even if no modifier fits, so the
                            // error pointer can target the modifier instead of the verb.
                            found = true ;

                            // Did we have no modifier
                            if(((null == modifier && null == checkCmd.modifier)) ||
                                // Or is this a match ?
                                ((null!= modifier) && (modifier.toUpperCase()).equals(checkCmd.modifier)) ||
                                ((null!= modifier) && (modifier.toUpperCase()).equals(checkCmd.modifierShort))) {
                                    // DvCommand.index is the plugin's position in commandPlugins,
                                    // so pluginID is used directly with commandPlugins.get in
                                    // execCmd.
                                    whichcmd = checkCmd.index ;
                                    pluginID = checkCmd.index ;
                                    method = checkCmd.method ;
                                    errorPos = 0 ;
                                    foundGoodMod = true ;
                            }
                        }
                    }  // FIRST for - perfect match

                    // Slight misnomer !!!
                    // Now if we have NOT yet found a command to execute
                    // we check to see if we have any partial matches
                    for (int counter2 = 0; (counter2 < cmdList.size()) && (-1 == whichcmd); counter2++  ) {
                        // This pass also accepts an entry whose modifier is "*", which takes any
                        // modifier or none; it runs only when the exact pass found nothing, so
                        // exact entries take priority.
                        DvCommand checkCmd = (DvCommand)  cmdList.get(counter2) ;

                        // If the verb or verbShort matches
                        if ((mainVerb.equals(checkCmd.verb)) || (mainVerb.equals(checkCmd.verbShort))) {

                            found = true ;

                            // Did we have no modifier
                            if(((null == modifier) && (null == checkCmd.modifier)) ||
                                // Or is this a match ?
                                ((null!= modifier) && (modifier.toUpperCase()).equals(checkCmd.modifier)) ||
                                ((null!= modifier) && (modifier.toUpperCase()).equals(checkCmd.modifierShort)) ||
                                (((null!= checkCmd.modifier) && ((checkCmd.modifier).equals("*"))))) {

                                    // Did we already have a good match??
                                    if ( false == foundGoodMod ) {
                                        // set up output info
                                        whichcmd = checkCmd.index ;
                                        pluginID = checkCmd.index ;
                                        method = checkCmd.method ;
                                        errorPos = 0 ;
                                        foundGoodMod = true ;
                                    }
                            }
                        }
                    } // goes with SECOND for loop


                    // If we got all the way through and still do not have
                    // a valid command - then output the appropriate info
                    if ( true == found ) {

                        if (( false == foundGoodMod) && (null != modifier)){
                            // indexOf is 0-based and errorPos 1-based: in "dis foo" the modifier
                            // starts at 4, so errorPos is 5.
                            errorPos = savedCmd.indexOf(modifier.trim()) + 1 ;
                        }
                    }
                    else {
                        // Unknown verb: the pointer goes under the first character.
                        errorPos = 1 ;
                    }
                } // if 0 != errorPos now we have searched vast array of commands
            } // nullist
        } // validate

    } // end of class



    /** Call the appropriate command plugin to execute a task. <br>
     *  <br>
     *    a) Create an instance of the correct plugin <br>
     *    b) Register the console as an observer to that instance <br>
     *       (i.e So that output gets back to the screen)<br>
     *    Start the running the of method within the plugin
     *
     * @param   vc
     *            - The structure containing details of the cmd we are supposed
     *              to issue - it is an official VALIDATED Structure
     *
     **/
    @SuppressWarnings("unused")
    protected void execCmd(ValidCmd vc) {
        // Just my counter
        int count2 = 0;

        // If we are doing something that we do not want to have processed by a
        // command plugin
        if ( true == vc.isNonPlugin ) {
            // Throw the command out the appropriate processor
            switch(vc.mainVerbOne) {
                 // Quit the program
                case 'Q' :
                {
                    // Ends the JVM at once, without waiting for any plugin still running.
                    System.exit(0);
                    break;
                }
                // End any in Progress command - can issue
                // additional commands after this has been
                // processed
                case '!' :
                {
                    // Only asks the running plugin to stop through its forced-end flag; when it
                    // actually stops is up to the plugin.
                    if ( null != currentCP) {
                        currentCP.setForcedEnd(true);
                    }

                    break;
                }

                // Pass on anything after the *
                // as input to to our console
                case '*' :
                {
                    // Send whatever is on the command line as an output command
                    // ie we put it back into the output stream

                    String temp = vc.savedCmd;
                    // The whole trimmed line, leading '*' included, is written out.
                    output(temp);
                }
                break;

                // Increment Last Display Mem command
                case '+' :
                {
                    doPlusMinus(true);
                }
                break;

                // Decrement Last Display Mem command
                case '-' :
                {
                    doPlusMinus(false);
                }
                break;

                // Command issued is an execute command - deal with it
                case 'E' :
                {
                    // The file name is the modifier, the first word after the verb, and the file
                    // runs to completion before this returns, so an exec inside an execute file
                    // finishes before the next line.
                    boolean problem = execExecuteCmd(vc.modifier);
                }
                break;

                // Any other non-plugin verb
                default:
                    {
                            boolean ret = false;
                            if( null != currentCP)
                                if ( true == currentCP.cpInProgress)  {
                                    // All we do is indicate that we were not seen
                                    doSingleOutput("\n Unable to execute " + vc.savedCmd +
                                            "\n .. last command still in progress\n");
                                    return;
                                }
                    }
                    break;

                }// switch vc.mainVerbOne
        }
        else { // Command is a plugin command

            // If there is a command in progress then we cannot do anything
            if(( null != currentCP ) && (true == currentCP.cpInProgress) )  {
                    // All we do is indicate that we were not seen
                    doSingleOutput("\n Unable to execute " + vc.savedCmd +
                                "\n .. last command still in progress\n");
                return;
            }

            Method method = null ;
            Class cls = null;
            CommandPlugin cp = null ;
            Object obj = null;

            // Get the plugin instance that handles this command
            cp = (CommandPlugin) commandPlugins.get(vc.pluginID) ;

            try  {
                // Only the class of the registered instance is used; each command gets a fresh
                // instance from newInstance below, which needs a public no-argument constructor.
                // getMethod with no parameter types finds only a public method taking no
                // arguments.
                cls = cp.getClass();

                // Just to prove we have the correct method present
                // we get a handle to the method of interest.
                method = cls.getMethod(vc.method);
            }
            catch (java.lang.NoSuchMethodException e) {
                // Under the GUI a missing method is not reported and the command is just dropped.
                if (false == runningUnderGUI)
                    doSingleOutput("\n ***** Error *****\n" +  " Expected method (" +
                        vc.method + ") not found in " + cls.getName() + "\n" +
                        " ***** Error *****\n");
                return;
            }

            try {
                // currentCP is replaced before start, so the in-progress check above and the '!'
                // command act on this newest plugin.
                currentCP = (CommandPlugin) cls.newInstance();
            }
            catch ( InstantiationException e) {
                    System.err.println(" InstantiationException");
            }

            catch ( IllegalAccessException e) {
                    System.err.println(" IllegalAccessException");
            }

            // Pass all necessary information into this new "child" process
            // So that it can start processing a command
            currentCP.setMethod(method);
            currentCP.setVerb(vc.mainVerb);

            currentCP.setParamString(vc.params);

            if ( null != vc.enhancersString) {
                   currentCP.setEnhancers(vc.enhancersString);
            }

            currentCP.setVerbModifier(vc.modifier);
            currentCP.setSeperator(vc.seperator);
            currentCP.setForcedEnd(false);
            currentCP.setTheDump(theDump);

            // This is where we add this instance of the DvConsole class as one
            // that is an Observer for the commandPlugin - ie it gets output
            // for the plugin and can write it to to "stdout"
            if ( false == runningUnderGUI) {
                // Every output the plugin reports reaches update on this console; under the GUI
                // the GUI receives it instead.
                currentCP.addObserverToResponse(this);
            }
            else {
                currentCP.addObserverToResponse(theGUI);
            }

            try {
                currentCP.start();
            } // End try
            catch (Exception e) {
                System.err.println("\n!!! Exception !!!");
            }
        }
    } // End of execCmd()



    /** Process commands in an execute file. <br>
     *  <br>
     * Open a file with the given name. For each line in the execute file, process the
     * line as if it were input from the user on the console. Also, output the line to the
     * console with lineno: before it.
     *
     * @param   fileName
     *            - The name of the file to open
     *
     * @return  always false
     *
     **/
    private boolean execExecuteCmd(String fileName) {

        boolean       endOfFile = false;
        boolean       retVal = false;
        BufferedReader br = null;
        String cmdLine;
        int counter = 0;
        // Note trim ensures that we handle white space in command
        // that we just spotted.
        String tempName = (null == fileName) ? "" : fileName.trim();

        output("Will try and execute " + tempName +"!");

        try {
            br = new BufferedReader(new FileReader(tempName));
        }
        catch (FileNotFoundException e) {
            output("File " + tempName + " not found");
        }

        // If we actually managed to open the file then do everything else
        if(null!=br) {

            while (false == endOfFile){

                try {
                    String ll = br.readLine();

                    // readLine returns null at end of file
                    cmdLine = (null == ll) ? null : preProcessInput(ll);

                    counter++;

                    output("\n Execute("+tempName+":" + counter + "): " + cmdLine + "\n");

                     // If have reached end of file then set flag else process the line
                     if (null == cmdLine) {
                        // Flag fact that reached end of file
                        endOfFile = true;
                     } else {    // We have a line to work with
                            // Lines get the same ~NAME substitution and validation as console
                            // input; a blank or invalid line is reported on stderr and the rest of
                            // the file still runs.
                            ValidCmd vc = validate(cmdLine);

                            // If the command we issued was in some way sensible
                              if (0 == vc.errorPos) {
                                // go and process it
                                 execCmd(vc);

                                  // Wait for current command plugin to finish
                                  while((null != currentCP) && ( true == currentCP.cpInProgress)) {
                                      try {
                                          // Each command must finish before the next line is read,
                                          // so later lines can rely on what earlier ones set up.
                                          Thread.sleep(500);  // Don't need to look too often
                                      }
                                      catch ( InterruptedException e) {
                                      }
                                  }
                              }
                              else {
                                //output error information
                                System.err.println("Error pos is" + vc.errorPos);
                                String firstLine = "Invalid Command - possible reasons:";
                                firstLine = firstLine + "\n An expected plugin was not found";

                                firstLine = firstLine + "\n .... what else ?????";
                                System.err.println(firstLine);
                            }
                      } // end of else
                }
                catch (IOException e) {
                    // A read error is treated as end of file.
                    endOfFile = true;
                }
            } // end while
            try {
                br.close();
            }
            catch (IOException e) {
            }
        }

        return retVal;
    } // end execExecuteCmd()


    /**
     * Executes a command and returns its output as an array of strings
     */
    protected static String[] execValidCmdToArray(String cmd) {
        // that is the most recently constructed console, so a DvConsole must exist before this is
        // called.
        return that.doExecValidCmdToArray(cmd);
    }

    /**
     * Runs the command in a child plugin, collecting its output into
     * outputVector instead of writing it out
     */
    private String[] doExecValidCmdToArray(String cmd) {

        // Prevent printing to output and get all output via observer call back
        outputVector = new Vector();
        // These fields are static, so while this runs every output() call from any command is
        // collected here rather than shown; concurrent calls would share one vector.
        useOutputVector = true;


        Method method = null ;
        Class cls = null;
        CommandPlugin cp = null ;
        Object obj = null;
        // The command must name a plugin command, since built-in verbs and invalid input keep
        // pluginID at -1. It does not wait for or change currentCP.
        ValidCmd vc = validate(cmd) ;

        // Get the plugin instance that handles this command
        cp = (CommandPlugin) commandPlugins.get(vc.pluginID) ;

        try  {
            cls = cp.getClass();

            // Just to prove we have the correct method present
            // we get a handle to the method of interest.
            method = cls.getMethod(vc.method);
        }
        catch (java.lang.NoSuchMethodException e) {
            System.out.println("***** Error *****\n" +  "Expected method " +
                vc.method + " not found in " + cls.getName() + "\n" +
                "***** Error *****\n");
            useOutputVector = false;
            outputVector = null;
            String[] ret = new String[1];
            ret[0] = "***ERROR***";
            return ret;
        }

        try {
            childCP = (CommandPlugin) cls.newInstance();
        }
        catch ( InstantiationException e) {
                System.err.println(" InstantiationException");
        }

        catch ( IllegalAccessException e) {
                System.err.println(" IllegalAccessException");
        }

        // Pass all necessary information into this new "child" process
        // So that it can start processing a command
        childCP.setMethod(method);
        childCP.setVerb(vc.mainVerb);

        childCP.setParamString(vc.params);

        if ( null != vc.enhancersString) {
               childCP.setEnhancers(vc.enhancersString);
        }

        childCP.setVerbModifier(vc.modifier);
        childCP.setSeperator(vc.seperator);
        childCP.setForcedEnd(false);
        childCP.setTheDump(theDump);

        // This is where we add this instance of the DvConsole class as one
        // that is an Observer for the commandPlugin - ie it gets output
        // for the plugin and can write it to the output vector
        childCP.addObserverToResponse(this);

        try {
            childCP.start();
        } // End try
        catch (Exception e) {
            System.err.println("\n!!! Exception !!!");
        }
       // Wait for the current command plugin to indicate that it has finished
        while( childCP.getInProgress() ) {
                // Blocks the caller, polling every 100 ms, until the child reports it has
                // finished; its output arrives meanwhile through update.
                try {
                        Thread.sleep(100);
                }
                catch ( InterruptedException e) {
                        System.err.println("\nInterruptedException");
                }
        }

        // Return to normal output
        useOutputVector = false;

        // Entries come back in the order the plugin reported them.
        String[] ret = new String[outputVector.size()];
        Enumeration e = outputVector.elements();
        int index = 0;

        while(e.hasMoreElements()) {
            ret[index] = (String)(e.nextElement());
            index++;
        }

        outputVector = null;

        return ret;
    }


    /**
     * Method which is called when a command plugin generates output
     * we simply write it to stdout ie the screen.
     *
     *@param obj  The Observable object that called the method
     *@param arg  The opaque objects that we recognize as elements
     *  User may send:
     *          1) An object in which case we call its toString method
     *          2) A string which we write as is
     *          3) A Vector in which case we recurse for each element!
     *          4) An array in which case we recurse for each element!
     */
    public void update(Observable obj, Object arg) {

        DvUtils.trace("Entry DvConsole:output", 0, false);

        // Locking on the reporting plugin writes concurrent notifications from it one at a time.
        synchronized(obj) {
            doSingleOutput(arg);
        }
        DvUtils.trace("Exit DvConsole:output", 0, false);
        return  ;
    }

    /**
     * Breaks up types that have specific meaning and outputs their individual contents
     */
    @SuppressWarnings("unused")
    private void doSingleOutput(Object arg) {
        // Vectors are flattened recursively, so nested vectors come out in element order.
        if (  arg instanceof Vector){
            Vector vect =  (Vector) arg;

            for (int i =0; i<vect.size(); i++) {
                doSingleOutput( vect.get( i));
            }
            return ;
        }
        else if((null != arg) && arg.getClass().isArray())  {
            Object arr =  arg;

            for (int i =0; i<Array.getLength(arr); i++) {
                doSingleOutput(Array.get(arr, i));
            }
            return;
        }
        if (  arg instanceof String){
            String theString =  (String) arg;
            output(theString);
        }
        else if(null != arg)  {
            // We have some string to try and output
            // So we call its method

            output(arg.toString() );
        }

        else { // We did not have a string to work with
            // A null item is shown as a marker rather than skipped.
            output(" --- null --- ");
        }
    }

    /**
     * Method to process + - command
     *
     * @param plus true if + command false if - command
     */

     private void doPlusMinus(boolean plus) {


      // If there is a previous position
      if ( null != lastMemCommandPosition) {
            // The stored position is hex text and the length a plain count: after "dis
            // mem(1000,32)", '+' builds "dis mem(1020,32)" and '-' builds "dis mem(fe0,32)".
            long lastAddr = DvUtils.hexToLong(lastMemCommandPosition);
            long newAddr;

            // Move the old address forwards or backwards by the last length
            if ( true == plus) {
                // Repeated '+' moves further only if the command run below records its new
                // position through setLastDisMem.
                newAddr = lastAddr + lastMemCommandLength;
            }
            else {
                newAddr = lastAddr - lastMemCommandLength;
            }

            // Construct the new command -
            String cmd = "dis mem(" +  Long.toHexString(newAddr) + "," + lastMemCommandLength + ")";

            // and ship it out
            doSingleOutput(cmd);

            // Attempt to process it
            execCmd(validate(cmd));
      }
      else {
            // There was no previous position
            doSingleOutput("\n No previous dis mem command found\n");
      }
    }

    /**
     *  Looks for string like ~THISONE and looks up a variable called
     *  THISONE then slots its contents into the string and passes it back.
     */
    private String preProcessInput(String in) {
        boolean endOfLine = false;
        boolean failure = false;
        // Temp starts off with a space - plays nicely with
        // substrings for ^ detector
        String temp = " ";
        String II = new String(in);
        String retval = " ";
        // Padding with a space at each end guarantees a delimiter after every name and keeps any
        // '~' at index 1 or later, so count below is 0 only when no '~' is left.
        String tempII = " " + II + " ";

        // Initial loop looks for strings like ~this in the string
        while(false==endOfLine) {
            int nextCount = tempII.length();
            int count = 0;
            int counter = 0;
            boolean ORflag = false;
            boolean startPoint = false;

             // Loop round finding the ~ if there is one
            for(count=tempII.length(); (count>0) && (false==startPoint);count--) {
                // Scanning runs from the right, so the last ~NAME is replaced first; each pass of
                // the while loop then rescans the whole string for the next '~'.
                if(tempII.charAt((count-1)) == '~') {
                    startPoint = true;

                    // Move on to try and find the end point within the rest of this parms
                    for(counter=count;(counter<nextCount) && (false == ORflag);counter++) {
                        // A name ends at a space, ',', '(', ')', '=' or '^'. '^' is on the list
                        // because each substituted value is preceded by '^', so in "~A~B" the name
                        // A stops where the value for B begins.
                        char c = tempII.charAt(counter);
                        if((c == ' ') || (c == ',') || (c == '(') || (c == ')') || (c == '=') || (c == '^'))
                                ORflag = true;
                    } // The second for


                    if(counter == count) {
                        System.err.println("bad bad bad");
                        endOfLine = true;
                        failure = true;
                    }
                    else {
                        //Remove from end to start - NOTE any trailing blanks are already removed
                        temp = tempII.substring(count,(counter-1));
                        String value = DvUtils.getValue(temp);

                        // One unknown name abandons all substitution, and the original input is
                        // returned unchanged with no partial replacement.
                        if(null==value) {
                            endOfLine = true;
                            failure=true;
                        }
                        else {
                            String tempII1 = tempII.substring(0,count-1);

                            String tempII2 = tempII.substring(count + temp.length());

                            // Replace ~name with ^value
                            tempII = tempII1 + "^" + value + tempII2;
                        }
                    }
                } // End if
            }  // End 1st for

                // If there is NO start point then we have no more ~this constructs
                if(count==0) {
                    endOfLine = true;
                }
        } // while(false=

        // At the end of the process - if we had a problem then return the original string
        if(true==failure) {
                return in;
        }

        // Now that we have processed ~thisone type strings we need to strip
        // out all the control characters -

        int loops;
        // Strip out every ^ marker
        for(loops=0;loops<tempII.length();loops++)
                if(('^') != (tempII.charAt(loops)))
                        retval += tempII.charAt(loops);

        // Whenever substitution succeeds every '^' is removed, even one typed by the user or
        // carried in a value, and even when the input held no ~NAME at all.
        return (retval.trim() );
    }


    protected static CommandPlugin getCurrentCP(){
        return currentCP;
    }

    protected static DvDump getCurrentDump(){
        return theDump;
    }



 /**
  * Returns the index of the current Address space
  */

    protected static int getCurrentAsIndex()
        { return currASIndex; }


    /**
    * Returns the index of the current Process
    */

    protected static int getCurrentProcessIndex()
         { return currProcessIndex; }


    /**
     * Returns the index of the current Thread
     */

    protected static  int getCurrentThreadIndex()
        { return currThreadIndex; }


    /**
     * Used by the Display command to Set the last DIS MEM position
     *
     * @param address Address passed to DIS MEM command
     * @param length The length of that command
     */


    protected static void setLastDisMem(String address, int length) {
        // The address is kept as hex text, since doPlusMinus parses it back with hexToLong.
        lastMemCommandPosition = address;
        lastMemCommandLength = length;
    }

   /**
    * Returns a reference to what used to be stdout
    */
    public static PrintStream getOriginal_output() {
        return original_output;
    }

   /**
    * Returns a reference to what used to be stderr
    */
    public static PrintStream getOriginal_error() {
        return original_error;
    }


}
