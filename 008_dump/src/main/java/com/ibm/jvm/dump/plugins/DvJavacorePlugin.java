package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvEnvData;
import com.ibm.jvm.dump.format.DvLoaded;
import com.ibm.jvm.dump.format.DvModule;
import com.ibm.jvm.dump.format.DvNativeFrame;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Command plugin that builds a javacore-style report from the accessed dump, with one section per
 * subcomponent. Every line is prefixed by a 15-character tag unless tags are off. All state is
 * static, so tags, verbose and the structures found by initStatics are shared by every instance
 * and persist between commands.
 */
public class DvJavacorePlugin extends CommandPlugin {

    /**
     * Lines collect here until outputFlush hands them to cpr and clears the vector. Nothing
     * reaches the user before a flush.
     */
    protected static Vector output = new Vector();
    protected static DvAddressSpace as = null;  
    /**
     * tags and verbose are changed only by the TAGS and VERBOSE commands and keep their values for
     * later commands.
     */
    private static boolean tags = true;         //tags are displayed by default
    private static boolean verbose = false;
    private static boolean DEBUG = false;
    private static boolean staticsInitialised = false;
    private static DvThread myThread = null;
    private static CTypeObject ee = null;
    private static CTypeObject jvm = null;
    private static CTypeObject dgData = null;
    private static CTypeObject xeData = null;
    private static CTypeObject stData = null;
    /** The instance running the current command: the static helpers flush to its cpr. */
    private static DvJavacorePlugin current = null;

    
    //  - constants etc
    private final static int TRUE = 1;
    private final static int FALSE = 0;
    
    /**
     * Kept as a long so that the mask is positive. As an int, 1 << 31 would be -2147483648.
     */
    private final static long DG_TRC_BUFFER_ACTIVE = 2147483648L;    /* (1 << 31) see DgTraceBuffer.flags field */
     
    /**
     * Each entry has five comma-separated fields. The last names the CMD_ method of this class
     * that handles the command. Every JAVACORE entry is repeated for JAVADUMP, so both words
     * behave the same.
     */
    private static String[] commandsSupported = new String[] {
                                             "JAVACORE,*,HELP,*,CMD_JavacoreHelp",           //list available commands
                                             "JAVACORE,*,TAGS,TAG,CMD_JavacoreTags",         //set TAGS parameter (true/false)
                                             "JAVACORE,*,VERBOSE,*,CMD_JavacoreVerbose",     //set VERBOSE parameter (true/false)
                                             "JAVACORE,*,SECTION,*,CMD_JavacoreSection",     //allow only a single section to be tested
                                             "JAVACORE,*,*,*,CMD_Javacore",                  //no parameter - anything else
                                             //and repeat each of the JAVACORE commands for JAVADUMP
                                             "JAVADUMP,*,HELP,*,CMD_JavacoreHelp",
                                             "JAVADUMP,*,TAGS,TAG,CMD_JavacoreTags",
                                             "JAVADUMP,*,VERBOSE,*,CMD_JavacoreVerbose",
                                             "JAVADUMP,*,SECTION,*,CMD_JavacoreSection",
                                             "JAVADUMP,*,*,*,CMD_Javacore",
                                             };

    public DvJavacorePlugin() {
        current = this;
    }

    /** Adds a line to the output, as the suffix plug-ins' sections do. */
    protected static void outputAdd(String line) {
        output.add(line);
    }

    public void CMD_JavacoreHelp() {
        output.add("\nHELP FOR USING JAVACORE\n=======================\n");
        output.add("These are the currently supported commands:\n");
        output.add("JAVACORE HELP               - this information.");
        output.add("JAVACORE TAGS true|false    - turn the tags ON or OFF.");
        output.add("JAVACORE                    - produce a Javacore.");
        output.add("JAVACORE SECTION xx         - produce Javacore for named section.");
        output.add("JAVACORE VERBOSE true|false - set verbose mode on|off");
        output.add("JAVACORE SECTION xx         - produce Javacore for named section.");
        output.add(" ");
        output.add("NB - all commands may also be entered as JAVADUMP...");
        output.add(" ");
        returnControl();
    } // end JavacoreHelp method

    public void CMD_JavacoreTags() { 
        String usageError = "Usage error:\n   Javacore tags true|false";
        
        if (noDumpAccessed()) {
            output.add(" ");
            returnControl();
            return;
        }        
        if (paramString == null) {
            output.add(usageError);
            returnControl();
            return;
        }
        
        //so now set the tags boolean based on the parameter value
        if (paramString.toUpperCase().equals("TRUE")) {
            // Only TRUE or FALSE, in any case, change tags. Any other value leaves it unchanged
            // and prints the usage text.
            tags = true;
            output.add("\nJavacore tags have been turned ON\n");
            returnControl();
            return;
        } else if (paramString.toUpperCase().equals("FALSE")) {
            tags = false;
            output.add("\nJavacore tags have been turned OFF\n");
            returnControl();
            return;
        } else {
            output.add(usageError);
            returnControl();
            return;
        }
    } // end JavacoreTags method

    public void CMD_JavacoreVerbose() {
        String usageError = "Usage error:\n   Javacore verbose true|false";
        
        if (noDumpAccessed()) {
            output.add(" ");
            returnControl();
            return;
        }        
        if (paramString == null) {
            output.add(usageError);
            returnControl();
            return;
        }
        
        //so now set the verbose bolean based on the parameter value
        if (paramString.toUpperCase().equals("TRUE")) {
            // Same rule as for tags: only TRUE or FALSE, in any case, change verbose.
            verbose = true;
            output.add("\nJavacore verbose mode has been turned ON\n");
            returnControl();
            return;
        } else if (paramString.toUpperCase().equals("FALSE")) {
            verbose = false;
            output.add("\nJavacore verbose mode has been turned OFF\n");
            returnControl();
            return;
        } else {
            output.add(usageError);
            returnControl();
            return;
        }
    } // end JavacoreVerbose method

    
    public void CMD_JavacoreSection() {        
        if (noDumpAccessed()) {
            output.add(" ");
            returnControl();
            return;
        }
       
        //the following code is a hack
        //we need static objects etc which can only be built later on
        //as the pointer in the parent is null at the time by CMD_ methods are invoked
        if (staticsInitialised == false) initStatics();       
        // jvm == null stops the command before any section runs, because every section reads
        // through jvm or the structures found from it.
        if (jvm == null) {
            output.add("*** Error: unable to locate jvm structure");
            returnControl();
            return;
        }
        
        //system type 4 is a z/OS dump
        if (theDump.getSystemType() == 4) {
            output.add(" ");
            output.add("-------------------------------------------------------------------------------");
            output.add("In this version of the dump formatter, Javacore/Javadump commands are not");
            output.add("supported when working with z/OS dumps.");
            output.add("-------------------------------------------------------------------------------");
            output.add(" ");
            returnControl();
            outputFlush();
            return;
        }
       
        if (paramString == null) {
            output.add("Usage Error: No javacore section specified, expected:");
            output.add("   Javacore section TITLE|XHPI|CI|DC|DG|ST|XE|LK|XM|CL|END");
            returnControl();
            return;
        }
      
        // Section names match in any case. LK and CL first ensure the heap traversal, because both
        // read its results.
        if (paramString.toUpperCase().equals("TITLE")) {
          //TITLE section
            if (!suffixSection("TITLE")) doTITLESection();
        } else if (paramString.toUpperCase().equals("XHPI")) {
          // === XHPI SECTION =========================================================================================================     
            if (!suffixSection("XHPI")) doXHPISection();
        } else if (paramString.toUpperCase().equals("CI")) {
          // === CI SECTION =========================================================================================================
            if (!suffixSection("CI")) doCISection();
        } else if (paramString.toUpperCase().equals("DC")) {
          // === DC SECTION =========================================================================================================
            if (!suffixSection("DC")) doDCSection();
        } else if (paramString.toUpperCase().equals("DG")) {
          //=== DG Routine Section ==================================================================================================
            if (!suffixSection("DG")) doDGSection();          
        } else if (paramString.toUpperCase().equals("ST")) {
          // === ST SECTION ========================================================================================================  
            if (!suffixSection("ST")) doSTSection();
        } else if (paramString.toUpperCase().equals("XE")) {
          // === XE SECTION ========================================================================================================
            if (!suffixSection("XE")) doXESection();
        } else if (paramString.toUpperCase().equals("LK")) {
          // === LK SECTION ===========================================================================================  
            ensureHeapsTraversed();
            if (!suffixSection("LK")) doLKSection();
        } else if (paramString.toUpperCase().equals("XM")) {
          // === XM SECTION =========================================================================================================
            if (!suffixSection("XM")) doXMSection();
        } else if (paramString.toUpperCase().equals("CL")) {
          //CL (classes) section
            ensureHeapsTraversed();
            if (!suffixSection("CL")) doCLSection();
        } else if (paramString.toUpperCase().equals("END")) {
        // === END SECTION =======================================================================================================
            if (!suffixSection("END")) doENDSection();
        } else {
          //GIGO
            output.add("Usage Error: Javacore section \""+paramString+"\" not recognised, expecting:");
            output.add("   Javacore section TITLE|XHPI|CI|DC|DG|ST|XE|LK|XM|CL|END");
            returnControl();
            return;
        }
        // Each single section ends with this dashed line. CMD_Javacore does not add it, since END
        // prints its own closing lines.
        printWithTag("NULL","---------------------------------------------------------------");
        returnControl();
    } // end JavacoreSection method   
   
    /*
     *  This method implements the JAVACORE command
     */
    public void CMD_Javacore() {
        output.add("\nProduce a Javacore...\n");
        
        if (noDumpAccessed()) {
            output.add(" ");
            returnControl();
            return;
        }
       
        //the following code is a hack
        //we need static objects etc which can only be built later on
        //as the pointer in the parent is null at the time by CMD_ methods are invoked
        if (staticsInitialised == false) initStatics();       
        if (jvm == null) {
            output.add("*** Error: unable to locate jvm structure");
            returnControl();
            return;
        }
        
        //system type 4 is a z/OS dump
        if (theDump.getSystemType() == 4) {
            output.add(" ");
            output.add("-------------------------------------------------------------------------------");
            output.add("In this version of the dump formatter, Javacore/Javadump commands are not");
            output.add("supported when working with z/OS dumps.");
            output.add("-------------------------------------------------------------------------------");
            output.add(" ");
            outputFlush();
            returnControl();
            return;
        }
       
        // Traversal runs before TITLE so that its progress lines come before the report.
        ensureHeapsTraversed();
        
        //first do the TITLE section
        if (!suffixSection("TITLE")) doTITLESection();  
        if (!suffixSection("XHPI")) doXHPISection();
        if (!suffixSection("CI")) doCISection();
        if (!suffixSection("DC")) doDCSection();
        if (!suffixSection("DG")) doDGSection(); 
        if (!suffixSection("ST")) doSTSection();
        if (!suffixSection("XE")) doXESection();
        if (!suffixSection("LK")) doLKSection();
        if (!suffixSection("XM")) doXMSection();
        if (!suffixSection("CL")) doCLSection();
        // END prints the END OF DUMP line, so it stays last.
        if (!suffixSection("END")) doENDSection();
        returnControl();

    
    } // end Javacore method   
    
    
    
    /**
     * Runs the section of the plug-in serving the dump's suffix (DvJavacoreSov for "sov") when
     * one has it, and returns false when none has.
     */
    private boolean suffixSection(String name) {
        Vector plugins = DvUtils.findMethodForCurrentSuffix("do" + name + "Section", new Class[0]);
        if (plugins == null || plugins.size() != 2) return false;
        try {
            ((Method) plugins.get(1)).invoke(plugins.get(0));
        } catch (Exception e) {
            output.add("*** Exception in the " + name + " section: " + e);
            outputFlush();
        }
        return true;
    }

    private void initStatics() {
    /*
     *  This method sets up the static objects which we use in building the Javacore
     *  
     */
       
        if (noDumpAccessed()) return;
        // Set before the lookups, so this runs at most once per class load. If jvm comes back
        // null, later commands skip initStatics and stop at their jvm == null check.
        staticsInitialised = true;
        
        as = (DvAddressSpace)DvUtils.getAPT(theDump,"A");
        myThread = (DvThread)DvUtils.getAPT(theDump,"T");

        
        // The execenv of the thread from getAPT("T") anchors every lookup. jvm comes from its jvmP
        // field, and the DG, XE and ST data come from fields under jvm.
        ee = new CTypeObject("execenv", myThread.eeAddress(), as);
        jvm = ee.getField("jvmP").deReference();
        dgData = jvm.getField("facade.dg.dataP").deReference("DgData");
        xeData = jvm.getField("facade.xe.dataP").deReference("XeData");
        stData = jvm.getField("facade.st.dataP").deReference("STGlobal");    
        
        // A null dgData, xeData or stData is only reported here; initialisation still completes.
        if (dgData == null) output.add( "*** dgData is NULL ***");
        if (xeData == null) output.add( "*** xeData is NULL ***");
        if (stData == null) output.add( "*** stData is NULL ***");
        outputFlush();
    }

    
    
    private void ensureHeapsTraversed() {
    /*
     * Ensure that the heaps have already been traversed.
     */
    if (DvObjectsCommands.heapsAlreadyTraversed() == false) {
        // dis os runs only when heapsAlreadyTraversed reports no earlier traversal.
        output.add("\nJavacore is traversing heaps... please wait");
        output.add("(This is because you had not yet run display objects.)\n");
        outputFlush();
        DvConsole.execValidCmdToArray("dis os");
        
    }
        
    }

    
    private long getLoaderFromClass(long clazzAddr) {
        // Returns -1 when the address is outside the dump or the class or loader field cannot be
        // formatted. A failed pointer read gives 0 instead.
        long ldrAddr = -1;
   
        DvAddress cAddr = as.createAddress(clazzAddr);
        String className = "Hjava_lang_Class";
        if (DvUtils.checkAddressInDump(cAddr,as) == true) {
            CTypeObject aClass = DvUtils.formatAddrAsType(as,cAddr,className);
            if (aClass != null) {
                CTypeObject theLoader = aClass.getField("obj.mirrored_data.loader");
                if (theLoader != null) {
                    ldrAddr = readPtrAsLong(theLoader);
                }
            }
        }
        
        
    return ldrAddr;    
    }
   
    
    
    private void doTITLESection() {
    /*
     *  This method formats the TITLE section of the Javacore
     */
    try {
        newSection("TITLE");
           
        //signal received line
        String textSignalReceived = null;
        try {
            // A signal number of 0 is shown as not available. The catch also covers dgData being
            // null, which initStatics only reports.
            int signal = readAnInt(dgData.getField("signalNumber"));
            textSignalReceived = "signal "+signal+" received";
            if (signal == 0) textSignalReceived = "signal received not available in dump";
        } catch (Exception e) { 
            textSignalReceived = "signal received not available in dump";
        }

	    printWithTag("1TISIGINFO",textSignalReceived);


        //date line
        String dateText = null;
        try {
            dateText = getCStringFromPtr(dgData.getField("signalTime"));
            // getCStringFromPtr returns null for a null pointer, so equals throws here. The catch
            // then gives the same text as an empty string.
            if (dateText.equals("")) dateText = "<not available in dump>"; //if zero length returned
        } catch (Exception e) {
            dateText = "<not available in dump>";
        }
        printWithTag("1TIDATETIME","Date:                 "+dateText);

        //file name section
        //(NOT PRESENTLY EVEN LOOKED AT)
        printWithTag("1TIFILENAME","Javacore filename:    <simulated javadump>");
        

    } catch (Exception e) {
        output.add("*** Unexpected exception received in doTITLESection ");
        output.add("    "+e.getMessage());
        outputFlush();
        e.printStackTrace();
    }
    outputFlush();
    
    }  //end of doTITLESection method
    
    
    
    private void doXHPISection() {
    /*
     *  This method formats the XHPI section of the javacore
     * 
     */
        newSection("XHPI");
        printWithTag("NULL"," ");                                                        
        printWithTag("2HXENVVARS","Environment Variables");                                             //# environment vars
        printWithTag("NULL","---------------------");                                                    
        // null means DIS PROC gave no lines between the environment heading and the loaded-data
        // heading, or the first such line said there was no loaded information.
        String[] envVars = getEnvVarsFromDump();   
        if (envVars == null) {
            printWithTag("3HXNOENVVARS","UNSUPPORTED: No environment variables in this dump");
        } else {
            if (envVars[0].indexOf("No loaded information for this process") == -1) {           
                //i.e. we have something to display
                for (int i=0;i<envVars.length;i++) {
                    printWithTag("3HXENVVAR",envVars[i]);
                }
            } else {
                //we have something from getEnvVarsFromDump which is NOT the env vars - as there are none
                printWithTag("3HXNOENVVARS","UNSUPPORTED: No environment variables in this dump");
            }
        }

        
        //loaded modules (only present in processes dump)         
        printWithTag("NULL"," ");
        printWithTag("1XHLOADEDLIBS","Loaded Libraries (sizes in bytes)");                // #Shared libraries
        printWithTag("NULL","----------------");
        DvLoaded loadedData = null;
        DvProcess[] processes = as.getProcesses();
        for (int pCount=0;pCount< processes.length;pCount++) {
            // Each process in the address space gets its own block of library lines. An exception
            // for one process is reported, and the loop goes on to the next.
            try {
                //note that *all* the following only work in processes dumps, polling as they do list of loaded modules
                boolean caughtError = false;
                // An unsupported getLoaded() throws an Error. An Error is not an Exception and
                // would escape the catch at the bottom, so it is caught here and reported for this
                // process only.
                try {
                    loadedData = processes[pCount].getLoaded();
                } catch (Error e) {
                    caughtError=true;
                }
                
                if (caughtError == true) {
                    printWithTag("2XHNOLIBS","UNSUPPORTED: Unsupported function DvProcess.getLoaded()");
                } else {
                //caughtError == false
                    if (loadedData != null) {                                                                                               //only if processes in dump  
                        DvModule[] modules = loadedData.getModules();                                                                   
                        for (int mCount=0;mCount<modules.length;mCount++) {                                         //for each module   
                            // Names are cut at the first character outside truncateAtIllegalChar's
                            // set. A name whose first character is outside that set prints as
                            // <ERROR>.
                            printWithTag("2XHLIBNAME",truncateAtIllegalChar(modules[mCount].name()));                      //  list name                                                        
                            //module size is only available in processes dump
                            if (modules[mCount].moduleSize == 0L) {                               //  if not size
                                printWithTag("3XHNOLIBINFO","    filesize    : unknown");                                         //  list size                                                                           
                            } else {                                                                      
                                printWithTag("3XHLIBSIZE","    filesize    : "+modules[mCount].size());                                         //  list size                                                                           
                            }                                                                             
                            printWithTag("3XHLIBSTART","    start addr  : 0x"+Long.toHexString(modules[mCount].address().getAddressAsLong()));           //  list start address   
                        } //next module                                                                                                
                    } else {
                        //here loadedData was null
                        printWithTag("2XHNOLIBS","No loaded information for process "+processes[pCount].id());
                    }
                }            
            } catch (Exception e) {
                output.add("*** Error: Unexpected exception in doXHPISection()");
                outputFlush();
                e.printStackTrace();
            }
        }
        
        // === END OF XHPI SECTION =================================================================================================
        printWithTag("NULL"," ");
        outputFlush();
        
        
    } // end XHPI section
    
    
    
    private void doCISection() {
    /*
     *  This method formats the CI section of the Javacore
     */
    newSection("CI");
    DvEnvData theEnvData = null;  
    DvProcess cProcess = null;
        //(note that it is necessary to wrap the call to 'getCurrentProcess()'
        //in a try/catch block as this function is not supported by the deprecated
        //DvDumpZOS class on which we run if a z/OS dump is in use.
        try {
            cProcess = as.getCurrentProcess();
        } catch (Error e) {
            printWithTag("NULL","UNSUPPORTED: Unsupported function DvAddressSpace.getCurrentProcess()");
            outputFlush();
            //just return NULL for cProcess
            cProcess = null;
        }
        //need the env data for some fields
        //note that we only display 'blank' values, and use '<not yet available>' for unsupported fields... 
        try {
            // The Java home, DLL directory and classpath lines read theEnvData only under a
            // cProcess != null test.
            if (cProcess != null) theEnvData = cProcess.getEnvData();
        
            //note that we need the environment args array for several elements
            String[] vars = getEnvVarsFromDump();
        
            //sometimes jvm.fullVersion points to garbage
            CTypeObject fv = jvm.getField("fullVersion");
            String versionValue = null;
            // A DvAddressException while reading fullVersion falls back to the version in the
            // process environment data.
            try {
                versionValue = getCStringFromPtr(fv);
            } catch (DvAddressException dae) {
                //if this fails, we're very very stuck!
                versionValue = (theEnvData == null) ? null : theEnvData.javaVersion();
                if (versionValue != null) versionValue = versionValue.trim();
                if ((versionValue == null) || (versionValue.equals(""))) versionValue = "<version not available>";
            }
        
            printWithTag("1CIJAVAVERSION",versionValue);
   
            int jvmStandalone = 0;  //standalone JVMS
            int jvmMajMid = 1;      // major and middleware JVMs
            int jvmLo = 2;
            String jvmModeText = "";
            // Mode 0 prints standalone, 1 prints master and 2 prints worker. Any other value,
            // including -1 from a failed read, leaves the text empty and gives "Running as a
            // JVM".
            int jvmMode = readAnInt(jvm.getField("mode"));
            if (jvmMode == jvmStandalone) {
                jvmModeText = "standalone";
            } else if (jvmMode == jvmMajMid) {
                jvmModeText = "master";
            } else if (jvmMode == jvmLo) {
                jvmModeText = "worker";
            }   
            printWithTag("1CIRUNNINGAS","Running as a "+jvmModeText+" JVM");
        
            if (cProcess != null) {
                //note - command line only available if dump is of a process
                if (vars != null) {
                    //now check if we can get the Command line from environment args
                    //(this is probably NOT very sensible)
                    String cmdLine = null;
                    // The loop does not stop at a match, so the last IBM_JAVA_COMMAND_LINE entry
                    // wins. "IBM_JAVA_COMMAND_LINE=java -Xmx64m Foo" prints "java -Xmx64m Foo".
                    for (int temp=0;temp<vars.length;temp++) {
                         if (vars[temp].startsWith("IBM_JAVA_COMMAND_LINE=")) {
                             cmdLine=vars[temp].substring("IBM_JAVA_COMMAND_LINE=".length());
                         }
                    }
                    if (cmdLine != null) {
                        printWithTag("1CICMDLINE",cmdLine);
                    } else {
                        printWithTag("1CICMDLINE","<not present in dump>");
                    }
                } else {
                    //if there is no environment variable array
                    printWithTag("1CICMDLINE","<not supported in dump>");
                } //if var != null
                       
            } else {
                printWithTag("NULL","UNSUPPORTED: Unable to display Java commandline");
            }
                        
            if (cProcess != null) {
                //note - java home only available if dump is of a process
                //NOTE - possible JNIENV error here - <<<< appears as Java home
                String javaHome = theEnvData.javaHomeDir().trim();
                outputFlush();
                if ((javaHome == null) ||
                    (javaHome.startsWith("<<<<")) ||
                    (javaHome.equals("Not available"))) {
                
                    javaHome = "<not present in dump>";
                    printWithTag("1CIJAVAHOMEDIR","Java Home Dir:   "+javaHome);    
                    } else {
                        printWithTag("1CIJAVAHOMEDIR","Java Home Dir:   "+javaHome);
                    }
                } else {
                    printWithTag("NULL","UNSUPPORTED: Unable to display Java Home");
                }
            
            if (cProcess != null) {
                //note - java dll dir only available if dump is of a process
                String javaDllDir = theEnvData.javaDllDir().trim();
          
                if ((javaDllDir == null) ||
                    (javaDllDir.startsWith("<<<<")) ||                   //catch JNIENV errors
                    (javaDllDir.equals("Not available"))) {
                    javaDllDir = "<not present in dump>";
                }
                printWithTag("1CIJAVADLLDIR","Java DLL Dir:    "+javaDllDir);
            } else {
                printWithTag("NULL","UNSUPPORTED: Unable to display Java DLL directory");
            }
            printWithTag("1CISYSCP","Sys Classpath:   <not yet available>");
            if (cProcess != null) {
                //note - user classpath only available if dump is of a process
                String usrCp = theEnvData.classpath().trim();
                if ((usrCp == null) ||
                    (usrCp.startsWith("<<<<")) ||                 //catch JNIENV errors
                    (usrCp.equals("Not available"))) {
                    usrCp = "<not present in dump>";
                }
                printWithTag("1CIUSRCP","User Classpath:  "+usrCp);
            } else {
                printWithTag("NULL","UNSUPPORTED: Unable to display User Classpath");
            }
        
            printWithTag("1CIUSERARGS","UserArgs:");
            printWithTag("2CIUSERARG","          <not yet available>");
            printWithTag("NULL","");
            printWithTag("1CIJVMMI","JVM Monitoring Interface (JVMMI)");
            printWithTag("NULL","------------------------");
            printWithTag("NULL","<not yet available>");
            printWithTag("NULL","");
            outputFlush();
        } catch (Exception e) {
            output.add("*** Error: unexpected exception received in doCISection");
            outputFlush();
            e.printStackTrace();
        }

    } // end CI section
    
    private void doDCSection() {
        newSection("DC");
        // fake dc section
        printWithTag("1DCNOTANAL","DC dump routine analysis not complete.");
        printWithTag("NULL"," "); 
        
        //trying to walk the JvmDataHeader in jvm.facade.dc
        //but not actually very successfully!
        //try to print out version and a few other interesting bits and pieces anyway
        
        CTypeObject dc = jvm.getField("facade.dc");
        CTypeObject dcLen = dc.getField("header").getField("length");
        int ptrAdjust = 0;
        // ptrAdjust is the pointer size of the dumped system: 8 bytes on 64-bit, 4 otherwise.
        if (DvUtils.is64BitSystem(theDump.getArchitecture()) == true) {
            ptrAdjust = 8;
        } else {
            ptrAdjust = 4;
        }
        long addrDc = dc.getAddr();
        int len = readAnInt(dcLen);
        try {
            // Reads the pointer held in the last ptrAdjust bytes of the dc block, where len is its
            // header length. With a length of 0x40 on a 32-bit dump, it reads at addrDc+0x3C. That
            // value is then used as the address of a JvmDataHeader.
            long addrDcLenPtr = as.readPointer(as.createAddress(addrDc+len-ptrAdjust)).getAddressAsLong();
            
            CTypeObject dcLenPtr = new CTypeObject("JvmDataHeader",as.createAddress(addrDcLenPtr),as);    
            CTypeObject eyeCatcher = dcLenPtr.getField("eyecatcher");
            CTypeObject thisLength = dcLenPtr.getField("length");
            CTypeObject HeaderVersion = dcLenPtr.getField("version");
            CTypeObject HeaderModification = dcLenPtr.getField("modification");
            int eye = readAnInt(eyeCatcher);
            int hlen = readAnInt(thisLength);
            int vers = readAnInt(HeaderVersion);
            int mod = readAnInt(HeaderModification);
            
            // The eye catcher int is split low byte first. On a little-endian dump that is already
            // memory order: bytes 'A','B','C','D' read as 0x44434241 and give "ABCD". On
            // big-endian the same bytes read as 0x41424344 and come out as "DCBA", so the swap
            // below restores memory order.
            byte[] eyeB = new byte[5];
            eyeB[0] = (byte) (eye & 0xFF);
            eyeB[1] = (byte) ((eye & 0xFF00) >> 8);
            eyeB[2] = (byte) ((eye & 0xFF0000) >> 16);
            eyeB[3] = (byte) ((eye & 0xFF000000) >> 24);
            eyeB[4] = 0;    /*null terminator */
            
            // Reverses the four character bytes; the terminator in eyeB[4] stays in place.
            if (DvUtils.isBigEndian(theDump.getArchitecture()) == true) {
                byte temp = eyeB[0];
                eyeB[0] = eyeB[3];
                eyeB[3] = temp;
                temp = eyeB[1];
                eyeB[1] = eyeB[2];
                eyeB[2] = temp;
            }       
            String eyecatcher = new String(eyeB,"US-ASCII");
            printWithTag("1DCHEADEREYE","Header eye catcher  "+ eyecatcher);
           printWithTag("1DCHEADERLEN","Header length       "+ hlen);
           printWithTag("1DCHEADERVER","Header version      "+ vers);
           printWithTag("1DCHEADERMOD","Header modification "+ mod);
           
           printWithTag("1DCINTERFACE","<not yet available>");
           printWithTag("1DCARRAYINFO","<not yet available>");      
        } catch (Exception e) {
            outputFlush();
            System.out.println("*** Unxpected Exception in doDCSection()");
            e.printStackTrace();
        }
        outputFlush();
    
    } // end DC section
    
    
    
    private void doDGSection() {
    int generations=0;
    long listenerAddr=0L, ptrVal=0L;
    boolean listenerDone;
    boolean isVerbose = DvJavacorePlugin.verbose;
    boolean traceOn;
    
  //*************** JAVACORE********************************************************************
    newSection("DG");
    
    try {
        
        traceOn = false;                                                                                    //  assume we are not tracing                 
        
        String traceEnabledText = "Trace Enabled: "+boolFieldToString(dgData.getField("traceEnabled"),"Yes","No");
        printWithTag("1DGTRCENABLED",traceEnabledText);
        // traceOn becomes true when either traceEnabled or traceActive is non-zero. It only
        // decides whether the internal/external line prints outside verbose mode.
        if (traceEnabledText.endsWith("Yes")) traceOn = true;                               //  trace enabled                                
        
        
        String traceActivatedText = "  " + boolFieldToString(dgData.getField("traceActive"),"Trace activated","[Trace NOT activated]");
        // In this section every negative text is wrapped in '[' and no positive text contains one.
        // The indexOf("[") tests rely on this so that negatives are printed only in verbose mode.
        // A new message pair must keep the bracket on the false text only.
        if ((traceActivatedText.indexOf("[") == -1) || (isVerbose == true)) {
            printWithTag("2DGTRCACTIVATE",traceActivatedText);                                  //  trace activated                                      
        }
        if (traceActivatedText.indexOf("[") == -1) traceOn = true;
        
        
        String traceTerminateText = "  " + boolFieldToString(dgData.getField("traceTerminate"),"Trace terminated","[Trace NOT terminated]");
        if ((traceTerminateText.indexOf("[") == -1) || (isVerbose == true)) {
            printWithTag("2DGTRCTERMINATE",traceTerminateText);                                 //  trace terminate                                     
        }
        
        
        
        // -1 is readAnInt's failure value, so it is reported as an error. A value of 0 is shown
        // only in verbose mode.
        int traceSuspend = readAnInt(dgData.getField("traceSuspend"));
        if (traceSuspend == -1) {
            printWithTag("2DGTRCSUSPEND","  ***Error reading Trace suspend flags***");                                     //  trace suspend flags
        } else if (traceSuspend != 0){
            printWithTag("2DGTRCSUSPEND","  Trace suspend flags:0x"+Long.toHexString(traceSuspend));                                     //  trace suspend flags        
        } else if (isVerbose == true) {
            printWithTag("2DGTRCSUSPEND","  [Trace suspend flags: ZERO]");                                     //  trace suspend flags                    
        }
        
        
        String traceJVMInitText = "  " + boolFieldToString(dgData.getField("traceInitSpec"),"Initialization traced","[Initialization NOT traced]");
        if ((traceJVMInitText.indexOf("[") == -1) || (isVerbose == true)) {
            printWithTag("2DGTRCJVMINIT",traceJVMInitText);                                         //  initialization traced?               
        }                                                        
        
        
        if (traceOn == true || isVerbose == true) {
            // Gives "External" or "Internal" by prefixing "Ex" or "In" to "ternal".
            printWithTag("2DGTRCTYPE","  Trace: "+boolFieldToString(dgData.getField("externalTrace"),"Ex","In")+"ternal");        //  external trace?                                             
        }
        
        
        // Each name field is read twice: once to test for a null pointer and once to print.
        if (getCStringFromPtr(dgData.getField("traceFilename")) != null) {
            printWithTag("2DGTRCFILE","  Filename: " + getCStringFromPtr(dgData.getField("traceFilename")));                                                         //  trace filename                                                   
        } else {
            if (isVerbose == true) printWithTag("2DGTRCFILE","  [Filename: null]");                                                         //  trace filename                                                   
        }
        
        
        int lostCount = readAnInt(dgData.getField("lostRecords"));
        if (lostCount != 0) {
            printWithTag("2DGTRCLOST","  Number of lost trace records: " + lostCount);                                                           //  lost count                              
        } else if (isVerbose == true) {
            printWithTag("2DGTRCLOST","  [Number of lost trace records: 0]");                                                           //  lost count                              
        }
        
        
        int wrapTrace = readAnInt(dgData.getField("traceWrap"));
        if (wrapTrace != 0) {
            printWithTag("2DGTRCFILEWRAP","  Maximum file size: " + wrapTrace);                                                                     //  wrap trace                                  
        } else if (isVerbose == true) {
            printWithTag("2DGTRCFILEWRAP","  [Maximum file size: 0]");                                                                     //  wrap trace                                  
        }
        
        
        String nextGenLetter = "";
        String combination = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        generations = readAnInt(dgData.getField("traceGenerations"));
        int temp = readAnInt(dgData.getField("nextGeneration"));
        // nextGeneration is an index into combination: 0 to 9 give digits and 10 to 35 give
        // letters, so 10 gives "A". Any other value, including -1 from a failed read, makes
        // substring throw, and the catch at the end skips the rest of the section.
        nextGenLetter = combination.substring(temp,temp+1);
        if (generations != 0) {
	        printWithTag("2DGTRCGENERATE","  Number of trace generations: " + generations);          //  generations
	        printWithTag("2DGTRCNEXTGEN","  Next trace generation: "+nextGenLetter);               //  next generation 
        } else if (isVerbose == true) {
            printWithTag("2DGTRCGENERATE","  [Number of trace generations: 0]");          //  generations
	        printWithTag("2DGTRCNEXTGEN","  [Next trace generation: "+nextGenLetter+"]");      //  next generation 
        }
        
        
        if (getCStringFromPtr(dgData.getField("traceFileSpec")) != null) {
            String propRef = getCStringFromPtr(dgData.getField("traceFileSpec"));
            printWithTag("2DGTRCPROPS","  Property filename: " + propRef);                      //  trace file specification
        } else if (isVerbose == true) {
            printWithTag("2DGTRCPROPS","  [Property filename: null]");                      //  trace file specification  
        }
        
        
        
        // Testing the pointer gives the same result as the null tests on getCStringFromPtr, which
        // returns null only for a null pointer.
        if (readPtrAsLong(dgData.getField("traceBufferSpec")) != 0L) {                                    //  buffer specification
            printWithTag("2DGTRCBUFFERS","  Buffer specification: " + getCStringFromPtr(dgData.getField("traceBufferSpec")));
        } else if (isVerbose == true) {
            printWithTag("2DGTRCBUFFERS","  [Buffer specification: null]");
        }        
        
        CTypeObject dgTraceBuffer = dgData.getField("traceGlobal");
        ptrVal = readPtrAsLong(dgTraceBuffer);
        if (ptrVal != 0L) {                                                                   //  trace global
            // The chain is followed through globalNext until a zero pointer. A failed read also
            // returns 0 and ends the walk at that point.
            int allocBuffCount = 0;
            int usedBuffCount = 0;
            //walk the global chain of trace buffers
            while (readPtrAsLong(dgTraceBuffer) != 0L) {
                allocBuffCount++; 
                long buffFlags = readAnInt(dgTraceBuffer.deReference("DgTraceBuffer").getField("flags"));             //  in use flag
                // readAnInt's int is sign-extended when widened to long. For example, flags
                // 0x80000000 become 0xFFFFFFFF80000000. The AND with the mask still leaves
                // 0x80000000, which is non-zero, so that buffer counts as in use.
                if ((buffFlags & DG_TRC_BUFFER_ACTIVE) != 0 ) usedBuffCount++;                                       //  increment used buffer count 
                dgTraceBuffer = dgTraceBuffer.deReference("DgTraceBuffer").getField("globalNext");
            }
            printWithTag("2DGTRCBUFALLOC","  Buffers allocated: " + allocBuffCount);                                              //  print allocated buffer count
            printWithTag("2DGTRCBUFUSED","  Buffers in use:    " + usedBuffCount);                                                 //  print in use buffer count    
        } else if (isVerbose == true) {
            printWithTag("2DGTRCBUFALLOC","  [Buffers allocated: 0]");                                              //  print allocated buffer count
            printWithTag("2DGTRCBUFUSED","  [Buffers in use:    0]");                                                 //  print in use buffer count     
        }
        
        
        
        
        
        if (getCStringFromPtr(dgData.getField("exceptFilename")) != null) {
            printWithTag("2DGTRCEXCEPTFN","  Exception filename: " + getCStringFromPtr(dgData.getField("exceptFilename")));                            // exception filename (may be null)                 
        } else if (isVerbose == true) {
            printWithTag("2DGTRCEXCEPTFN","  [Exception filename: null]");                            // exception filename (may be null)                 
        }
        
        int exceptWrap = readAnInt(dgData.getField("exceptTraceWrap"));
        if (exceptWrap != 0) {
            printWithTag("2DGTRCEXCPTMAX","  Maximum exception file size: " + exceptWrap);                              //  Maximum exception file size                               
        } else if (isVerbose == true) {
            printWithTag("2DGTRCEXCPTMAX","  [Maximum exception file size: 0]");                              //  Maximum exception file size                                                        
        }
        
        if (getCStringFromPtr(dgData.getField("stateFilename")) != null) {
            printWithTag("2DGTRCSTATEFN","  State filename: " + getCStringFromPtr(dgData.getField("stateFilename")));                                  // state filename (may be null)                     
        } else  if (isVerbose == true) {
            printWithTag("2DGTRCSTATEFN","  [State filename: null]");                                  // state filename (may be null)                     
        }
        
        int stateWrap = readAnInt(dgData.getField("stateTraceWrap"));
        if (stateWrap != 0) {
            printWithTag("2DGTRCSTATEMAX","  Maximum state file size: " + stateWrap);                                             //  Maximum state file size                                          
        } else if (isVerbose == true) {
            printWithTag("2DGTRCSTATEMAX","  [Maximum state file size: 0]");                                             //  Maximum state file size                                                                   
        }
        
        
        //Application trace
        if (readPtrAsLong(dgData.getField("traceApplids")) != 0L) {
            printWithTag("2DGTRCAPPLTRC","  Application trace enabled");                                                                    //  Application trace                                               
            printWithTag("3DGTRCAPPLID","    ***IBM.WRITEME***"); // Note that we could do more better here!           //  traceApplids                                
        } else if (isVerbose == true) {
            printWithTag("2DGTRCAPPLTRC","  [Application trace NOT enabled]");                                                                    //  Application trace                                               
            printWithTag("3DGTRCAPPLID","    [***IBM.WRITEME***]"); // Note that we could do more better here!           //  traceApplids                                
        }
            
        //trace methods
        if (getCStringFromPtr(dgData.getField("traceMethodSpec")) != null) {
            printWithTag("2DGTRCMETHODS","  Method trace specification: " + getCStringFromPtr(dgData.getField("traceMethodSpec")));
        } else if (isVerbose == true) {
            printWithTag("2DGTRCMETHODS","  [Method trace specification: n/a]");
        }
        
        
        if (readPtrAsLong(dgData.getField("traceListeners")) != 0L) {        
        //trace workers (listeners)    
            printWithTag("2DGTRCLISTEN","  Trace listener routines:");
            listenerDone = false;   
            CTypeObject cListener = null;
            ptrVal = readPtrAsLong(dgData.getField("traceListeners"));
            if (ptrVal == 0L) {     
                listenerDone = true;
            } else {
                cListener = dgData.getField("traceListeners").deReference("DgTraceListener");
            }
            // Walks the DgTraceListener list through next until a null pointer, printing the
            // address held in each Trace field. A failed read of next returns 0 and ends the walk.
            while (listenerDone == false) {
                 listenerAddr = readPtrAsLong(cListener.getField("Trace"));
                 printWithTag("3DGTRCLISTENR","    Listener: "+"0x"+Long.toHexString(listenerAddr));
                 ptrVal = readPtrAsLong(cListener.getField("next"));
                 if (ptrVal == 0L) {
                     listenerDone = true;
                 } else {
                     cListener = cListener.getField("next").deReference("DgTraceListener");
                 }
           } //end while
        } else if (isVerbose == true) {
            printWithTag("2DGTRCLISTEN","  Trace listener routines: NONE");                                   //  END of trace listener routines                                         
        }
        
        String rasPlugin = boolFieldToString(dgData.getField("check_ras_plugin"),"RAS plug-in is in control","[RAS plug-in is NOT in control]");

        if ((rasPlugin.indexOf("[") == -1) || (isVerbose == true)) {
            printWithTag("1DGRASPLUGINACT",rasPlugin);                                                    //  check ras plugin                             
        }
                
        if (readPtrAsLong(dgData.getField("dumpExits")) != 0L) {
            printWithTag("1DGDMPEXIT","Dump exit routines:");
              listenerDone = false;
              CTypeObject cExit = null;
              long exitCheckVal = readPtrAsLong(dgData.getField("dumpExits"));
              if (exitCheckVal == 0L) {     
                  listenerDone = true;
              } else {
                  cExit = dgData.getField("dumpExits").deReference("DgDumpExit");
              }                
              // Same walk for DgDumpExit entries, printing the address held in each exit field.
              while (listenerDone == false) {
                 CTypeObject exitAddrLocation = cExit.getField("exit");
                 listenerAddr = readPtrAsLong(exitAddrLocation);
                 printWithTag("2DGTRCLISTENR","  Exit: "+"0x"+Long.toHexString(listenerAddr));
                 long nextExit = readPtrAsLong(cExit.getField("next"));
                 if (nextExit == 0L) {
                     listenerDone = true;
                 } else {
                     cExit = cExit.getField("next").deReference("DgDumpExit");
                 }
                } //end while
         } else if (isVerbose == true) {
            printWithTag("1DGDMPEXIT","[Dump exit routines: NONE]");                                         // end of dump exit list                             
         }
         printWithTag("1DGJDUMPBUFF","Javadump buffer size (allocated): "+ readAnInt(dgData.getField("printBufferSize")));                    //  javadump buffer size (allocated)
    } catch (Exception e) {
        output.add("*** Exception thrown in doDGSection while processing DG Dump Rotuine.");
        output.add("    "+e.getMessage());
        outputFlush();
        e.printStackTrace();
    } //end exception handling
    // *****END OF DG ROUTINE *************************************************************************
    outputFlush();

    }  //end of doDGSection method
    
    
    
    private void doSTSection() {
    String dummy="<dummy>";
    //*********** JAVACORE*******************************************************************************************
    newSection("ST");
    try {
      // deReference can give null here. Throwing sends control to the catch, so no ST lines are
      // printed.
      CTypeObject storageJab = stData.getField("st_jab").deReference("StorageJab");
      if (storageJab == null) {
          System.out.println("*** Error: storage JAB is null!");
          throw new RuntimeException("Storage JAB is null");
      }
      String resettable = boolFieldToString(jvm.getField("jab").deReference("JvmSetAnchorBlock").getField("xm.resettable"),"Yes","No");
      printWithTag("1STGCMODES","Resettable GC: "+resettable);                                                            // resettable gc
      int ceMode = readAnInt(stData.getField("concurrent_execution_mode"));
      int concurrentGCTarget = 1;
      String isConcurrentGC = null;
      if (ceMode != concurrentGCTarget) {
          isConcurrentGC = "Yes";
      } else {
          isConcurrentGC = "No";
      }            
      printWithTag("1STGCMODES","Concurrent GC: "+isConcurrentGC);                                                                     // concurrent gc
      long startCurrHeap = readPtrAsLong(stData.getField("curHeapMin"));
      printWithTag("1STCURHBASE","Current Heap Base: "+Long.toHexString(startCurrHeap));                         // current heap base 
      long endCurrHeap = readPtrAsLong(stData.getField("curHeapMax"));
      printWithTag("1STCURHLIM","Current Heap Limit: "+Long.toHexString(endCurrHeap));                           // current heap limit 
      long startMWHeap = readPtrAsLong(stData.getField("MH_heapbase"));                                                         // Middleware Heap Base 
      printWithTag("1STMWHBASE","Middleware Heap Base: "+Long.toHexString(startMWHeap));
      long endMWHeap = readPtrAsLong(stData.getField("MH_heaplimit"));
      printWithTag("1STMWHLIM","Middleware Heap Limit: "+Long.toHexString(endMWHeap));
      // Transient heap bounds are printed only when the resettable flag read above is Yes.
      if (resettable.equals("Yes")) {     //resettable GC
          long startTHeap = readPtrAsLong(stData.getField("TH_heapbase"));  
          printWithTag("1STTHBASE","Transient Heap Base: "+Long.toHexString(startTHeap));                                                                                                                                                                        
      }
      if (resettable.equals("Yes")) {     //resettable GC
          long endTHeap = readPtrAsLong(stData.getField("TH_heaplimit"));                                                          // Transient heap limit
          printWithTag("1STTHLIM","Transient Heap Limit: "+Long.toHexString(endTHeap));                                                                                                                                                                          
      }
      int gcHelpers = readAnInt(stData.getField("gcHelpersTarget"));
      printWithTag("1STGCHELPERS","Number of GC Helper Threads: "+gcHelpers);                                                                                              
      int concurrentLevel = readAnInt(storageJab.getField("alloc_2_trace_rate"));
      printWithTag("1STJVMOPTS","-Xconcurrentlevel: "+concurrentLevel);                                                                                              
      int concurrentBKHelpers = readAnInt(storageJab.getField("gcConcurrentBKHelpers"));
      printWithTag("1STJVMOPTS","-Xconcurrentbackground: "+concurrentBKHelpers);  
      if (isConcurrentGC.equals("Yes")) {
          int conctr = readAnInt(stData.getField("conctr"));
          printWithTag("1STCONCTR","Concurrent Counter: "+conctr);                                                             // Concurrent ctr          
      }
      int gcctr = readAnInt(stData.getField("gcctr"));
      printWithTag("1STGCCTR","GC Counter: "+gcctr);                                                         // gc ctr    
      int afctr = readAnInt(stData.getField("afctr"));
      printWithTag("1STAFCTR","AF Counter: "+afctr);                                                            // af ctr       
      int heapFree = readAnInt(stData.getField("FreeObjectCtr"));
      printWithTag("1STHEAPFREE","Bytes of Heap Space Free: "+heapFree);                       // bytes of heap space free  
      int heapAlloc = readAnInt(stData.getField("TotalObjectCtr"));
      printWithTag("1STHEAPALLOC","Bytes of Heap Space Allocated: "+heapAlloc);           // bytes of heap space allocated 
      long smBase = readPtrAsLong(storageJab.getField("SM_base"));
      printWithTag("1STSMBASE","SM Base: "+Long.toHexString(smBase));                                                  //  sm base
      long smEnd = readPtrAsLong(storageJab.getField("SM_end"));
      printWithTag("1STSMEND","SM End: "+Long.toHexString(smEnd));                                                 //  sm end       
      long pamStart = readPtrAsLong(storageJab.getField("PAM_start"));
      printWithTag("1STSMEND","PAM Start: "+Long.toHexString(pamStart));                                                  //  pam start
      long pamEnd = readPtrAsLong(storageJab.getField("PAM_end"));
      printWithTag("1STSMEND","PAM End: "+Long.toHexString(pamEnd));                                                 //  pam end       
      
      int compactAction = readAnInt(stData.getField("compact_action"));
      printWithTag("1STCOMACTION","Compact Action: "+compactAction);                                                    // compact action                          
      
      
      // *** END OF ST ROUTINE **************************************************************************
     
    } catch (Exception e) {
      output.add("*** Unexpected exception recived during stDumpRoutine processing.");
      output.add(e.getMessage());
      outputFlush();
      e.printStackTrace();
    }                                                                                                     // end exception handling
                                                                                                          
    outputFlush();                                                                                            // end ST section
                                                                                                          
    }  // end of doSTSection method
    
    
    
    private void doXESection() {
    //***** JAVACORE **************************************************************************************
    newSection("XE");
    try {
        CTypeObject xeCommon = xeData.getField("common");
        int beforeCompileJava = readAnInt(xeCommon.getField("before_compile_java"));
        printWithTag("1XETHRESHOLD","MMI threshold for java methods is set to "+beforeCompileJava);
        String compilerInitialized = boolFieldToString(xeCommon.getField("compiler_initialized"),"Yes","No");
        if (compilerInitialized.equals("Yes")) {
            printWithTag("1XEJITINIT","JIT is initialized");
        } else {
            printWithTag("1XEJITNINIT","JIT is not initialized");
        }
        String jvmpi = boolFieldToString(xeCommon.getField("do_jvmpi_instruction_events"),"Yes","No");
        if (jvmpi.equals("Yes")) {
            printWithTag("1XEJVMPION","JVMPI is activated");
        } else {
            printWithTag("1XEJVMPIOFF","JVMPI is not activated");
        }
        
        CTypeObject xeMMI = xeData.getField("mmi");
        int beforeCompileJNI = readAnInt(xeMMI.getField("before_compile_jni"));
        printWithTag("1XEJNITHRESH","MMI threshold for JNI methods is set to "+beforeCompileJNI);
        int traceHistoryLength = readAnInt(xeMMI.getField("history_length"));
        printWithTag("1XETRCHIS","Trace history length is set to "+traceHistoryLength);
        printWithTag("1XEJITDUMP","JIT dump routine is not yet implemented.");
        
    } catch (Exception e) {
         outputFlush();
         System.out.println("*** unexpected Exception received in doXESection()");
         System.out.println("    "+e.getMessage());
         e.printStackTrace();
    }
    outputFlush();

    }  //end of doXESection method

    
    
    private void doLKSection() {
    /*
     *  This method 'outsources' its work to DvObjectsCommands,
     *  which returns tag/text pairs.
     */
        newSection("LK");
        
        Vector lkVector = DvObjectsCommands.lkDumpRoutine();

        
        // lkDumpRoutine returns alternating tag and text entries, so the step is 2: element temp
        // is the tag and temp+1 is its text. A vector of odd size makes the last elementAt throw.
        for (int temp=0; temp < lkVector.size(); temp=temp+2) {
            printWithTag((String)lkVector.elementAt(temp), (String)lkVector.elementAt(temp+1));
        }
        outputFlush();
        
    } // end LK section  


    
    private void doXMSection() {
        newSection("XM");
        //e.g.
        //2XMDUMPINFONA Not available
        //2XMFULLTHDDUMP Full thread dump Classic VM (1.1.8, native threads)/ 
        //3XMTHREADINFO    "Reference Handler" (TID:0x24a6e0, sys_thread_t:0x7feff654, state:CW, native ID:0x905) prio=10
        //4XESTACKTRACE at fbf014.<method exec> (Unknown source)
        printWithTag("NULL"," ");
        printWithTag("1XMEXCPINFO","Exception Info");
        printWithTag("NULL","--------------");
        printWithTag("2XMDUMPINFONA","Not available");
                                                                                                                  
         printWithTag("NULL"," ");
        printWithTag("1XMTHDINFO","Thread Info");
        printWithTag("NULL","-----------");
        printWithTag("NULL"," ");
        DvProcess myProcess = null;
        try {                                                                                                     // to check if process is available
          // getCurrentProcess can throw an Error for some dump types, as noted in doCISection, so
          // Throwable is caught. With no process, the version line shows <UNSUPPORTED>.
          myProcess = as.getCurrentProcess();
        } catch (Throwable e) {
           myProcess = null;                                                                                           // no process available
        }
        if (myProcess == null) {
           // no process available - print 'unsupported'
           printWithTag("2XMFULLTHDDUMP","Full thread dump Classic VM (<UNSUPPORTED>, native threads)");
        } else {
           DvEnvData envData = myProcess.getEnvData();
           CTypeObject fv = jvm.getField("fullVersion");
           String versionValue = null;
           try {
               versionValue = getCStringFromPtr(fv);
           } catch (DvAddressException dae) {
               //if this fails, we're very very stuck!
               versionValue = envData.javaVersion().trim();
               if ((versionValue == null) || (versionValue.equals(""))) versionValue = "<version not available>";
           }
           printWithTag("2XMFULLTHDDUMP","Full thread dump Classic VM ("+versionValue+", native threads)");
        }
                                                                                                                  

        outputFlush();
        try {
          DvThread x=null;
          DvProcess[] procList = as.getProcesses();
          // Threads of every process are listed, not only those of the current process used for
          // the version line.
          for (int temp=0;temp<procList.length;temp++) {
             DvThread[] threadArray = procList[temp].getThreads();
             // Threads are printed from the last entry of getThreads() to the first.
             for (int j=threadArray.length-1;j>=0;j--) {
                try {     
                    x = threadArray[j];
                    CTypeObject execEnv = new CTypeObject("execenv", x.eeAddress(),as);  
                    long thread_priority = -1L;
                    //it is possible that the thread has not yet been started by the jvm
                    //in which case the thread priority will be NULL.
                    try {   
                        thread_priority = readPtrAsLong(execEnv.getField("thread_priority"));
                    } catch (NullPointerException e) {
                        //allow thread_priority to remain -1
                    }
                    
                    //if thread_priority = -1, print <unknown> else print corect number
                    String prioText = "<unknown>";
                    if (thread_priority != -1) {
                        prioText = new Long(thread_priority).toString();
                    } 
                    
                    // x.id() is decimal text, except on z/OS (system type 4) where it is hex.
                    // Either way the value is printed in hex, so id "2309" gives native ID 0x905.
                    // An id that does not parse as a long throws, and the catch at the end of the
                    // loop body skips this thread.
                    long nativeId = -1;
                    //thread ids of z/OS dumps (system type 4) are hexadecimal
                    if (theDump.getSystemType() == 4) {
                        nativeId = Long.parseLong(x.id(),16);
                    } else {
                        nativeId = Long.parseLong(x.id());
                    }
                    long tidLoc = readPtrAsLong(execEnv.getField("thread"));
                    // sys_thr is treated as a structure embedded in the execenv. Its own address
                    // locates the sys_thread, and no pointer is read from it.
                    long sysTidLoc = execEnv.getField("sys_thr").getAddr();
                    String threadName = getThreadName(tidLoc,as);
                    CTypeObject sysThread = new CTypeObject("sys_thread",sysTidLoc,as);
                    int threadState = readAnInt(sysThread.getField("state"));
                    // The state is shown as its raw number in angle brackets, such as <2>.
                    String stateText = new String("<"+threadState+">");
                    printWithTag("3XMTHREADINFO","    \""+threadName+"\""+ " (TID:0x" +   //don't know way to get Max priority
                                                          Long.toHexString(tidLoc)+", sys_thread_t:0x"+
                                                          Long.toHexString(sysTidLoc)+", state:"+stateText+", "+
                                                          "native ID:0x"+Long.toHexString(nativeId)+") prio="+prioText);
                    outputFlush();                                    
                    //java stack
                    try {                     
                      if ((x != null) && (x.getJavaStack() != null)) {
                         long noOfFrames = x.getJavaStack().getNumFrames();
                         for (int tempStack=0;tempStack<noOfFrames;tempStack++) {
                           String jfb = x.getJavaStack().getFrame(tempStack).toString();
                           // Frames whose text starts with "pseudo frame" are left out of the Java
                           // stack lines.
                           if (jfb.startsWith("pseudo frame") == false)   {
                             printWithTag("4XESTACKTRACE","        at "+jfb);
                           }
                         }
                      } else {
                        printWithTag("4??NOJAVASTK","    no Java stack.");
                      }
                    } catch (Exception e) {
                       printWithTag("4XMJAVASTCKEX","**** Exception <?> received when dumping Java stack.");
                       outputFlush();
                       e.printStackTrace();
                    } //end exception processing
                                                                                                                  
                    //native stack
                    try {
                      if ((x != null) && (x.getNativeStack() != null)) {
                         if (x.getNativeStack().getNumFrames() > 0) {
                             printWithTag("3HPNATIVESTACK","        Native Stack");
                             printWithTag("NULL","        ------------");

	                         for (int tempStack=0;tempStack<x.getNativeStack().getNumFrames();tempStack++) {
	                           DvNativeFrame nativeJfb = x.getNativeStack().getFrame(tempStack);
	                           // With 4-byte pointers, the PC is cut to 32 bits before printing,
	                           // so 0xFFFFFFFF80001000 prints as 80001000. Otherwise all 64 bits
	                           // print.
	                           if (as.pointerSize() == 4) {                                     
	                               int temp32 = (int) nativeJfb.getPc();
	                               printWithTag("4HPTRACEBACK","        at "+Integer.toHexString(temp32)+" in "+nativeJfb.toString());
	                           } else {
	                               long temp64 = nativeJfb.getPc();
	                               printWithTag("4HPTRACEBACK","        at "+Long.toHexString(temp64)+" in "+nativeJfb.toString());
	                           }
	                         } //end for
                         }
                       } else {
                         printWithTag("4??NONATIVESTK","    no native stack.");
                       }
                     } catch (Exception e) {                                 
                       printWithTag("4XMNATIVESTCKEX","**** Exception <?> received when dumping native stack.");
                     outputFlush();
                     e.printStackTrace();
                     } //end try
                                                                                                                                               
                 } catch (Exception e) {       
                    output.add("*** Exception received processing a thread\n"+e.getMessage());
                    outputFlush();
                    e.printStackTrace();
                 }
             } // next thread j
          } // next process 
        } catch (Exception e) {
            output.add("*** Exception received while traversing Thread Stacks\n"+e.getMessage());
            outputFlush();
            e.printStackTrace();
        }
    } // end XM section
    
    
    private void doCLSection() {
    /*
     *  NOTE that here we have to build an internal data structure to
     *  associate loaders with their classes.
     */
        
        newSection("CL");   // + < 1SECTION> line
        Properties pLoaderDetails = new Properties();
        Hashtable htClassesPerLoader = new Hashtable();        
        Properties pLoaderLookup = new Properties();
        Hashtable htNumberClassesPerLoader = new Hashtable();
        // j supplies object and class names from the heap traversal, which ensureHeapsTraversed
        // runs before this section.
        DvObjectsCommands j = DvObjectsCommands.getCurrentInstance();
        
        printWithTag("1CLFLAGOLDJAVA","Oldjava mode <n/a>");
        printWithTag("1CLFLAGBOOTSTRP","Bootstrapping <n/a>");
        printWithTag("1CLFLAGVERBOSE","Verbose class dependencies <n/a>");
        printWithTag("1CLENUMVERIFY","Class verification <n/a>");
        printWithTag("1CLPNTRNAMECLLO","Namespace to classloader <n/a>");
        printWithTag("1CLPNTRCHAINLO","Start of cache entry pool <n/a>");
        printWithTag("1CLPNTRCHFREE","Start of free cache entries <n/a>");
        printWithTag("1CLPNTRMETHODTB","Location of method table <n/a>");
        printWithTag("1CLPNTRANCHRGLN","Global namespace anchor <n/a>");
        printWithTag("1CLPNTRCLSLOADS","System classloader shadow <n/a>");
        printWithTag("1CLPNTRSYSLOADS","Classloader shadows <n/a>");
        printWithTag("1CLPNTRCLSEXT","Extension loader <n/a>");
        outputFlush();
        
        //first we collect information about classloaders so we can
        //actually format data - because we need info before we can format
        //especially summary information about classloaders and summary information
        //about namespaces within each cl.
        
        //we need to scan the system and associate the following information with
        //its loader: name, number of loaded classes and
        //list of all classes actually loaded
        
        String[] dis = null;
        try {
            String[] allClasses = DvConsole.execValidCmdToArray("dis cls");
            // The first four lines of dis cls output are headers. With fewer than four lines the
            // array size is negative, so dis stays null and both later passes end in their catch
            // blocks.
            int offset = 4;     //skip the leading header lines
            dis = new String[allClasses.length-offset];
            for (int temp=offset;temp<allClasses.length;temp++) {
                //we are only interested in the address of the class
                String lastBit="";
                // Takes the text after the first '@', up to the next space, as the hex class
                // address: "... @80226d64 ..." gives "80226d64". If no space follows, substring
                // throws and this loop ends, leaving the remaining entries of dis null. Null
                // entries are skipped by both passes below.
                String dbg = allClasses[temp];
                if (dbg != null) {
                //NB here we are only interested in the text from an @ onwards.
                lastBit = allClasses[temp].substring(allClasses[temp].indexOf("@")+1,allClasses[temp].length());
                String mineClass = lastBit.substring(0,lastBit.indexOf(" "));
                dis[temp-offset] = new String(mineClass);
                }
            }
        } catch (Exception e) {
          output.add("*** Error: exception obtaining list of loaded classes (CL section 1)");
            output.add(e.getMessage());
            outputFlush();
            e.printStackTrace();
        }
        
        String currentClass="";
        try {
        
        //next we are interested in traversing loaded classes.
           outputFlush();
           // This first pass only registers each loader: its key, its name, an empty class list
           // and a count of 0. The second pass expects both table entries to exist for every key
           // it meets, so registration must finish first.
           for (int temp=0;temp<dis.length;temp++) {  
              currentClass = dis[temp];                                             
              if (currentClass != null) {
                 //store/find loader for this class 
                 long herefor_className_address = Long.parseLong(currentClass,16);                   //    get the address of it                             
                 long classLoader = getLoaderFromClass(herefor_className_address);
                 // -1 means the class address is outside the dump, or the class or its loader
                 // field could not be formatted. That class is skipped.
                 if (classLoader == -1) continue;
                 String key = "0x"+Long.toHexString(classLoader);
                 String loaderName;
                 if (pLoaderDetails.getProperty(key)==null) {
                     //we have not come across this classloader before - make new entry in arrays
                      try {
                         String UnknownString="<UNKNOWN>";
                         // Key "0x0" is a null loader pointer and is shown as *SYSTEM*.
                         // getLoaderFromClass also gives 0 when the pointer read fails, so such
                         // classes land here too. Other keys are unpadded hex, such as "0x7f3a10".
                         if (key.equals("0x0")) {
                             loaderName = "*SYSTEM*";
                         } else {
                             loaderName = j.getObjectNameAtAddress(classLoader);
                         }
                         pLoaderDetails.setProperty(key,loaderName);                         
                         pLoaderLookup.setProperty(loaderName,key);
                         //initalise classesperloader for this new loader, with empty classes list and
                         //initialise numberClassesPerLoader for this new loader
                         htClassesPerLoader.put(key,new Vector());
                         htNumberClassesPerLoader.put(key,new Integer(0));

                         
                      } catch (Exception e) {
                          pLoaderDetails.setProperty(key,"<UNKNOWN>");
                          htClassesPerLoader.put(key,new Vector());
                          htNumberClassesPerLoader.put(key,new Integer(0));
                          output.add("*** Unexpected exception received in new ClassLoader section");
                          outputFlush();
                          e.printStackTrace();
                      }
                  } 
                  outputFlush();
              }      
           }       
        } catch (Exception e) {
            outputFlush();
            System.out.println("*** Error: unexpected exception received in doCLSection()");
            e.printStackTrace();
        }
        
        try {
            for (int temp=0;temp<dis.length;temp++) {  
                currentClass = dis[temp];
                                                                         
                if (currentClass != null) {
                   //store/find loader for this class 
                   long herefor_className_address = Long.parseLong(currentClass,16);                   //    get the address of it                             
                   long classLoader = getLoaderFromClass(herefor_className_address);
                   if (classLoader == -1) continue;
                   String key = "0x"+Long.toHexString(classLoader);
                   String formattedClassName = "<NOT A VALID CLASS>";
                   long classAddress = Long.parseLong(currentClass,16);
                   // Only an address whose object name is java/lang/Class gets a class name, for
                   // example "java/lang/Object(0x80226d64)". Other addresses are still listed and
                   // counted as <NOT A VALID CLASS>.
                   if (j.getObjectNameAtAddress(classAddress).equals("java/lang/Class")) {
                       formattedClassName=j.getClassNameAtAddress(classAddress)+"(0x"+currentClass+")";
                   } else {
                       output.add("*** Error: address 0x"+currentClass+" is not the address of a class!!");
                   }
                   Vector cList = (Vector)htClassesPerLoader.get(key);
                   cList.add(formattedClassName);                       // don't care if including 'dups' as we traversing heap, not live classes in VM                                  
                   Integer oldValue = (Integer)htNumberClassesPerLoader.get(key) ;      //  increment numberClassesPerLoader
                   htNumberClassesPerLoader.put(key,new Integer(oldValue.intValue()+1));
                   outputFlush();
                }      
             }       
          } catch (Exception e) {
             outputFlush();
             System.out.println("*** Error: exception received in doCLSection() section 3");
             e.printStackTrace();
          }
                                                            
        
        
        
        // 1CLTEXTCLLOS Classloader summaries                                           
        // 2CLTEXTCLLOADER ---------------------------- Loader *SYSTEM* (00000000), Shadow 00000000                                 
        // 3CLNMBRLOADEDCL Number of loaded classes 1390                                               
        // 3CLNMBRCACHECLS Number of cached classes 433                                                
        // 3CLHEXDPCKGEOWN Package owner 0000000000000000                                              
        // 2CLSYSTEMPACKAG System package java/io at address 0000000000000000                      
        // 1CLTEXTCLLOD ClassLoader loaded classes                                                   
        // 2CLTEXTCLLOAD Loader *SYSTEM*(00000000)
        // 3CLTEXTCLASS java/lang/Object(80226d64)
        
        try {
           printWithTag("1CLTEXTCLLOS","Classloader summaries");
           printWithTag("1CLTEXTCLLSS","        12345678: 1=primordial,2=extension,3=shareable,4=middleware,5=system,6=trusted,7=application,8=delegating");
           //NB - possible nullpointerexception here.
           Enumeration keyList = htClassesPerLoader.keys();
           // Hashtable keys come back in no defined order, so loaders print in an arbitrary order.
           // The summary and the class listing below each enumerate the keys separately.
           while (keyList.hasMoreElements()) {
              String key = (String)keyList.nextElement();
              String loaderName = pLoaderDetails.getProperty(key);      
              String loaderNameAddress = key;
              Integer count = (Integer)htNumberClassesPerLoader.get(loaderNameAddress);
              
              //System loader
              if (loaderName.equals("*SYSTEM*")) {
                  // Only *SYSTEM* shows a zero shadow and package owner. Every other loader shows
                  // <n/a> placeholders.
                  printWithTag("2CLTEXTCLLOADER","        -------- Loader "+loaderName+" ("+loaderNameAddress+")"+", Shadow "+"0x"+"00000000");
              } else {
                  printWithTag("2CLTEXTCLLOADER","        -------- Loader "+loaderName+" ("+loaderNameAddress+")"+", Shadow "+"0x"+"<n/a>"+", [Parent <n/a>(0x<n/a>)]");
              }
              printWithTag("3CLNMBRLOADEDCL","                Number of loaded classes "+count);
              printWithTag("3CLNMBRCACHECLS","                Number of cached classes "+"<n/a>");
              printWithTag("3CLHEXDALLOCTIO","                Allocation used for loaded classes "+"<n/a>");                  

              if (loaderName.equals("*SYSTEM*")) {
                  printWithTag("3CLHEXDPCKGEOWN","                Package owner 0x00000000");
              } else {                  
                  printWithTag("3CLHEXDPCKGEOWN","                Package owner 0x"+"<n/a>");
              }
              outputFlush();
          } //next classloader
       } catch (Exception e) {        
           outputFlush();
           System.out.println("*** Error: exception received in doCLSection() section 4");
           e.printStackTrace();
       }
                                                                                                        
       //*************************************************************************************************
       //and the loaded classes for each loader
       try {
           printWithTag("1CLTEXTCLLOD","ClassLoader loaded classes");
           Enumeration keyList = htClassesPerLoader.keys();
           while (keyList.hasMoreElements()) {
             String key = (String)keyList.nextElement();
             String loaderName = pLoaderDetails.getProperty(key);
             printWithTag("2CLTEXTCLLOAD","        Loader "+loaderName+"("+key+")");
             Vector vClasses = (Vector)htClassesPerLoader.get(key);
             Enumeration classNames =  vClasses.elements();
             while (classNames.hasMoreElements()) {
                 String thisClass = (String)classNames.nextElement();
                 printWithTag("3CLTEXTCLASS","                "+thisClass);
             }
           }
                                                                                                        
           //*************************************************************************************************
       } catch (Exception e) {
         outputFlush();
         System.out.println("*** Error: exception received in doCLSection() section 5");
         e.printStackTrace();
       }
       outputFlush();
                                                                                                        
    }  //end of doCLSection method
    


    private void doENDSection() {
        
        printWithTag("NULL","---------------------------------------------------------------");
        printWithTag("0SECTION","Javadump End section"); 
        printWithTag("1DGJDUMP","Javadump Buffer Usage Information");
        printWithTag("NULL","=================================");

        CTypeObject newField = (dgData == null) ? null : dgData.getField("printBufferSize");
        if (newField != null) {
            int temp = readAnInt(newField);
            // <ERROR1> marks a missing field and <ERROR2> a failed read, so the two cases stay
            // distinguishable.
            if (temp != -1) {
                //the field read correctly, write the output
                printWithTag("2DGJDUMPALLOC","Javadump buffer size (allocated): "+temp);
            } else {
                //remember that readAnInt writes an error message
                printWithTag("2DGJDUMPALLOC","Javadump buffer size (allocated): <ERROR2>");
            }
        } else {
            //the Ctypeobject did not exist
            printWithTag("2DGJDUMPALLOC","Javadump buffer size (allocated): <ERROR1>");
        }
                                                                                                                   
        CTypeObject newField1 = (dgData == null) ? null : dgData.getField("printBufferP");
        CTypeObject newField2 = (dgData == null) ? null : dgData.getField("printBuffer");
        long temp = -1L;
        if ((newField1 != null) && (newField2 != null)) {          
            long printP = readPtrAsLong(newField1);
            long printThis = readPtrAsLong(newField2);
            // Bytes used is the write pointer minus the buffer start. printBufferP 0x1450 with
            // printBuffer 0x1000 gives 1104.
            temp = printP - printThis;         
            printWithTag("2DGJDUMPUSED","Javadump buffer size (used)     : "+temp);
        } else {
            printWithTag("2DGJDUMPUSED","Javadump buffer size (used)     : <ERROR3>");
        }
                                                                                                                   
        printWithTag("NULL","------------------ END OF DUMP --------------------------------");
                                                                                                                          
        outputFlush();
    } //end method doENDSection
    
    

    protected static void newSection(String theSection) {
        // The underline matches the heading length. "DG subcomponent dump routine" has 28
        // characters, so 28 '=' are printed.
        String s = theSection + " subcomponent dump routine";
        //need to add '=='...'==' underneath here.
        String underline = "";
        for (int temp=0;temp<s.length();temp++) {
           underline = underline.concat("=");
        }
        printWithTag("NULL",    "---------------------------------------------------------------");
        printWithTag("0SECTION",s);
        printWithTag("NULL",underline);
    }
    
    
    
    protected static void printWithTag(String tag, String text) {                
    /*
     *  Pads the tag to 15 characters and prefixes it to the text if tags are on
    */    

        tag = tag.concat("               ");
        // The tag is padded with 15 spaces, cut to 15 characters, then followed by one more space,
        // so the text always starts in column 17. For example, "NULL" becomes "NULL" plus 12
        // spaces. A tag longer than 15 characters is truncated.
        tag = tag.substring(0,15);
        tag = tag.concat(" ");
        String textLine = tag.concat(text);
        // With tags off, only the text is added, so the padding goes as well.
        if (tags) {
            output.add(textLine);
        } else {
            output.add(text);
        }
    
    } // end printWithTag 
    

    protected static boolean noDumpAccessed() {
    /*
     *  This method checks if a dump has been accessed, and if not prints and
     *  returns message to that effect
     */
        if (DvConsole.theDump == null) {
            // Every command checks this first. The message goes to output, and the caller flushes
            // it.
            output.add("Unable to comply as no dump accessed yet.");
            return true;
        } else {
            return false;
        }
        
    } // end noDumpAccessed method
        
        
    
    private String getEnvVar(String varName) {
    /*
     *  This method attempts to fetch an environment variable, returning "NULL" if it is not found
     */
        String envVarReturn = "NULL";
        // The text "NULL", not a null reference, is returned when the value is absent or the
        // lookup throws NullPointerException.
        try {
            envVarReturn = DvUtils.getValue(varName);
        } catch (NullPointerException e) {
        }
    
        // check for null envVarReturn
        if (envVarReturn == null) {
             envVarReturn = "NULL";
        }
        return envVarReturn;

        } // end getEnvVar method   
    
    protected static String[] getEnvVarsFromDump() {
    /*  This method gets the environment variables as a list of Strings and returns this array
     *  containing multiple strings.
     *  
     */
        final String ENVIRONMENT = "Environment Variables";
        final String ENDPART = "LOADED DATA";
      
        boolean inEnv = false;
        int lines = 0;
        
        String[] dump = DvConsole.execValidCmdToArray("DIS PROC");
        Vector tempEnv = new Vector();
      
        for (int temp=0;temp<dump.length;temp++) {   
           if (dump[temp] != null) {                 
                // The end marker is tested before a line is added, and the start marker after, so
                // neither heading line is kept; only the lines between them are. ENDPART matches
                // in any case, but ENVIRONMENT must match exactly. With several processes, each
                // block between the markers is appended in turn.
                if (dump[temp].toUpperCase().indexOf(ENDPART) != -1) inEnv = false;
                if (inEnv) {
                    tempEnv.add(dump[temp]);
                    lines++;
                }
                if (dump[temp].indexOf(ENVIRONMENT) != -1) inEnv = true;
            }
        }
        // Finding no lines returns null rather than an empty array. The same holds when the first
        // line is the no-loaded-information text.
        if (lines == 0) return null;
         
        tempEnv.trimToSize();
        String[] returnVal = new String[lines];
        tempEnv.copyInto(returnVal);    
        if (returnVal[0].indexOf("No loaded information for this process") != -1) {
            //DEAL WITH NO ENV VARS - RETURN NULL
            return null;
        } else {
            return returnVal;
        }      
     } // end getEnvVarsFromDump method
    
    
    
    private String restOfLineAfter(String[] theLines, String theString) {
     /*  This method takes an array of strings and searches for one containing 't'.
      *  it then returns whatever follows 't' on that string.
      *      
      */
          
      int line = 0;                                                 //  line with env var we want
          
      // Only the first line containing theString, compared in any case, is used. The result is the
      // text after the match, up to the first character that is neither a letter or digit nor in
      // the list below. For example, "path=" in "PATH=/usr/bin" followed by a NUL gives
      // "/usr/bin". An empty result returns the error text, and no match returns null.
      for (int temp=0;temp<theLines.length;temp++) {                //  loop through the strings
        if (theLines[temp].toUpperCase().indexOf(theString.toUpperCase()) != -1) {       //  we have some data
            line = temp;                                                        //  pick the first matching line
            String tempVar = theLines[line];                                    //  copy this to some work space
            tempVar = tempVar.substring(tempVar.toUpperCase().indexOf(theString.toUpperCase()),tempVar.length());
            //workspace now starts with 't', followed by rest of status
            tempVar = tempVar.substring(theString.length(),tempVar.length());          //  loose the 't'
            //find the first illegal character
            int endValue = 0;
            while (endValue < tempVar.length()) {                           //  search valid chars while not at end of line
                if (Character.isLetterOrDigit((tempVar.charAt(endValue))) || 
                   (" ¬`!£$%^&*()_+-={}[]:@~;'#<>?,./|\\".indexOf(tempVar.charAt(endValue)) != -1)) {      //  valid character                   
                    endValue++;                                                 //  next char
                } else {
                    break;                                                      //  found illegal char
                }
            }
            if (endValue == 0) return "*** Error: ZERO length string";
            tempVar = tempVar.substring(0,endValue);                            //  remove nulls etc (note there is an end marker!)
            return tempVar;
        } // end if
      } // end for
      return null;                                                                           // not found
    } // end restOfLineAfter
    
    
    protected static long readPtrAsLong(CTypeObject x) {
    /* 
     *  This method reads a pointer and returns it as a long
     */
        DvAddress dvAddress;
        // A failed read leaves 0, the same as a null pointer. Callers that test for 0 therefore
        // treat an unreadable pointer as absent, and list walks stop there.
        long returnVal = 0L;
        
        try {
            //note that this readPointer call is different to the dvAddress method
            //call - here we are reading the pointer value held at this 'address'
            dvAddress = as.readPointer(as.createAddress(x.getAddr()));
            returnVal = dvAddress.getAddressAsLong(); 
        } catch (DvAddressException dae) {
            output.add("Exception while trying to read pointer from address 0x"+Long.toHexString(x.getAddr()));
            output.add(dae.toString());
            outputFlush();
        }
        
        return returnVal;
    
    } // end method readPtrAsLong
    
    
    protected static int readAnInt(CTypeObject x) {
    /* 
     *  This method reads an int field, returning -1 on failure
     */
        DvAddress dvAddress;
        // A stored -1 and a failed read both return -1. On failure the message has already been
        // written to output.
        int returnVal = -1;
        
        try {
        dvAddress = as.createAddress(x.getAddr());
        returnVal = as.readInt(dvAddress); 
        } catch (DvAddressException dae) {
            output.add("Exception while trying to read field from address 0x"+Long.toHexString(x.getAddr()));
            output.add(dae.toString());
            outputFlush();
        }
        
        return returnVal;

    
    } // end method readAnInt
    
    private byte readAByte(CTypeObject x) {
    /* 
     *  This method reads a byte field, returning 0 on failure
     */
        DvAddress dvAddress;
        // A stored zero and a failed read both return 0.
        byte returnVal = 0;
        
        try {
        dvAddress = as.createAddress(x.getAddr());
        returnVal = as.readByte(dvAddress); 
        } catch (DvAddressException dae) {
            output.add("Exception while trying to read byte from address 0x"+Long.toHexString(x.getAddr()));
            output.add(dae.toString());
            outputFlush();
        }
        
        return returnVal;

    
    } // end method readAByte    
    
    
    protected static String boolFieldToString(CTypeObject x, String trueVal, String falseVal) throws Exception {
                        
        String returnString = "*** Dunno ***";
        try {                
            //true if non-zero
            int resulting = readAnInt(x);
            // Any non-zero value counts as true. That includes the -1 readAnInt returns on
            // failure, so an unreadable field gives trueVal.
            if (resulting == 0) {
                returnString = falseVal;
            } else {
                returnString = trueVal;
            }
            return returnString;
        } catch (Exception e) {
            throw(e);
        }

        
    } // end boolFieldToString method
    
    
    protected static String getCStringFromPtr(CTypeObject x) throws DvAddressException {
        
        StringBuffer name = new StringBuffer();
        String returnVal = null;
        
        CTypeObject charArray = x;
        long temp = charArray.getAddr();
        // The field holds a pointer to the characters, so that pointer is read first. A null
        // pointer returns null without reading any bytes, so callers that need text must test for
        // null.
        DvAddress thisAddress1 = as.readPointer(as.createAddress(charArray.getAddr()));
        if (thisAddress1.getAddressAsLong() != 0) {
            boolean finished = false;
            int count = 0;
            while (finished == false) {
                byte nextByte = as.readByte(thisAddress1);
                if (nextByte == 0) {
                    finished = true;
                } else {
                    name.append((char)nextByte);
                    thisAddress1 = as.createAddress(thisAddress1.getAddressAsLong()+1);
                    count++;
                    // Stops after 128 bytes even if no NUL has been seen, so at most 128
                    // characters are returned.
                    if (count >= 128) {
                        //ensure we do not go past end of a max length string
                        finished = true;
                    } 
                }
            }
            returnVal = name.toString();
        }
        
        return returnVal;
        
        
    } // end getCStringFromPtr
    
    
    private String getThreadName(long theJ9Thread, DvAddressSpace as2) throws DvAddressException {
    /*
     *  This method reads the name String of a java.lang.Thread object
     */
    CTypeObject j9oleObject = new CTypeObject("Hjava_lang_Thread", as2.createAddress(theJ9Thread),as2);
    // The name field holds a pointer to a string object. Below, that object's methods field is
    // read as the length in 2-byte characters, and its obj field is where the characters start.
    CTypeObject name = j9oleObject.getField("obj").getField("name");
    DvAddress strContents = null;
    try {
        strContents = as2.readPointer(as2.createAddress(name.getAddr()));
    } catch (DvAddressException ae) {
        output.add("*** Error: DvAddressException in getThreadName (1)");
        throw new DvAddressException("DvAddressException in getThreadName (1)");
    }
    CTypeObject J9strContentsType = new CTypeObject("Hjava_lang_Object",as2.createAddress(strContents.getAddressAsLong()), as2);
    CTypeObject J9strContents = J9strContentsType.getField("obj");
    CTypeObject length = J9strContentsType.getField("methods");
    long len1;
    String data = "";
    try {
        // len1 counts characters, so a name of length 6 reads 12 bytes.
        len1 = as2.readInt(as2.createAddress(length.getAddr()));
    } catch (DvAddressException e) {
        throw new DvAddressException("DvAddressException in getThreadName (2)");
    }

    
    // A length of 0 or less throws. In doXMSection this lands in the per-thread catch, so that
    // thread is skipped.
    if (len1 > 0) {
        byte[] charArray;
        try {
          charArray = as2.readBytes(as2.createAddress(J9strContents.getAddr()), (len1*2));
        } catch (DvAddressException e) {
            throw new DvAddressException("DvAddressException in getThreadName (3)");
        }
        //java Strings are stored 2 bytes per character. There is no guarantee that they will be little endian vs
        //big endian - what we do here is to only take the 'useful' possiible byte of each element.
        byte[] newCharArray = new byte[charArray.length/2];
        // Only one byte of each 2-byte character is kept: the first on little-endian dumps and the
        // second on big-endian. Both are the low byte, so 'a', stored as 61 00 or as 00 61, gives
        // 0x61 either way. Characters above 0xFF lose their high byte.
        for (int counter=0;counter<newCharArray.length;counter++) {
            if (false == DvUtils.isBigEndian(theDump.getArchitecture())) {
                newCharArray[counter] = charArray[(2*counter)];             
            } else {
                newCharArray[counter] = charArray[(2*counter)+1];             
            }
        }
        data = new String(newCharArray);
        return(data);
                                                                  
    } else {
        throw new DvAddressException("DvAddressException in getThreadName (4)");
    }
    
    
    
    }
    
    
    protected static String truncateAtIllegalChar(String badString) {
    /* 
     *  checks a string and truncates it if it contains a 'bad' char
     *  (starting with most likely)
     */
        String legal = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ |\\,./<>?;'#:@~[]{}`¬¦!£$%^&*()_+-=\"0123456789";
        
        //so now scan for the first bad char and cut the string here
        for (int temp=0;temp<badString.length();temp++) {
            // Cuts at the first character outside legal, so "libjvm.so" followed by a control
            // character gives "libjvm.so". If the first character is outside the set, the result
            // is <ERROR>. An empty string comes back unchanged.
            if (legal.indexOf(badString.substring(temp,temp+1)) == -1) {
                //search on each character through string - we found a 'bad' char, now cut rest of string
                if (temp == 0) {
                    
                    return new String("<ERROR>");
                } else {
                    return badString.substring(0,temp);
                } //end if
                
                
            } //end if
        } //next char
        
        //no 'bad' char found so return string 'as is'
        return badString;
        
        
        
    } // end truncateAtIllegalChar method    
    
    private String xSpaces(int count) {
    /*
     * Returns a String containing 'count' spaces
     */
        String result = "";
        // A count of 0 or less gives an empty string.
        for (int temp=0;temp<count;temp++) {
            result = result.concat(" ");
        }
        return result;
    }
    

    protected static void outputFlush() {
    /*
     *  Passes the accumulated output on and clears it
     */
        current.cpr.output(output);
        // Clearing after the hand-off means each line is passed to cpr exactly once.
        output.clear();
       
        
    } //end outputFlush method
    
    
    
    private void returnControl() {
    /*
     *  Flushes the output and ends the current command
     */
        outputFlush();
        // The flush comes first, so text queued by the command is delivered before forcedEnd ends
        // it.
        forcedEnd = true;
       
        
    } //end returnControl method
    


    
    public static Object getGenericHelp() {return new Object();}
    public String pluginName() {return "Javacore plugin (DvJavacorePlugin)";}
    
    public String[] getSyntax() {return commandsSupported;}
    
    public String help() {return null;};                  
    public String help(String command) {return null;};      
    public String[] guiMenuSyntax() {return null;};  
    public String[] guiPopupSyntax() {return null;};
    
}
