package com.ibm.jvm.dump;

import com.ibm.jvm.dump.format.CType;
import com.ibm.jvm.dump.format.CTypeFile;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JTextArea;
import javax.swing.UIManager;

public class DvUtils {

//cached lookups for thread, process and address space
private static DvThread currentThread  = null;
private static DvProcess currentProcess  = null ;
private static DvAddressSpace currentAsid  = null;

private static boolean 		consoleOutput		= true;
private static Properties 	setValues 			= null;
private static boolean 		consoleTrace		= false;

//reference to all the iFrames
private static Dvifm  theIFM ;
//reference to the Trace iFrame text
private static String       traceString = "";
private static String       traceString1 = "";
private static String       traceString2 = "";
private static boolean      order12 = true;
private static Properties	dvProperties;
private static JTextArea	tc_text = null;

//hex table to use when converting from byte array to hex string.
public static String byteToHex  = ( "000102030405060708090A0B0C0D0E0F" +
"101112131415161718191A1B1C1D1E1F" +
"202122232425262728292A2B2C2D2E2F" +
"303132333435363738393A3B3C3D3E3F" +
"404142434445464748494A4B4C4D4E4F" +
"505152535455565758595A5B5C5D5E5F" +
"606162636465666768696A6B6C6D6E6F" +
"707172737475767778797A7B7C7D7E7F" +
"808182838485868788898A8B8C8D8E8F" +
"909192939495969798999A9B9C9D9E9F" +
"A0A1A2A3A4A5A6A7A8A9AAABACADAEAF" +
"B0B1B2B3B4B5B6B7B8B9BABBBCBDBEBF" +
"C0C1C2C3C4C5C6C7C8C9CACBCCCDCECF" +
"D0D1D2D3D4D5D6D7D8D9DADBDCDDDEDF" +
"E0E1E2E3E4E5E6E7E8E9EAEBECEDEEEF" +
"F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF");

private static boolean    verbose        = false;

//Byte to ascii lookup. Converts the byte value to the ascii value
public static String byteToAscii = (
"................................ !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~................................................................................................................................." );

//Byte to ebcdic lookup. Converts the byte value to the ebcdic value
public static String byteToEbcdic = (
"..........................................................................\u00a3.<(+|&.........!$*);\u00ac-/.........,%_>?..........:#@'=\".abcdefghi.......jklmnopqr........stuvwxyz...............`.......ABCDEFGHI.......JKLMNOPQR........STUVWXYZ......0123456789......" );

static private boolean    typeFileLoaded    = false;
static private Vector	   jvmHints = null;

static private DateFormat df	= DateFormat.getTimeInstance();

/**
* This Utility method prints out the given error String
* @param   errorString the desired error message
*/
static public void errorMsg(String errorString, int i) {
    System.err.println("\n***** ERROR **********");
    System.err.println(errorString);
    System.err.println("***** ERROR **********\n");
}

/**
* This Utility method prints out the given String
* @param   infoString the desired String
*/
static public void infoMsg(String infoString) {
    System.out.println("\n***** Information **********");
    System.out.println(infoString);
    System.out.println("***** Information **********\n");
}

/**
* This Utility method sets the text area that receives the trace output
* @param   tc the trace text area
*/

static public void setTc_text(JTextArea tc) {
    tc_text = tc;
}

/**
* This Utility method returns the Dv Property associated
* with the given key string.
* @param   keyString the desired key associated with the desired property
* @return  the value of the given key string
*/
static public String getDvProperty(String keyString) {
    String value = null;
    boolean gotProperty = false;
    String fs = System.getProperty("file.separator");

    //check on what we have if anything
    if (null == dvProperties) {
        //try to find in local directory
        try {
            FileInputStream fis = new FileInputStream("." + fs + "Dv.properties");
            dvProperties = new Properties();
            dvProperties.load(fis);
            fis.close();
            value = dvProperties.getProperty(keyString);
            gotProperty = true;
        } catch (IOException ioe) {
            //look for the property file in the class path
            dvProperties = searchClassPathForPropFile("com" + fs +
                 "ibm" + fs + "jvm" + fs + "dump" + fs + "Dv.properties");

            if (null == dvProperties) {
                dvProperties = searchClassPathForPropFile("Dv.properties");
            }

            if (null != dvProperties) {
                value = dvProperties.getProperty(keyString);
                gotProperty = true;
            }
        }

        if (false == gotProperty) {
            errorMsg("Error trying to access Dv.properties", 0);
        } else {
            //got the property	get and return the value
            value = dvProperties.getProperty(keyString);
        }
    } else {
        //properties was already loaded get and return the value
        value = dvProperties.getProperty(keyString);
    }
    // A key missing from the file gives null.
    return value;
}

/**
* This utility method search the class path for a property file and returns the
* first one found.
* @param   propFileName the name of the property file to search for
* @return  Properties - the properties loaded from the property file.
*                       null when the property file is not found
*/
static public Properties searchClassPathForPropFile(String propFileName) {
    Properties SearchedProperty = null;
    String classPath = System.getProperty("java.class.path");
    StringTokenizer stz = new StringTokenizer(classPath, File.pathSeparator);

    boolean foundProp = false;
    while (stz.hasMoreTokens() && !foundProp) {
        String fs    = System.getProperty("file.separator");
        String cmdFileName = stz.nextToken() + fs + propFileName;
        try {
            FileInputStream fis = new FileInputStream(cmdFileName);
            SearchedProperty = new Properties();
            SearchedProperty.load(fis);
            foundProp = true;
            fis.close();
        } catch (IOException ioe) {
            //do nothing we keep looking
        }
    }
    return SearchedProperty;
}

/**
* This method returns a Vector object of instantiated subclasses of CommandPlugin
* as specified in the CommandPlugins stanza of the Dv.properties file
* @return   A Vector of instantiated subclasses of CommandPlugin
*/
static public Vector findCommandPlugins() {
    DvUtils.trace("Looking for command plugins", 0, false);
    Vector commandVector = new Vector();
    String commandPlugins = DvUtils.getDvProperty("CommandPlugins");
    if (null == commandPlugins) {
        errorMsg("No CommandPlugins stanza found in Dv.properties" , 0);
        return null;
    }
    commandVector = findCommandClasses(commandPlugins);
    DvUtils.trace(" DvUtils:findCommandPlugins - " + commandVector.size() + " command plugins found", 0, false);
    return commandVector;
}

/**
* This method returns the instantiated DvDump subclass gotten from the first
* parameter, format. It finds a DvDump subclass from the value of the
* DumpPlugins stanza of the Dv.properties file.
* @param     String format - a string to tell us what dump needs to be dumped
* @return    A DvDump subclass that can process the given format related with the specific dump
*/
static public DvDump findDumpPlugin(String format) {
    DvDump dump = null;
    boolean foundFormat = false;
    trace("Looking for dump plugin that supports " + format, 0, false);
    String dumpPlugins = getDvProperty("DumpPlugins");
    if (null == dumpPlugins) {
        // Without a DumpPlugins stanza, only this single class name is tried, and it is loaded by
        // that name as it stands.
        dumpPlugins = "SDFFDump";
    }
    dump = findDumpClass(format, dumpPlugins);

    if (null != dump) {
        foundFormat = true;
    } else {
        trace("No dump plugin owned up to supporting " + format, 0, false);
    }
    return dump;
}

/**
* This utility method enable the console tracing
* @return    no return
*/
static public void enableConsoleTrace(boolean consoleTraceFlag) {
    consoleTrace = consoleTraceFlag;
}

//Look and feel settings

static public void setNativeLookAndFeel() {
    // Components that already exist keep the old look until their UI is updated. A failure is
    // reported only to the trace window.
    try {
        UIManager.setLookAndFeel(
        UIManager.getSystemLookAndFeelClassName());
    } catch(Exception e) {
        writetoTrace("Error setting native LAF: " + e );
    }
}

static public void setJavaLookAndFeel() {
    try {
        UIManager.setLookAndFeel(
        UIManager.getCrossPlatformLookAndFeelClassName());
    } catch(Exception e) {
        writetoTrace("Error setting Java LAF: " + e );
    }
}

static public void setMotifLookAndFeel() {
    try {
        UIManager.setLookAndFeel(
        "com.sun.java.swing.plaf.motif.MotifLookAndFeel");
    } catch(Exception e) {
        writetoTrace("Error setting Motif LAF: " + e );
    }
}

static public void setTheIFM(Dvifm _ifm) {
    theIFM    = _ifm;
}

static public Dvifm getTheIFM() {
    return theIFM;
}

/**
* This utility method is used to write the passed in String
*  to the Trace Text area
* @param      String tp - the String to be written to the Trace Area
*/
static public void writetoTrace(String tp) {
    // Text goes to the window only when theIFM exists and trace_iframe is not -1. In that case
    // tc_text must already have been given through setTc_text, since it is used without a check.
    if(null == theIFM || -1 == theIFM.trace_iframe) {
        //Trace iframe is not open, do nothing
    } else	{ //Trace iframe is open, write to it
        // Two blocks take turns. When the block being appended to passes 20000 characters, it
        // becomes the displayed text, and appending switches to the other block.
        if(order12){
            traceString2 += "\n" + tp;
            if(traceString2.length() > 20000){
                //Display text2 and start text1 afresh
                traceString = traceString2; //Display second text block
                traceString1 = "";
                order12 = false; //Indicate text1 is appended to next
            }
            else{
                traceString += "\n" + tp;
            }
        }
        else{
            traceString1 += "\n" + tp;
            if(traceString1.length() > 20000){
                //Display text1 and start text2 afresh
                traceString = traceString1; //Display first text block
                traceString2 = "";
                order12 = true; //Indicate text2 is appended to next
            }
            else{
                traceString += "\n" + tp;
            }

        }
        tc_text.setText(traceString);
    }
    // Console echo goes through trace() without force, so it prints only when setVerbose(true) has
    // also been called.
    if(consoleTrace == true) {
        //Trace to console was requested
        trace(tp,0,false);
    }
}


/**
* This utility method converts a valid hex string representing an integer value into a long value
* @param     String hexString - the hex string to be converted into a long.
* @return    long  - the long value of hexString
*/
static public long hexToLong(String hexString) throws NumberFormatException {
    int hexLength, i, nextInt;

    long accumValue = 0;

    hexLength = hexString.length();

    // At most 16 digits, because 16 hex digits fill 64 bits. A 16-digit value with its top bit set
    // wraps negative: "FFFFFFFFFFFFFFFF" gives -1.
    if(hexLength > 16) { //TOO many input hex digits!
        throw new NumberFormatException("Too many hex digits");
    } else {
        // Each digit shifts the total left by 4 bits: "1A" gives 1*16+10 = 26. An empty string
        // gives 0. A "0x" prefix is rejected, since 'x' is not a hex digit, so strip it with
        // remove0x first.
        for(i = 0; i < hexLength; i++) {
            nextInt = hexValue(hexString.charAt(i));
            if(nextInt == -1) { //Bad hex character
                throw new NumberFormatException("Bad hex input");
            }

            accumValue *= 16;
            accumValue += nextInt;
        }
    }
    return accumValue;
}

/**
* This utility method converts a valid hex char into an int value
* @param     char c  - the hex char to be converted to int.
* @return    int   the int value of the given char variable c  
*/
static public int hexValue(char c) {
    switch(c) {
        case '0':
        return 0;
        case '1':
        return 1;
        case '2':
        return 2;
        case '3':
        return 3;
        case '4':
        return 4;
        case '5':
        return 5;
        case '6':
        return 6;
        case '7':
        return 7;
        case '8':
        return 8;
        case '9':
        return 9;
        case 'A':
        case 'a':
        return 10;
        case 'B':
        case 'b':
        return 11;
        case 'C':
        case 'c':
        return 12;
        case 'D':
        case 'd':
        return 13;
        case 'E':
        case 'e':
        return 14;
        case 'F':
        case 'f':
        return 15;
        default:
        return -1;	//Bad char!
    }
}

/**
* This method loads the plugins named in the given list, and instantiates them using <classname>.newInstance
* @param     A string containing a list of command classes to load
* @return     A Vector containing Command objects
*/
static private Vector findCommandClasses(String properties) {
    Vector objList = new Vector();
    //Load all classes
    StringTokenizer pluginsTokenizer = new StringTokenizer(properties,",");

    int numClassNames = pluginsTokenizer.countTokens();
    int actualList = 0;
    boolean finished = false;

    // The list must hold at least one class name. This first nextToken is not guarded.
    String currentClassName = pluginsTokenizer.nextToken();

    System.out.println("*** Loading plugins ***\n");
    while(!finished) {
        try{
            DvUtils.writetoTrace(" Trying .." + currentClassName);
            Class pluginClass = ClassLoader.getSystemClassLoader().
            loadClass(currentClassName);
            try{
                // The cast runs after instantiation, so a class that is not a CommandPlugin is
                // still constructed once before it is rejected.
                objList.add((CommandPlugin)pluginClass.newInstance());
                System.out.println("loaded " + currentClassName);
                actualList ++;
            } catch (InstantiationException ie) {}
        } catch (ClassNotFoundException cnfe) {
            System.out.println("ERROR: " + currentClassName +
            ".class - class not found");
            DvUtils.writetoTrace(" ERROR: " + currentClassName +
            ".class - class not found");
        } catch (IllegalAccessException iae) {
            System.out.println("ERROR: " + currentClassName +
            " - IllegalAccessException");
            DvUtils.writetoTrace(" ERROR: " + currentClassName +
            " - IllegalAccessException");
        } catch (ClassCastException cce) {
            System.out.println("ERROR: " + currentClassName +
            " - is not a CommandPlugin");
            DvUtils.writetoTrace(" ERROR: " + currentClassName +
            " - is not a CommandPlugin");
        }
        try{
            currentClassName = pluginsTokenizer.nextToken();
        } catch (NoSuchElementException nsee) { //finished list
            finished = true;
        }
    }

    // The summary compares successes against the token count. A silently skipped
    // InstantiationException counts as a failure here.
    if(actualList == numClassNames) {
        System.out.println("\n*** All plugins loaded successfully ***");
    } else {
        System.out.println("\n*** ERROR: " + (numClassNames - actualList) +
        " plugin(s) failed to load ***");
    }
    return objList;
}

/**
* This utility method loads the DvDump associated with the parameter namesString
* @param   format - the format for the dump
* @param   namesString - the name of the dump
* @return  DvDump - the loaded DvDump instance returned if the format is a match
*					null will be returned if the format did not match
*/
static public DvDump findDumpClass(String format, String namesString) {
    trace("Dumpviewer: findDumpClass entry - " + format + "-" +
    namesString, 0, false);

    DvDump foundDump = null;
    Method isSuppSourceMeth = null;
    StringTokenizer pluginsTokenizer = new StringTokenizer(namesString,",");
    int numClassNames = pluginsTokenizer.countTokens();
    boolean supported = false;
    boolean finished = false;
    // namesString must hold at least one name. The first token is taken before any check.
    String currentClassName = pluginsTokenizer.nextToken();
    int nrX = 0;
    while(!finished) {
        try{
            trace(" Trying .." + currentClassName, 0, false);
            Class theClass = ClassLoader.getSystemClassLoader().
            loadClass(currentClassName);
            // Each named class must declare a public isSupportedSource(String) that returns
            // Boolean. It is invoked with no instance, so it must be static.
            isSuppSourceMeth = theClass.getMethod("isSupportedSource", new Class[] {String.class});

            Object arg[] = new String[1];
            arg[0] = format;
            Object retobj = isSuppSourceMeth.invoke(null, arg);
            supported = ((Boolean)retobj).booleanValue();
            // The first class that claims the format and can be instantiated wins. If
            // instantiation fails, the search moves on to the next name.
            if(supported) { //found it !!!
                try{
                    foundDump = (DvDump)theClass.newInstance();
                    finished = true;
                } catch (InstantiationException ie) {
                    System.err.println("\nInstantiationException");
                } catch (IllegalAccessException iae) {
                    System.err.println("\nIllegalAccessException");
                }
            }
        } catch (ClassNotFoundException cnfe) {
            DvUtils.writetoTrace(" ERROR!!! " + currentClassName +
            ".class was not found !!!!");
        } catch (NoSuchMethodException me) {
            DvUtils.writetoTrace(" ERROR!!! " + currentClassName +
            ".class has no isSupportedSource method !!!!");
        } catch (IllegalAccessException iae) {
            System.err.println("\nIllegalAccessException");
        } catch (InvocationTargetException ite) {
            System.err.println("\nInvocationTargetException");
        }
        try{
            currentClassName = pluginsTokenizer.nextToken();
        } catch (NoSuchElementException nsee) { //finished list
            finished = true;
        }
        ++nrX;
    }
    trace("Dumpviewer: findDumpClass exit - " + ((null == foundDump)?"Unrecognized format":"Recognized format") , 0, false);

    return foundDump;
}
/**
* This utility method look's for the given specification string in the vector passed as an argument.
* If found it is removed.
* @param   Vector vector - this is the vector to be searched <br>
* 		   String spec   - search this String in the vector.
* @return  void 
*/
static public void removeSpecFromVector(Vector vec, String spec) {
    boolean found = false;
    int foundIndex = -1;
    // Only the first element equal to spec is removed.
    for (int i = 0; i < vec.size() && false == found; i++) {
        if (true == (vec.get(i)).equals(spec)) {
            found = true;
            foundIndex = i;
        }
    }
    if (-1 != foundIndex) {
        vec.remove(foundIndex);
    }
}

static public void initSetCommand() {
    // Loads only while setValues is null. Later calls keep the current values.
    if(null == setValues) {
        //try to find in local directory
        try {
            FileInputStream fis = new FileInputStream("DvSetDefaults.properties");
            //create new property and load it
            // resources
            Properties myp = new Properties();
            // setValues is installed before load. On a read error, the catch then replaces it with
            // a class path search result.
            setProperties(myp);
            myp.load(fis);
            fis.close();
        } catch (IOException ioe) {
            String fs = System.getProperty("file.separator");
            setValues = searchClassPathForPropFile("com" + fs +
                  "ibm" + fs + "jvm" + fs + "dump" + fs +
                  "DvSetDefaults.properties");

            if (null == setValues) {
                setValues = searchClassPathForPropFile("DvSetDefaults.properties");
            }
        }
        if(null == setValues) {
            System.err.println("Unable to find DvSetDefaults");
        }
    }
}

/**
* This method returns the propertyNames
* @return The propertyNames for the getProperties object
*/
static public Enumeration getPropertyNames() {
    // Needs setValues set, by initSetCommand or setProperties, before use.
    return setValues.propertyNames();

}
/**
* This method sets the properties
* @return void 
*/
static public void setProperties(Properties sv) {
    setValues = sv;
}

/**
* This method is the mutator  for the properties
* @return void 
*/
static public void setValue(String key, String value) {
    // A null or empty value removes the key rather than storing an empty one. Keys are always
    // upper-cased.
    if(null != value && !value.equals("")) {
        setValues.setProperty(key.toUpperCase(), value);
    } else {
        setValues.remove(key.toUpperCase());
    }
}

/**
* This method is the accessor used to get the properties value
* @param     String key,  This is the key into the property.
* @return    A String that is the value of the key.
*/
static public String getValue(String key) {
    // Needs setValues set first. The key is upper-cased to match setValue.
    return setValues.getProperty(key.toUpperCase());
}

/**
* This method is the accessor used to get the properties value
* where the properties value is an integer.
* @param     String key,  This is the key into the property.
* @return    The integer value for the key.
*/
static public int getPropertyInt(String key) {
    // -1 is returned for a missing key, a non-numeric value, or unloaded values, so a stored -1
    // cannot be told apart.
    int retInt = -1;

    if(null != setValues) {
        String retValue = setValues.getProperty(key.toUpperCase());
        try {
            retInt = new Integer(retValue).intValue();
        } catch (Exception nfe) {

        }
    }
    return retInt;
}

/**
* This method is the accessor used to get the properties value
* @param     String key,  This is the key into the property.
* @return    A String that is the value of the key.
*/

static public String getProperty(String key) {
    String retValue = null;
    if(null != setValues) {
        // Unlike getValue, the key is not upper-cased. Keys written through setValue are found
        // only when asked for in upper case.
        retValue = setValues.getProperty(key);
    }
    return retValue;
}

/**
* This method is the accessor used to determine whether we are using console output.
* @return true if using console output, false otherwise.
*/
static public boolean isConsoleOutput() {
    return consoleOutput;
}

/**
* This method is the mutator used to set flag to determine whether we are using console output.
* @param   b - set this flag to true if you are going to use console output, false otherwise.
*/
static public void setConsoleOutput(boolean b) {
    consoleOutput = b;
}

/**
* This convenience method converts from Little Endian to Big Endian
* and vice versa.
* @param   int i, the value to be converted
* @return int the newly converted value.  
*/
static protected final int convertEndian(int i) {
    // Swaps byte order: 0x11223344 becomes 0x44332211. The top byte uses >>> so the sign does not
    // spread. The >> term is masked, so its sign bits drop out.
    return i >>> 24 | i << 24 | i << 8 & 0x00ff0000 | i >> 8 & 0x0000ff00;
}

/**
* This convenience method determines if a memory dump is for a 64 bit system
* by looking in the description text.
* @param   int archID, - this is the Index into an array of architectures
* @return  true (a 64 bit system) or false (not 64 bit)
*/
static public boolean is64BitSystem(int archID) {
    boolean addressSize = false;
    try {
        // The check is by the substring "64" in the architecture description. An index outside the
        // table gives false rather than an exception.
        if((-1 != DvDump.ARCHITECTURE_DESCRIPTION[archID].indexOf("64"))) {
            addressSize = true;
        }
    } catch (ArrayIndexOutOfBoundsException et) {
    }
    return addressSize;
}

/**
* This convenience method determines if a memory dump is Big Endian
* by looking in the description text.
* @param   int archID, - this is the Index into an array of architectures
* @return  true (Big Endian) or false (Little Endian)
*/
static public boolean isBigEndian(int archID) {
    boolean isBigEndian = false;
    try {
        // The check is by the case-sensitive substring "Big". An out-of-range index gives false,
        // which callers treat as little endian.
        if((-1 != DvDump.ARCHITECTURE_DESCRIPTION[archID].indexOf("Big"))) {
            isBigEndian = true;
        }
    } catch (ArrayIndexOutOfBoundsException et) {
    }
    return isBigEndian;
}

/**
* This convenience method reverses the byte order of a 4 or 8 byte array,
* converting Little Endian to Big Endian. Other lengths are returned unchanged.
* @param   byte[] input  - input byte array
* @return  byte[] - Big Endian version
*/
static public byte[] convertToBigEndian(byte[] input) {
    byte[] retVal = null;
    //We only convert 4 or 8 byte key values
    if((input.length == 4) || (input.length == 8)) {
        if(input.length == 8) {
            retVal = new byte[8];
            retVal[0] = input[7];
            retVal[1] = input[6];
            retVal[2] = input[5];
            retVal[3] = input[4];
            retVal[4] = input[3];
            retVal[5] = input[2];
            retVal[6] = input[1];
            retVal[7] = input[0];
        } else {
            retVal = new byte[4];
            retVal[0] = input[3];
            retVal[1] = input[2];
            retVal[2] = input[1];
            retVal[3] = input[0];
        }
    } else {
        retVal = input;
    }

    return retVal;

}
/**
* This convenience method converts from a byte array to String.
* @param   byte[] b   the byte array to be converted
* @return  String str  returned value.
*/

static public String bytesToHexString(byte[] b) {
    String str = "";
    boolean positiveNum = true;
    for(int i=0; i < b.length; i++) {
        // Java bytes are signed, so 256 is added to map -128..-1 onto 128..255. Each value selects
        // two characters of byteToHex, starting at value*2. For example, 0xFF is read from 510 to
        // 512. An empty array gives "".
        int def = b[i];
        if(def < 0){
            def +=256;
        }
         str += DvUtils.byteToHex.
        substring(def * 2, def * 2 + 2);

    }
    return str;
}

/**
* This method outputs the given String to System.out.println.
* @param   String theString;
*/
static public void output(String theString) {
    System.out.println(theString);
}

/**
* This method finds the next instance of the given byte pattern within
* a file starting and ending at specified points. It starts at the offset specified
* and continues to read until either the pattern is found or and End of File
* is encountered, or until the specified end offset is encountered. In any case
* the offset of the pattern is returned. A -1 is returned if pattern isn't found.
* @param   RandomAccessFile ram - the file object<br>
* 		   byte[] pattern - the byte pattern<br>
*		   long sp - the starting offset<br>
*		   long ep - the ending offset<br>
*		   int align - the alignment
*/
static public long findNextInFile(RandomAccessFile ram, byte[] pattern, long sp, long ep, int align) {
    trace("DvUtil:findNextInFile entry(sp=x" + Long.toHexString(sp) + " ep=x" + Long.toHexString(ep), 0, false);
    long offset = -1;
    long pl = pattern.length;
    long lp = sp;
    byte[] test =null;

    int bLth = 4096;
    byte[] buf =  new byte[bLth];
    //special length zero passed as alignment - just ignore it
    if(0 != align) {
        lp = sp + (align - sp%align) % align;
    }
    if(lp < ep) {
        //we can proceed
        try {
            //initialization
            boolean found = false;
            boolean readMore = true;
            int bufOffset = 0;

            while(false == found && sp < ep) {
                if(true == readMore) {
                    trace(" Reading from file at offfset x" + Long.toHexString(lp), 0, false);
                    ram.seek(lp);
                    ram.read(buf);
                    readMore = false;
                    bufOffset = 0;
                }
                found = true;
                //do the match
                for(int i = 0; i< pattern.length && true == found; ++i) {
                    if(pattern[i] != buf[i+bufOffset]){
                        found = false;
                    }
                }
                if(false == found) {
                    //Bad match adjust for alignment and increment buffer offset
                    if(0 != align) {
                        bufOffset += align;
                    } else {
                        bufOffset += 1;
                    }
                    // A match can start no later than bLth-pl in the buffer, or the compare would
                    // run past the 4096 bytes held.
                    if(bufOffset > (bLth - pl)) {
                        //must get more data at next location
                        readMore = true;
                        // On refill the window moves back by the pattern length plus its alignment
                        // remainder, so a match straddling the old buffer end is seen whole in the
                        // next read. For example, pl=6 and align=4 gives a step of 4096-(6+2)=4088
                        // bytes.
                        lp = lp + bLth-(pl + (0 != align ? pl%align : 0));
                        //correct last pass
                        if(lp >= ep) {
                            sp = ep;
                        }
                    }
                }
            }
            //found
            if(true == found) {
                // The result is an absolute file offset: the file position of the current buffer
                // plus the match position inside it.
                offset = lp + bufOffset;
            }
        } catch (IOException iioe) {
            trace("DvUtil:findNextInFile caught IOException",0, false);
        } catch (ArrayIndexOutOfBoundsException ae) {
            trace("DvUtil:findNextInFile caught ArrayIndexOutOfBoundsException",0, false);
        }
    }
    return offset;
}

/**
* This method finds all occurrences of the given byte pattern starting at a beginning
* address and ending at a specified end address. It searches until either the end of MEMRANGE,
* the ending address, or the maximum number of occurrences has been found. It returns a
* Vector of addresses; Each address is an offset for the given byte array.
* @param      DvDump d
*             byte[] pattern  A byte array that must be greater than zero bytes
*             DvAddress sAddr  the starting address
*             DvAddress eAddr  the ending address
*             int align A value of 2 means begin on even 2 byte boundary
*             int max The maximum occurrences to search
* @return     A Vector of addresses - Each address is an offset for the given byte array
*
*/
static public Vector findInMemory(DvDump d, byte[] pattern,
                            DvAddress sAddr, DvAddress eAddr, int align, int max, boolean printing) {

    long testLong = 0L;
    Vector retVec = new Vector();
    byte[] buffer = null;
    long sp = 0;
    long ep = 0;

    // The address space comes from the "ASID" set value, not from the addresses passed in.
    String asidId = getValue("ASID");
    DvAddressSpace rightASID = findAsid(d, asidId);

    //Adjust starting and ending addresses for alignment
    sp = sAddr.getAddressAsLong();
    ep = eAddr.getAddressAsLong();
    // Rounds the start up to a multiple of align, for example 0x1003 with align 4 gives 0x1004.
    // sAddr is offset as well, with a backward offset tried when the forward one throws. align
    // must be at least 1, because it is used as a divisor.
    if(0L != (sp%align)){
        //must adjust the start address
        try{
            sAddr.offsetBy(align-(sp%(long)align));
        } catch(DvAddressException e) {
            try{
                sAddr.offsetBy(-(sp%(long)align));
            } catch(DvAddressException e1) {
            }
        }
        sp += align -(sp%align);
    }
    if(0L != (ep%align)) {
        //must adjust the ending address
        try{
            eAddr.offsetBy(align-(ep%align));
        } catch(DvAddressException e) {
            try{
                eAddr.offsetBy(-(ep%align));
            } catch(DvAddressException e1) {
            }
        }
        ep += align -(ep%align);
    }
    if(null != d && sAddr.compare(eAddr) == 1) {
        //start at est start address or first address
        DvMemRanges[] memRanges = rightASID.getMemRanges();
        // Memory ranges are scanned in order until max addresses are collected. Ranges of zero
        // length are skipped by the check below.
        for(int x=0; x < memRanges.length && retVec.size() < max; ++x) {
            sp = memRanges[x].addressStart().getAddressAsLong();
            ep = sp+memRanges[x].length();
            DvAddress addr2 =  rightASID.createAddress(ep);
            DvAddress addr3 =  rightASID.createAddress(sp);
            if(0L != (sp%align)){
                //must adjust the start address
                try{
                    addr3.offsetBy(align-(sp%(long)align));
                } catch(DvAddressException e) {
                    try{
                        addr3.offsetBy(-(sp%(long)align));
                    } catch(DvAddressException e1) {
                    }
                }
            }
            if(0L != (ep%align)) {
                //must adjust the ending address
                try{
                    addr2.offsetBy(align-(ep%align));
                } catch(DvAddressException e) {
                    try{
                        addr2.offsetBy(-(ep%align));
                    } catch(DvAddressException e1) {
                    }
                }
            }

            if(1 != eAddr.compare(sAddr)
                    && -1 != sAddr.compare(addr2)
                    && -1 != addr3.compare(eAddr)
                    && 0 != memRanges[x].length()) {
                //we have set to iterate over a memory range
                DvAddress nextAddress = null;
                //begin
                nextAddress = rightASID.createAddress(sp);
                if(1 == nextAddress.compare(sAddr)) {
                    //starting address is after beginning of range
                    nextAddress = rightASID.createAddress(sAddr.getAddressAsLong());
                }
                boolean finished = false;
                while(false == finished) {
                    //continue with the loop
                    sp = nextAddress.getAddressAsLong();
                    // Each pass reads 16384 bytes but scans and advances only 16000, so
                    // consecutive chunks overlap by 384 bytes. A match that starts near the end of
                    // one chunk is still compared whole, as long as the pattern is no longer than
                    // that overlap.
                    int lth = 4000 * 4;
                    buffer = null;
                    try {
                        buffer = rightASID.readBytes(nextAddress,
                             16384L);
                    } catch (DvAddressException dae) {
                        //error
                    }
                    if(null == buffer) {
                        System.err.println("Error!!! - Ongoing:" + nextAddress.getAddressAsLong());
                        finished = true;
                        continue;
                    }
                    testLong += buffer.length;
                    int bufLth = buffer.length;
                    //special case clean up end buffer
                    if(16384 == buffer.length) {
                        try{
                            nextAddress.offsetBy(lth);
                            if(1 == addr2.compare(nextAddress) || 1 == eAddr.compare(nextAddress)) {
                                finished = true;
                            }
                        }catch (DvAddressException dae) {
                            //bad offset finished
                            finished = true;
                        } //end try no more reading
                    } else {
                        lth = buffer.length;
                        finished = true;
                    }


                    int offset=0;
                    //loop through the buffer - alignment first then search pattern
                    if(lth > 0) {
                        for(int i=0;i < lth; i += align) {
                            //search for match at this spot
                            boolean found =true;
                            for(int ii = 0; ii < pattern.length && found == true; ++ii) {
                                if(ii+i >= buffer.length || pattern[ii] != buffer[ii+i]) {
                                    found = false;
                                }
                            }
                            if(found == true) {
                                //sp is set to beginning of block
                                //add this offset to address
                                if(-1 != rightASID.createAddress(sp+i).compare(eAddr)) {
                                    //not past the end of the end address keep going
                                    retVec.add(rightASID.createAddress(sp+i));
                                    // Reaching max ends both the buffer scan and the range loop.
                                    if(max == retVec.size()) {
                                        i = lth;
                                        finished = true;
                                    }
                                } else {
                                    //reached or went past end address
                                    finished = true;
                                }
                            } //end found determined
                        }// end for
                    } //end lth > 0 check to save time
                } // end while not finished
            } // end address range check
        } //end for loop
    }
    // Prints the total bytes read across all ranges.
    System.out.println("\nbytesread:"+testLong);
    return retVec;
}

static public DvThread findThread(DvDump dump, String thrdIdString, DvAddressSpace rightASID, DvProcess rightProc) {
    DvThread retThread = currentThread;
    //global static to class
    if(null == currentThread
            || !currentThread.id().equals(thrdIdString)) {
        //Cache test fails - find the thread
        retThread = null;
        DvThread[] threads = rightProc.getThreads();
        if(null != threads) {
            //Process threads
            boolean found = false;
            for(int x = 0; x < threads.length && false == found; ++x) {
                if(threads[x].id().equals(thrdIdString)) {
                    retThread = threads[x];
                    found = true;
                }
            }
        }
    }
    return retThread;
}

static public DvProcess findProc(DvDump dump, String procIdString, DvAddressSpace rightASID) {
    DvProcess retProc  = currentProcess;
    //global static to class
    if(null == currentProcess
            || !currentProcess.id().equals(procIdString)) {
        //Cache test fails - find the process
        retProc  = null;
        DvProcess[] procs = rightASID.getProcesses();
        if(null != procs) {
            //Process processes
            boolean found = false;
            for(int x = 0; x < procs.length && false == found; ++x) {
                if(procs[x].id().equals(procIdString)) {
                    retProc = procs[x];
                    found = true;
                }
            }
        }
    }
    return retProc;
}
static public DvAddressSpace findAsid(DvDump d, String asidString) {
    DvAddressSpace tempASID = currentAsid;
    //global static to class
    if(null == tempASID || !tempASID.id().equals(asidString)) {
        //Cache test fails - find the addr Space
        tempASID = null;
        DvAddressSpace[] asids = d.getAddressSpaces();
        if(null != asids) {
            //Process addrSpaces
            boolean found = false;
            for(int x = 0; x < asids.length && false == found; ++x) {
                if(asids[x].id().equals(asidString)) {
                    tempASID = asids[x];
                    found = true;
                }
            }
        }
    }
    return tempASID;
}

/**
* This method finds the given file name by looking
* in the current directory, then in the package directory,
* then in each class path entry
*/
static public File searchForFile(String fileName) {
    // Search order: ./fileName, then com/ibm/jvm/dump/fileName relative to the working directory,
    // then each class path entry. The result may be null or a File that cannot be
    // read, so callers check canRead.
    File tempFile = null;
    String fs = System.getProperty("file.separator");
    tempFile = new File("." + fs + fileName);

    if (null == tempFile || true != tempFile.canRead()) {
        String ctypeFile = "com" + fs + "ibm" + fs + "jvm" + fs + "dump" + fs + fileName;
        tempFile = new File(ctypeFile);

        if (null == tempFile || true != tempFile.canRead()) {
            //Lastly look directly in the classpath
            String classPath = System.getProperty("java.class.path");
            StringTokenizer stz = new StringTokenizer(classPath, File.pathSeparator);

            boolean foundFile = false;
            while (stz.hasMoreTokens() && !foundFile) {
                ctypeFile = stz.nextToken() + fs + fileName;
                tempFile = new File(ctypeFile);
                if ((null != tempFile) && (true == tempFile.canRead())) {
                    foundFile = true;
                } else {
                    tempFile = null;
                }
            }
        }
    }
    return tempFile;
}

/**
* This method determines if a given address points to a valid
* address in the dump.
* @param   DvAddress addr  -an address in the dump
*          DvAddressSpace -the address space of the dump
* @return  true - if the given address is found in the dump
* 		   false - if the address was not found in the dump
*/
static public boolean checkAddressInDump(DvAddress addr, DvAddressSpace asid) {
    //	determine if the value of the given address can be found in the dump
    boolean foundAddrInDump = false;
    //check the address
    try {
        // The address counts as present only if an int read at it succeeds.
        asid.readInt(addr);
        //the read above succeeded, so the address is in the dump
        foundAddrInDump = true;
    } catch (DvAddressException ae) {
        //exception in getting address value - return false;
    }
    return foundAddrInDump;
}

/**
* This method splits up a string into a Vector of smaller strings. The delimiters
* are often white spaces(i.e " ") but in this context they can be and other char
* @param   String cmdLine -the commandLine
*          delimiters  -delims are chars that we want the string chopped around
* @return  Vector smallerStrings -the Vector object that breaks the string on into
*			a Vector by the given char values.
*/
static public Vector splitIntoPieces(String cmdLine, String delimiters) {
    Vector smallerStrings = new Vector();
    // Runs of delimiters produce no empty strings. Input that is all delimiters gives an empty
    // Vector.
    StringTokenizer defaulttokenizer = new StringTokenizer(cmdLine,delimiters);
    int toksizecount = defaulttokenizer.countTokens();
    if(0==toksizecount) {
        return smallerStrings;
    }
    while (defaulttokenizer.hasMoreTokens()) {
        smallerStrings.add(defaulttokenizer.nextToken());
    }
    return smallerStrings;

}

/**
* This method checks to see if a typeFile has been loaded into memory
* @return  true if the typeFile has been loaded, false if it has not been loaded
*
*/
static public boolean isTypeFileLoaded() {
    return typeFileLoaded;
}

/**
* This method lets the caller set the typefile to loaded
* @param   boolean typeFileBool  true - set the typefile to loaded false - set the typefile to not loaded
*/
static public void setTypeFileLoaded(boolean typeFileBool) {
    typeFileLoaded = typeFileBool;
}

static public String remove0x(String inStr) {
    // The result is always trimmed and upper-cased, even without the prefix, so " 0x1f " gives
    // "1F". Only one prefix is removed.
    String temp = inStr.trim().toUpperCase();

    if(temp.startsWith("0X")) {
        temp = temp.substring(2);
    }
    return temp;
}

static public String removeAtSign(String inStr) {
    // The result is trimmed and upper-cased whether or not a leading '@' is removed.
    String temp = inStr.trim().toUpperCase();

    if(temp.startsWith("@")) {
        temp = temp.substring(1);
    }
    return temp;
}

/**
 * The type "A", "P" or "T", in any case, selects the address space, process or thread named by the
 * ASID, PID and THREAD set values. Any other type gives null. The process is searched only once an
 * address space is found, and the thread only once a process is found.
 */
static public Object getAPT(DvDump _dump, String type) {
    String asidId = DvUtils.getValue("ASID");
    String threadId = DvUtils.getValue("THREAD");
    String procId = DvUtils.getValue("PID");
    Object o = null;

    DvProcess theProc = null;
    DvThread theThread = null;

    DvAddressSpace theASID = DvUtils.findAsid(_dump, asidId);
    if(null != theASID) {
        theProc = DvUtils.findProc(_dump, procId, theASID);
        if(null != theProc) {
            theThread = DvUtils.findThread(_dump, threadId, theASID, theProc);
        }
    }
    if(type.toUpperCase().equals("A")) {
        o = theASID;
    } else if(type.toUpperCase().equals("P")) {
        o = theProc;
    } else if(type.toUpperCase().equals("T")) {
        o = theThread;
    }
    return o;
}

/**
* @return    a Vector containing elements of hintList
*/
static public Vector getAllJVMHints(DvAddressSpace _as) {
    Vector retVec = new Vector();
    JVMHints theJVMHints = null;

    // jvmHints is created by setupJVMHints, which must run first. An address space without hints
    // gives an empty Vector.
    if(0 != jvmHints.size()) {
        for(int i=0; i< jvmHints.size(); ++i) {
            theJVMHints = (JVMHints)jvmHints.get(i);
            if(theJVMHints.getId().equals(_as.id())) {
                retVec = theJVMHints.getAllValues();
                return retVec;
            }
        }
        //did not find existing hint for this AS
        // should never come to this unless this method is called
        // before setting up hints
    }
    return retVec;
}

/**
* @return    the hint value stored under the given key, or null
*/
static public String getJVMHint(DvAddressSpace _as, String key) {
    String retVal = null;
    JVMHints theJVMHints = null;

    // Needs setupJVMHints to have run. If no hints exist for this address space, or the key is
    // missing, the result is null.
    if(0 != jvmHints.size()) {
        for(int i=0; i< jvmHints.size(); ++i) {
            theJVMHints = (JVMHints)jvmHints.get(i);
            if(theJVMHints.getId().equals(_as.id())) {
                retVal = theJVMHints.getValue(key);
                return retVal;
            }
        }
        //did not find existing hint for this AS
        // should never come to this unless this method is called
        // before setting up hints
    }
    return retVal;
}

/**
 * Each entry is "search text,end text or !,property name"; it is parsed by JVMHints.setAllValues.
 * The trailing comma on the first entry gives no extra token, because StringTokenizer skips empty
 * tokens.
 */
static private String[] hintListJvm = {
"Jvm @ 0x,!,JVM,",
"lk :,LockInterface @ 0x,LOCKINTERFACE",
"lk :,dataP = 0x,LKGLOBALPTR",
"dg :,dataP = 0x,DGGLOBALPTR",
"st :,dataP = 0x,STGLOBALPTR"
};

static private String[] hintListSTGlobal = {
"allocbits = 0x,!,ALLOCBITS",
"MH_heapbase = 0x,!,MH_HEAPBASE",
"MH_heaplimit = 0x,!,MH_HEAPLIMIT",
"curHeapMin = 0x,!,CURHEAPMIN",
"curHeapMax = 0x,!,CURHEAPMAX",
"TH_heapbase = 0x,!,TH_HEAPBASE",
"TH_heaplimit = 0x,!,TH_HEAPLIMIT",
"loadedACSClasses = 0x,!,LOADEDACSCLASSES",
"loadedSystemClasses = 0x,!,LOADEDSYSTEMCLASSES",
"loadedClasses = 0x,!,LOADEDCLASSES"
};

public boolean validateJVM() {
    return true;
}

static public void setupJVMHints(CTypeObject cto, DvAddressSpace _as) {
    trace(" Entry to DvUtils:setupJVMHints",0, false);
    JVMHints myHint = null;

    if(null == jvmHints) {
        jvmHints = new Vector();
    } else {
        // Clearing here means the list holds only the hints of the most recent address space
        // passed in.
        jvmHints.clear();
    }
    if(0 != jvmHints.size()) {
        for(int i=0; i< jvmHints.size(); ++i) {
            myHint = (JVMHints)jvmHints.get(i);
            if(myHint.getId().equals(_as.id())) {
                //SET UP THE HINTS
                myHint.setAllValues(cto, hintListJvm);
                DvUtils.setupSTGHints(myHint, _as);
                trace(" Exit from DvUtils:setupJVMHints",0, false);
                return;
            }
        }
    }
    trace("\tCreating new JVMHints",0, false);
    myHint = new JVMHints(_as.id(), cto);
    //SET UP THE HINTS
    myHint.setAllValues(cto, hintListJvm);
    jvmHints.add(myHint);
    // STGlobal hints are merged into the same JVMHints object. They need STGLOBALPTR, which the
    // hintListJvm pass must have set first.
    DvUtils.setupSTGHints(myHint, _as);
    trace(" Exit from DvUtils:setupJVMHints",0, false);
}

static public void setupSTGHints(JVMHints jh, DvAddressSpace as) {
    String stglobalPtr = jh.getValue("STGLOBALPTR");
    if(null != stglobalPtr && null != as) {
        //we have a global pointer
        DvAddress theAddr = as.createAddress(DvUtils.hexToLong(stglobalPtr));
        if(DvUtils.checkAddressInDump(theAddr, as)) {
            //get the STGLobal Object
            CTypeObject cto = DvUtils.formatAddrAsType(as, theAddr, "STGlobal");
            jh.setAllValues(cto, hintListSTGlobal);
        }
    }
}

static public CTypeObject formatAddrAsType(DvAddressSpace _as,
     DvAddress _addr, String ctypeStr) {
    CTypeObject cto = null;
    //test for existence of the CType of name ctypeStr
    //get the type
    CType foundct = CType.find(ctypeStr);
    if(null != foundct) {
        trace("name: " + foundct.name + "\n" +
	          "descr:" + foundct.description + "\n" +
	          "address:" + Long.toHexString(_addr.getAddressAsLong()),
	           0, false);
        //we have a ctype object and type
        //create a CTypeObject using the type name and specified address(_addr)
        cto = new CTypeObject(ctypeStr, _addr, _as);
    }
    return cto;
}

static public String getCtypeFile(DvDump _dump, String fileStr) {
    String retStr = null;
    String tokStr = null;
    String tempStr = null;

    Vector fileInfos = getMultiplePropertyValues("CTypeFile","Dv.properties");
    if(fileInfos.size() > 0) {
        //found at least one
        for(int i=0; i < fileInfos.size(); ++i) {
            tempStr = (String)fileInfos.elementAt(i);
            StringTokenizer st = new StringTokenizer(tempStr,",");
            // Each entry is "key,file". The first key found case-insensitively inside fileStr
            // wins. An entry without a comma makes the second nextToken throw.
            tokStr = st.nextToken();
            tokStr = tokStr.toUpperCase();
            if((-1 != fileStr.toUpperCase().indexOf(tokStr))) {
                //found match
                retStr = st.nextToken();
                retStr = retStr.trim();
                // Setting i to the size ends the loop after the first match.
                i = fileInfos.size();
            }
        }
    }
    return retStr;
}

/**
 * Reads numbered keys stanzaStr1, stanzaStr2, and so on, stopping at the first gap or after 998.
 * With CTypeFile1, CTypeFile2 and CTypeFile4 present, CTypeFile4 is never read. The file is loaded
 * again on every call.
 */
static public Vector getMultiplePropertyValues(String stanzaStr, String pFileName) {
    Vector retVec = new Vector();
    String value = null;
    Properties p = null;
    FileInputStream fis = null;
    //test for file stuff
    try {
        fis = new FileInputStream(pFileName);
        p = new Properties();
        p.load(fis);
        fis.close();
    } catch(IOException ioe) {
        //error in file test next place
        String fs = System.getProperty("file.separator");
        p = searchClassPathForPropFile("com" + fs +
              "ibm" + fs + "jvm" + fs + "dump" +
              fs + pFileName);
        if(null == p) {
            p = searchClassPathForPropFile(pFileName);
        }
    }
    if(null != p) {
        Enumeration en = p.propertyNames();
        for(int count = 1; count < 999; ++count) {
            value = p.getProperty(stanzaStr + count);
            if(null != value) {
                retVec.add(value);
            } else {
                count = 999;

            }
        }
        return retVec;
    }
    return retVec;
}

static public long getFieldAddress(long startAddress, String[] ctypeAndField, DvAddressSpace as) throws DvAddressException {
    // ctypeAndField is {type name, field name}. Any other length throws DvAddressException.
    if(ctypeAndField.length == 2) {
        //ctypeAndField[0] is name
        //ctypeAndField[1] is field
        long fieldAddr = new CTypeObject(ctypeAndField[0], startAddress, as).getField(ctypeAndField[1]).getAddr();
        return fieldAddr;
    } else {
        //length not equal to two - throw address exception
        throw new DvAddressException("Odd number of arguments in String[]");
    }
}

static public long getFieldValue(long startAddress, String[] ctypeAndField, DvAddressSpace as, DvDump dump) throws DvAddressException{
    long value = 0;
    if(!DvUtils.checkAddressInDump(as.createAddress(startAddress),as)){
                throw new DvAddressException ("Address not in dump");
            }
    if(ctypeAndField.length == 2) {
        //ctypeAndField[0] is name
        //ctypeAndField[1] is field
        long fieldAddr = new CTypeObject(ctypeAndField[0], startAddress, as).getField(ctypeAndField[1]).getAddr();
        if(!DvUtils.checkAddressInDump(as.createAddress(fieldAddr),as)){
                throw new DvAddressException ("Address not in dump");
        }
        // The field is read at pointer width, 8 bytes on 64-bit architectures and 4 bytes
        // otherwise.
        if(true == DvUtils.is64BitSystem(dump.getArchitecture())) {
            value = as.readLong(as.createAddress(fieldAddr));
        } else {
            value = as.readInt(as.createAddress(fieldAddr));
        }

        return value;
    } else {
        //length not equal to two - throw address exception
        throw new DvAddressException ("More or Less than two elements in String[]");
    }
}

/**
 * Patterns are tried in order, and the result is that of the last one tried. "*" or "**" matches
 * anything. A lone "!" stops with false. A leading "!" negates, and a negated pattern that matches
 * stops with false at once. Comparison ignores case.
 */
public static boolean filtrate(String n,Vector filtArg){
        boolean contains = false;
        boolean not;
        boolean beg_star;
        boolean end_star;

        n = n.toUpperCase();
        boolean done = false;
        for(int i = 0; i < filtArg.size() && false == done; ++i){
            contains = false;
            String arg = (String)filtArg.get(i);
            not = false;
            beg_star = false;
            end_star = false;
            //handle "*" or "**"
            if( arg.equals("*") || arg.equals("**")){
                //we have everything display everything
                contains = true;
                done = false;
                continue;
            }
            //handle the '!'
            if( arg.equals("!")){
                done = true;
                contains = false;
                continue;
            }
            if(arg.startsWith("!")){
                not = true;
                arg = arg.substring(1);
            }
            //begins with *
            if(arg.startsWith("*")){
                beg_star = true;
                arg = arg.substring(1);
            }
            //ends with *
            if(arg.endsWith("*")){
                end_star = true;
                arg = arg.substring(0,arg.length()-1);
            }
            arg = arg.toUpperCase();
            // Example: with {"JAVA*", "!*LANG*"}, "java/lang/String" gives false, "java/util/List"
            // gives true, and "com/x" also gives true, because a non-matching negated pattern sets
            // true.
            if( true == beg_star && true == end_star){
                if(-1 != n.indexOf(arg)){
                    if(not) {
                        done = true;
                        contains = false;
                    } else{
                        contains = true;
                    }
                } else if(not){
                    contains = true;
                }
            }
            if( true == beg_star && false == end_star){
                if(n.endsWith(arg)){
                    if(not) {
                            done = true;
                            contains = false;
                        } else{
                            contains = true;
                    }
                } else if(not){
                    contains = true;
                }
            }
            if( true == end_star && false == beg_star){
                if(n.startsWith(arg)){
                        if(not) {
                            done = true;
                            contains = false;
                        } else{
                            contains = true;
                        }

                } else if(not){
                        contains = true;
                }
            }
            if( false == end_star && false == beg_star){
                if(n.equals(arg)){
                        if(not) {
                            done = true;
                            contains = false;
                        } else{
                            contains = true;
                        }

                } else if(not){
                    contains = true;
                }
            }
        }
        return contains;
}

static public String getStringFromBytes(byte[] bytes){
        StringBuffer valueBuffer = new StringBuffer();
        for(int i=0; i < bytes.length; ++i){
            // Stops at the first zero byte, and a zero first byte gives "". Each byte is cast
            // straight to char, so negative bytes become chars 0xFF80 to 0xFFFF.
            if(bytes[i] == 0|| bytes[0] == 0){
                break;
            }
            valueBuffer.append((char)bytes[i]);
        }
        return valueBuffer.toString();
    }

static public long getPtrFromPtr(DvDump dump, DvAddressSpace as, long address ) throws DvAddressException{
        long retLong = 0L;
        // Pointer width follows the dump architecture: a long read on 64-bit, an int read
        // otherwise.
        if(true == DvUtils.is64BitSystem(dump.getArchitecture())) {
            retLong = as.readLong(as.createAddress(address));
        } else {
            retLong = as.readInt(as.createAddress(address));
        }
        return retLong;
    }

static public short bytesToShort(byte[] helper, int offset, int dumpEndian_8_4) {
    short retval=0;

    // The int argument is an architecture index, not a byte count. An unknown index reads as
    // little endian.
    if(true == DvUtils.isBigEndian(dumpEndian_8_4)){
        // The high byte is kept signed and the low byte masked to 0..255. Big endian {0x01,0x02}
        // gives 258, and {0xFF,0xFE} gives -2.
        retval = (short)(helper[offset] * 256 + (helper[1 + offset] & 0xff));
    } else {
        retval = (short)(helper[1 + offset] * 256 + (helper[offset] & 0xff));
    }
    return retval;
}

/**
* Prints the given String to System.err when forced or when verbose tracing is on
* @param      String str - the text to print
*             int i - a level shown in front of the text
*             boolean force - print even when verbose is off
*/

static public void trace(String str, int i, boolean force) {
    // Output goes to System.err as "(level)text", for example "(0)Looking for command plugins".
    if (true == force || true == verbose) {
	System.err.println("(" + i + ")" + str);
    }
}

//enable/disable trace
static public void setVerbose(boolean v) {
    verbose = v;
}

static public void loadFormatFile(Vector messages) {
    FileInputStream fis = null;
    File formatFile = null;
    String fileName = DvUtils.getValue("FORMATFILE");
    // FORMATFILE is tried as given, then through searchForFile. messages may be null, in which
    // case nothing is reported.
    if(null != fileName && !fileName.equals("")) {
        formatFile = new File(fileName);
        if(false == formatFile.canRead()){
            formatFile = DvUtils.searchForFile(fileName);
        }
        if (formatFile != null && false != formatFile.canRead()){
            //we can attempt to load the ctype file
            if(null != messages) {
                messages.add(" FORMATFILE is " + formatFile.getAbsolutePath());
            }
            try {
                fis = new FileInputStream(formatFile);
                fis.close();
                new CTypeFile().processTypes(formatFile.getAbsolutePath());
            }catch (FileNotFoundException fnfe) {
            } catch (IOException ioe) {
                if(null != messages){
                        messages.add(" IOError for " + fileName);
                }
            }
        } else {
            //File not found report on that
            if(null != messages) {
                messages.add(" FORMATFILE " + fileName + " not found.");
            }
        }
    } else {
        if(null != messages) {
            messages.add(" No FORMATFILE setting.");
        }
    }
}

static public String stringFromAddress(long a, DvAddressSpace _as) {
    byte[] temp = null;
    int lth = 0;
    boolean notdone = false;
    String s = "!!!! value could not be established !!!!";
    // Walks forward until a zero byte or an unreadable address. If the first byte is zero or
    // unreadable, the placeholder text is returned instead of "".
    while(false == notdone) {
        //get the length using DvAddress
        try {
            byte b = _as.readByte(_as.createAddress(a + lth));
            if(0 == b) {
                notdone = true;
            } else {
                ++lth;
            }
        } catch (DvAddressException dae) {
            notdone = true;
        }
    }
    if(0 != lth) {
        //calculate out the string
        try {
            temp = _as.readBytes(_as.createAddress(a), lth);
            // Bytes are decoded with the platform default charset.
            s = new String(temp);
        } catch (DvAddressException dae) {
        }
        temp = null;
    }
    return s;
}

static public String stripToFileName(String s) {
    String retString = null;
    // Returns the last segment after '/' or '\': "a/b\c.txt" gives "c.txt". A string with no
    // segments, such as "" or "//", gives null.
    StringTokenizer st = new StringTokenizer(s, "\\/");
    int size = st.countTokens();
    for(int i=0; i < size; ++i) {
        retString = st.nextToken();
    }
    return retString;
}

static final String getTime() {
    Calendar cal = Calendar.getInstance();
    // Formats the current time of day only, in the default locale's style.
    return  df.format(cal.getTime());
}

private static class JVMHints {
    protected String as_id;
    protected Properties properties;

    protected JVMHints(String asid, CTypeObject asName){
        as_id = asid;
        properties = new Properties();
    }

    protected String getId(){
        return as_id;
    }


    protected String getValue(String key){
        return properties.getProperty(key.toUpperCase());
    }

    protected void setValue(String key, String value){
        properties.setProperty(key.toUpperCase(), value);
    }
    /* cto - the object whose formatted text is parsed *
    * hintEntries - a set of strings that are formatted like so *
    * searchstring,!/endcharforsearchstring,propertyname */
    protected void setAllValues(CTypeObject cto, String[] hintEntries){
        String helper = cto.toString();
        for(int i=0; i <hintEntries.length; ++i){
            String currEntry = hintEntries[i];
            StringTokenizer st = new StringTokenizer(currEntry, ",");
            String seek = st.nextToken();
            String endBefore = st.nextToken();
            if(endBefore.equals("!")){
                endBefore = null;
            }
            String theProperty = st.nextToken();

            //indices to help us in the string
            int seekIndex=0;
            int endBeforeIndex=0;

            //attempt to search for entry and endEntry
            seekIndex = helper.indexOf(seek);

            if(-1 != seekIndex){
                //found seek index
                if(null != endBefore){
                    //do a search endBefore string
                    endBeforeIndex = helper.indexOf(endBefore, seekIndex);
                    if(-1 != endBeforeIndex) {
                        endBeforeIndex += endBefore.length();
                    }
                } else {
                    //set the endBeforeIndex to the end of the seek string
                    endBeforeIndex = seekIndex+seek.length();
                }
            }
            if(-1 !=seekIndex &&  -1 != endBeforeIndex){
                //found hex string
                int spaceLoc = helper.indexOf(" ", endBeforeIndex);
                if(-1 != spaceLoc) {
                    String hexString= helper.substring(endBeforeIndex,spaceLoc);
                    //set the value
                    properties.setProperty(theProperty.toUpperCase(), hexString.trim());
                }
            }
        }
    }
    protected Vector getAllValues(){
        Vector out = new Vector();
        String key = null;
        Enumeration en = properties.propertyNames();
        while(en.hasMoreElements()){
            // Each entry has the form "KEY = value". The order follows the Properties enumeration,
            // which is unspecified.
            key = (String)en.nextElement();
            out.add(key +" = "+getValue(key));
        }
        return out;
    }
}

}
