/*
 * Static helpers for the dump viewer: locating property files, finding and loading dump and
 * command plugins by reflection, hex and byte conversions, pattern searches in dump files and in
 * dump memory, and reading fields and strings from control blocks in a dump's address spaces.
 * Shared state lives in static fields, chiefly setValues, the session settings read by getValue,
 * and jvmHints, the per-JVM values filled by setupJVMHints. getAPT turns the ASID, PID and THREAD
 * settings into the current address space, process and thread, and several readers
 * (jvmFromThreadId, setupSTGHints, getStringFromAddress) start from it, so initSetCommand or
 * setProperties must have filled setValues first. writetoTrace output appears only after
 * setVerbose or enableConsoleTrace turns it on, and goes to standard error and, when one is set,
 * to the Trace Console text area.
 */
package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.plugins.CommandPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class DvUtils{

	
	/**
	 * Suffix of the recognised dump source, set by findDumpClass from the "Suffix" setting or the
	 * dump's own getSuffix, and matched by findMethodForCurrentSuffix against each plugin's
	 * getSuffixes.
	 */
	private static String 					suffix=null;
	/**
	 * Cached current thread, process and address space, consulted first by findThread, findProc
	 * and findAsid; a cached entry is returned only when its id equals the requested one.
	 */
	private static DvThread 				currentThread=null;
	private static DvProcess 				currentProcess=null;
	private static DvAddressSpace 			currentAsid=null;
	/**
	 * Session settings keyed by upper-cased names (see setValue and getValue); null until
	 * initSetCommand or setProperties supplies a Properties object, and getValue, setValue and
	 * getPropertyNames need it non-null.
	 */
	private static Properties 				setValues=null;
	private static String 					traceString;
	private static String 					traceString1;
	private static String 					traceString2;
	private static boolean 					order12=true;
	/**
	 * Contents of Dv.properties, loaded lazily by getDvProperty; while the search keeps failing it
	 * stays null and each call searches again.
	 */
	private static Properties 				dvProperties=null;
	/**
	 * Lookup string read two characters at a time by bytesToHexString, at the position twice the
	 * unsigned byte value.
	 */
	public static String 					byteToHex="000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF";
	/**
	 * Master switch for writetoTrace; enableConsoleTrace and setVerbose both write it.
	 */
	private static boolean					verbose=false;
	private static boolean					force=false;
	/**
	 * When true, writetoTrace prefixes each standard-error line with getTime().
	 */
	private static boolean					bTraceTime=false;

	public static String 					byteToAscii="................................ !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~.................................................................................................................................";
	public static String					byteToEbcdic="..........................................................................\u00a3.<(+|&.........!$*);\u00ac-/.........,%_>?..........:#@'=\".abcdefghi.......jklmnopqr........stuvwxyz...............`.......ABCDEFGHI.......JKLMNOPQR........STUVWXYZ......0123456789......";

	// Whether a types file has been loaded
	private static boolean 					typeFileLoaded = false;
	
	// JVMHint data trapped in the DvUtils layer
	private static Vector					jvmHints=null;

	/**
	 * Time-only formatter used by getTime, shared by every caller since it is static.
	 */
	private static DateFormat 				df = DateFormat.getTimeInstance();

	static int traceHandle;
	/**
	 * The constants ENTRY to ERROREXIT, 0 to 4, match the positions of the five templates in this
	 * array.
	 */
	static final String[] templates = {"0 DvConsole: %s", "1 DvConsole: %s", "2 DvConsole: %s", "4 DvConsole: %s",
			"5 DvConsole: %s"};
	static final int ENTRY = 0;
	static final int EXIT = 1;
	static final int EVENT = 2;
	static final int EXCEPTION = 3;
	static final int ERROREXIT = 4;
	
	
	/**
	 * The start marker goes through writetoTrace, so it is emitted only when verbose is already
	 * on.
	 */
	public static void initTrace() {
		writetoTrace(" trace started  ");
	}

	public static void errorMsg(String error, int severity) {
		System.err.println("\n***** ERROR **********");
		System.err.println(error);
		System.err.println("***** ERROR **********\n");
	}
	
	public static void infoMsg(String info) {
		System.out.println("\n***** Information **********");
		System.out.println(info);
		System.out.println("***** Information **********\n");
	}
	
	
	/**
	 * Each entry is "first anchor,second anchor,KEY" for JVMHints.setAllValues: the value is the
	 * text after the second anchor (searched from the first anchor onwards), or after the first
	 * anchor when the second is "!", up to the end of that line, stored under KEY.
	 */
	private static String[] hintListJvm= {
		"Jvm @ 0x,!,JVM,",
		"lk :,LockInterface @ 0x,LOCKINTERFACE",
		"lk :,dataP = 0x,LKGLOBALPTR",
		"dg :,dataP = 0x,DGGLOBALPTR",
		"st :,dataP = 0x,STGLOBALPTR",
		"cl :,class_mirrors = 0x,CLASSMIRRORS",
		"fullVersion = ,!,FULLVERSION"
	};


	
	/**
	 * Same format, applied by setupSTGHints to the formatted STGlobal control block rather than to
	 * the JVM structure.
	 */
	private static String[] hintListSTGlobal= {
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


	/**
	 * Search order: name in the current directory, then the package-relative path under each
	 * class-path directory, then name directly under each class-path directory, then a
	 * class-loader resource at the package path; the first source found wins and null means none
	 * was found.
	 */
	public static Properties findPropertiesFile(String name){
		
		Properties retP=null;
		
		// Look in default directory
		String sep=System.getProperty("file.separator");

		// A successful open and load returns at once; any IOException, including a missing file,
		// falls through to the class-path searches.
		try (FileInputStream x=new FileInputStream("."+ sep + name)){
			retP=new Properties();
			retP.load(x);
			return retP;
		}
		catch (IOException e){
			writetoTrace("   ... permeating through classpath");
			String path="com"+sep+"ibm"+sep+"jvm"+sep+"dump"+sep+"format"+sep+name;
			retP= searchClassPathForPropFile(path);
			if (retP==null){
				path=name;
				retP=searchClassPathForPropFile(path);
			}
			
			if (retP!=null){
				return retP;
			}
			else if (retP==null){
				writetoTrace("   ... looking in jar file");
				Properties tProps=new Properties();
				// getClassLoader returns null for the bootstrap loader, hence the fallback to the
				// system loader for the resource lookup.
				ClassLoader cl=DvConsole.class.getClassLoader();
				if (cl==null){ cl=ClassLoader.getSystemClassLoader(); }
				try{
					String path1="com/ibm/jvm/dump/format/"+name;
					InputStream iStream=cl.getResourceAsStream(path1);
					// A null stream means the resource is absent; control then reaches the final
					// return null.
					if (iStream!=null){
						try{
							tProps.load(iStream);
						} finally {
							iStream.close();
						}
						retP=tProps;
						return retP;
					}
				}
				catch (IOException e1){
					writetoTrace("   ... unable to find Dv.properties anywhere!");
					return null;
				}
				
			}
		}
		
		return null;					
	}
	
	/**
	 * Returns null when no Dv.properties could be found or the key is absent. Entry and exit trace
	 * lines are written for every key except EarlyTrace.
	 */
	public static String getDvProperty(String propname){
		if(!(propname.equals("EarlyTrace"))){
			writetoTrace("DvUtils:getDvProperty entry ("+propname+")");
		}
		String retstr=null;
		// Loaded on first use and kept; a failed search leaves the field null, so the next call
		// searches again.
		if (dvProperties==null){ 
			dvProperties = findPropertiesFile("Dv.properties");
		}
		if (dvProperties != null) { 
			retstr = dvProperties.getProperty(propname);
		}
		if(!(propname.equals("EarlyTrace"))){
			writetoTrace("DvUtils:getDvProperty exit ("+retstr+")");
		}
		return retstr;
	}


	/**
	 * Reads from DvConsole.supplementalP; when that is null every key gives null.
	 */
	public static String getSuppProperty(String propname){
		if(!(propname.equals("EarlyTrace"))){
			writetoTrace("DvUtils:getSuppProperty entry ("+propname+")");
		}
		String retstr=null;		
		if (DvConsole.supplementalP != null){
			retstr = DvConsole.supplementalP.getProperty(propname);
		}
		
		if(!(propname.equals("EarlyTrace"))){
			writetoTrace("DvUtils:getSuppProperty exit ("+retstr+")");
		}
		return retstr;
	}

	
	/**
	 * Tries propfile relative to each class-path entry in order and stops after the first one that
	 * opens and loads; returns null when no entry could be opened.
	 */
	public static Properties searchClassPathForPropFile(String propfile){
		Properties p=null;
		String cp=System.getProperty("java.class.path");
		String ps=System.getProperty("path.separator");
		StringTokenizer st=new StringTokenizer(cp, ps);
		boolean foundit=false;
		while ((st.hasMoreTokens()) && (!foundit)){
			String sep=System.getProperty("file.separator");
			String path=st.nextToken() + sep + propfile;
			
			try (FileInputStream x=new FileInputStream(path)){
				p=new Properties();
				p.load(x);
				foundit=true;
			}catch(IOException e){
				//eat the exception as it may be ok
			}
		}
		return p;
	}


	/**
	 * Builds the comma list of plugin class names from the CommandPlugins key of Dv.properties
	 * and, when supplemental is true, appends the supplemental list, e.g. "A,B" and "C" give
	 * "A,B,C"; either list alone is used when the other is missing. Returns null after an error
	 * message when neither has the key, otherwise the instances built by findCommandClasses.
	 */
	public static Vector findCommandPlugins(boolean supplemental, Vector output){
		writetoTrace("Looking for command plugins");
		Vector theCommandClasses=new Vector();
		
		String dp=getDvProperty("CommandPlugins");
		if(supplemental){
			String supp=getSuppProperty("CommandPlugins");
			if (dp==null){
				dp=supp;
			} else if (supp!=null){
				dp=dp + "," + supp;
			}
		}

		if (dp==null) {
			errorMsg("No CommandPlugins stanza(s) found ",0);
			return null;
		} else {
			
			theCommandClasses=findCommandClasses(dp, output);
			writetoTrace(" DvUtils:findCommandPlugins - " + theCommandClasses.size() + " command plugins found");
	
		}
		return(theCommandClasses);

	} // end findCommandPlugins
	

	/**
	 * The DumpPlugins key lists candidate dump classes; without it only SDFFDump is tried. Returns
	 * the first candidate that accepts filename, or null.
	 */
	public static DvDump findDumpPlugin(String filename){

		boolean bResult=false;
		writetoTrace("Looking for dump plugin that supports " + filename );

		String dp = getDvProperty("DumpPlugins");
		if (dp==null) {
			dp="SDFFDump";
		}
		
		DvDump theDump = findDumpClass(filename, dp);
		
		if(theDump!=null){
			bResult=true;
		}
		else {
			writetoTrace("No dump plugin owned up to supporting " + filename );
		}
		return(theDump);

	}	// end findDumpPlugin

	
	public static void enableConsoleTrace(boolean b){
		verbose=b;
	}

	/** The viewer's frame manager, and the Trace Console text that trace lines also go to. */
	private static Dvifm theIFM;
	private static javax.swing.JTextArea tc_text;

	public static void setTheIFM(Dvifm ifm){
		theIFM=ifm;
	}

	public static Dvifm getTheIFM(){
		return theIFM;
	}

	public static void setTc_text(javax.swing.JTextArea tc){
		tc_text=tc;
	}

	public static boolean isTraceOn(){
		return verbose;
	}
	

	/**
	 * Silent unless verbose. The text area receives the entry without the time prefix even when
	 * bTraceTime adds one to the standard-error line.
	 */
	public static void writetoTrace(String traceEntry){
		if (verbose){
			if (bTraceTime){
				System.err.println(getTime() + traceEntry);
			}
			else{
				System.err.println(traceEntry);
			}
			if (tc_text!=null){
				tc_text.append(traceEntry+"\n");
			}
		}
	}


	/**
	 * Accepts an optional lower-case "0x" prefix and at most 16 digits, accumulating
	 * value*16+digit left to right; example "0x1F" gives 1*16+15 = 31. An upper-case "0X" is not
	 * stripped and fails on the X as a bad digit, sixteen F digits wrap past the long range to -1,
	 * and an empty string returns 0.
	 */
	public static long hexToLong(String hex) throws NumberFormatException{
		long ret=0;
		
		if (hex.startsWith("0x") ) {
			hex=hex.substring(2, hex.length());
		}
		int j=hex.length();
		if (j<=16){
			for (int i=0; i<j; i++){
				int digit=hexValue(hex.charAt(i));
				if (digit==-1){
					throw new NumberFormatException("Bad hex input");
				}
				ret=ret*16+digit;
				
			}
		}
		else{
			throw new NumberFormatException("Too many hex digits");
		}
		return ret;
	}
		




	/******************************************************************/
	/*	hexValue														*/
	/*	Returns the binary value of the hexdecimal character			*/
	/*  passed in														*/
	/******************************************************************/
	public static int hexValue(char ch){
		// Any other character gives -1, which hexToLong turns into a NumberFormatException.
		switch (ch){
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
			return -1;
		}
	} // end hexValue(char)




	/**
	 * Loads each comma-separated, trimmed class name through the system class loader, instantiates
	 * it with its no-argument constructor and keeps it if it is a CommandPlugin, building a
	 * loading report. The report goes to output when given, else to standard output when no viewer
	 * started the console, else to the viewer's init vector. theList must contain at least one
	 * token: the first nextToken call throws NoSuchElementException otherwise.
	 */
	public static Vector findCommandClasses(String theList, Vector output){
		Vector commandClassInstances=new Vector();
		
		StringTokenizer st=new StringTokenizer(theList, ",");
		int count=st.countTokens();
		int pluginsLoadedOK=0;
		boolean done = false;
		String workString=st.nextToken();
		
			String loadingStats="*** Loading plugins ***\n";
		
		while (!done) {
			
			try {
				workString= workString.trim();
				writetoTrace(" Trying .." + workString);
				Class clz = null;
				// In GUI mode the name with "Gui" appended is tried first; if that class loads,
				// the report and error lines use the Gui name, otherwise the plain name is loaded.
				if (DvConsole.bGuiRequested) {
					// the viewer takes a plug-in's Gui form where it has one
					try {
						clz = ClassLoader.getSystemClassLoader().loadClass(workString + "Gui");
						workString = workString + "Gui";
					} catch (ClassNotFoundException e) {
					}
				}
				if (clz == null) {
					clz = ClassLoader.getSystemClassLoader().loadClass(workString);
				}
				
				CommandPlugin theInstance=null;
				
				try {
					// A class that is not a CommandPlugin loads and instantiates but fails this
					// cast, landing in the ClassCastException report; an InstantiationException
					// adds nothing to the report yet still counts as a failure in the totals
					// below.
					theInstance=(CommandPlugin) clz.newInstance();
					commandClassInstances.add(theInstance);
					loadingStats=loadingStats + "loaded " + workString + "\n";
					pluginsLoadedOK++;

				}
				catch(InstantiationException e){
				
				}
			
			}
			
			catch(ClassNotFoundException e) {
				loadingStats=loadingStats + "ERROR: " + workString + ".class - class not found\n";
				writetoTrace(" ERROR: " + workString + ".class - class not found");
			}
			
			catch(IllegalAccessException e){
				loadingStats=loadingStats + "ERROR: " + workString + " - IllegalAccessException\n";
				writetoTrace(" ERROR: " + workString + " - IllegalAccessException");
			}
			catch(ClassCastException cce){
				loadingStats=loadingStats + "ERROR: " + workString + " - is not a CommandPlugin\n";
				writetoTrace(" ERROR: " + workString + " - is not a CommandPlugin");
			}
			
			// The next token is fetched only after the current one is fully handled; running out
			// of tokens is the loop's only exit.
			try {
				workString=st.nextToken();
			}
			catch(NoSuchElementException e){
				done=true;
			}
								
		}

		// count is the token total taken before the loop. Example: "A, B,C" with B missing gives
		// count 3 and two loaded, so the report ends with 1 plugin(s) failed to load.
		if (pluginsLoadedOK==count){
			loadingStats = loadingStats + "\n" + "*** All plugins loaded successfully *** \n";
		} else {
			loadingStats=loadingStats + "\n*** ERROR: " + (count- pluginsLoadedOK) +  " plugin(s) failed to load *** \n";
		}
		
		// getViewerInit() is null when the console was not started by the viewer.
		if (DvConsole.getViewerInit()==null){
			if(output!=null){
				output.add(loadingStats);
			}
			else{
				System.out.println(loadingStats);
			}
		}
		else{
			if(output!=null){
				output.add(loadingStats);
			} else {
				DvConsole.getViewerInit().add(loadingStats);
			}
		}
		return(commandClassInstances);

	}



	/**
	 * For each comma-separated class name, loads it and calls its isSupportedSource(String) by
	 * reflection with a null receiver, so that method must be static; the first class answering
	 * true is instantiated and returned and later names are not tried. Load, lookup and invocation
	 * failures are reported and the next name is tried; null means no class accepted theSource.
	 */
	public static DvDump findDumpClass(String theSource, String theList){

		writetoTrace("Dumpviewer: findDumpClass entry - " + theSource + "-" + theList);
		DvDump theOne = null;
		

		StringTokenizer st=new StringTokenizer(theList, ",");
		boolean done = false;
		String workString=st.nextToken();
		Class clz, cs[];
		Method method;
		Object o;
		int i=0;
		
		while (!done) {	
			try {
				
				writetoTrace(" Trying .." + workString);
				clz = ClassLoader.getSystemClassLoader().loadClass(workString);
				cs = new Class[1];
				cs[0] = String.class;
				method = clz.getMethod("isSupportedSource", cs);
				o=method.invoke(null, theSource);
				Boolean b=(Boolean)o;
				
				if (b.booleanValue()==true) {
				
					try{
						
						// On a failed instantiation done stays false, so the search moves on to
						// the next name.
						theOne=(DvDump) clz.newInstance();
						// A "Suffix" setting overrides the dump's own suffix; setValues must
						// already exist for getValue.
						suffix=getValue("Suffix");
						if (suffix==null) {
							suffix = theOne.getSuffix();
						}
						done = true;
						
					}	// end try
					catch(InstantiationException e){
						System.err.println("\nInstantiationException");
					}
					catch(IllegalAccessException e){
						System.err.println("\nIllegalAccessException");
					}
				}
			}	// end try
			catch(ClassNotFoundException e) {
				writetoTrace(" ERROR!!! " + workString + ".class was not found !!!!");
			}
			catch(NoSuchMethodException e) {
				writetoTrace(" ERROR!!! " + workString + ".class has no isSupportedSource method !!!!");
			}
			catch(IllegalAccessException e){
				System.err.println("\nIllegalAccessException");
			}
			catch(InvocationTargetException e){
				System.err.println("\nInvocationTargetException");
			}
				
			
			try{
				workString=st.nextToken();
			} catch(NoSuchElementException e) {
				done = true;
			}						
			i++;
								
		}
		
		writetoTrace("Dumpviewer: findDumpClass exit - " + ((theOne==null)?"Unrecognized format":"Recognized format"));
		
		return(theOne);

	}

	/**
	 * Removes only the first element equal to s; later duplicates stay, and a missing s leaves v
	 * unchanged.
	 */
	public static void removeSpecFromVector(Vector v, String s) {

		int found_it = -1;
		for (int i=0; i<v.size() && found_it==-1; i++) {
			if (((v.get(i))).equals(s)) {
				found_it = i;
			}
		}

		if (-1 != found_it) {
			v.remove(found_it);
		}

	}



	/**
	 * Does nothing once setValues is set. Otherwise tries DvSetDefaults.properties in the working
	 * directory, then at the package path under each class-path directory, then directly under
	 * each class-path directory, then as a class-loader resource; if all fail setValues stays null
	 * and a message goes to standard error.
	 */
	public static void initSetCommand(){
		if (setValues==null){
			try (FileInputStream x=new FileInputStream("DvSetDefaults.properties")){
				// This local hides the field, but setProperties stores the same object in the
				// field before load fills it, so the field receives the loaded settings.
				Properties setValues=new Properties();
				setProperties(setValues);				
				setValues.load(x);
			}catch(IOException e){

				String sep=System.getProperty("file.separator");
				String path="com"+sep+"ibm"+sep+"jvm"+sep+"dump"+sep+"format"+sep+"DvSetDefaults.properties";
				// Assigns the field directly, replacing any partly loaded object left by a failed
				// load above.
				setValues=searchClassPathForPropFile(path);
				if (setValues==null){
					path="DvSetDefaults.properties";
					setValues=searchClassPathForPropFile(path);
				}
			}
			if (setValues==null){
				Properties tProps=new Properties();
				ClassLoader cl=DvConsole.class.getClassLoader();
				if (cl==null){ cl=ClassLoader.getSystemClassLoader(); }
				try{
					String path="com/ibm/jvm/dump/format/DvSetDefaults.properties";
					InputStream iStream=cl.getResourceAsStream(path);
					if (iStream!=null){
						try{
							tProps.load(iStream);
						} finally {
							iStream.close();
						}
						setValues=tProps;
					}
				} catch (IOException e){
					
				}
			}
			if (setValues==null){
				System.err.println("Unable to find DvSetDefaults");
			}
		}
	}

	/**
	 * Requires setValues; names come in the unspecified order of Properties.propertyNames.
	 */
	public static Enumeration getPropertyNames() {
		return(setValues.propertyNames());
	}
	
	public static void setProperties(Properties p) {
		setValues=p;
	}
	

	/**
	 * Keys are upper-cased, so setValue("asid", v) and getValue("ASID") reach the same entry.
	 */
	public static void setValue(String key, String value){
		//if it is null, remove it so it will give back null instead of something like "null" which is what would
		//happen with the call below
		if ( value==null || value.equals("") )
		{
			setValues.remove(key.toUpperCase());
		} else {
		setValues.setProperty(key.toUpperCase(), value);
	}
	}
	
	/**
	 * Returns null for an absent key; throws NullPointerException if setValues has not been set.
	 */
	public static String getValue(String key){
		return setValues.getProperty(key.toUpperCase());
	}
	

	/**
	 * Returns -1 when setValues is null, the key is absent or the value is not a decimal int;
	 * example "12" gives 12 but "0x10" gives -1. A stored -1 looks the same as these cases.
	 */
	public static int getPropertyInt(String prop){
		int ret = -1;
		
		if(setValues != null){
			String s = setValues.getProperty(prop.toUpperCase());
			
			try { //the string may NOT translate into an integer so just eat any bad stuff
				ret = Integer.parseInt(s);
			}
			catch (Exception e) {
				//ret is set above
			}
		}
		return ret;
	}
	
	/**
	 * Unlike getValue, the key is not upper-cased, so it finds only keys given in their stored
	 * case; null when setValues is null.
	 */
	public static String getProperty(String prop){
		
		String retString=null;
		if(setValues != null){
			retString= setValues.getProperty(prop);
		}
		return retString;
	}
	
	/******************************************************************/
	/*	convertEndian													*/
	/*	Reverses the byte order of an int.								*/
	/******************************************************************/
	protected static final int convertEndian(int in){
		// Moves each byte to its mirrored position: 0x11223344 becomes 0x44332211. The first shift
		// is unsigned so the top byte brings no sign bits down, and the masks strip sign bits from
		// the middle two.
		return  (( in >>> 24 ) | ( in << 24 ) |
				( (in << 8) & 0x00FF0000 ) | ( (in >> 8) & 0x0000FF00));
	}


	/******************************************************************/
	/*	is64BitSystem													    */
	/*	Returns true for 64-bit systems	or false for 32-bit systems.				*/
	/******************************************************************/
	public static boolean is64BitSystem(int arch) {
		
		// The answer depends on whether the architecture's description text contains "64"; an arch
		// outside the ARCHITECTURE_DESCRIPTION array, negative included, gives false.
		boolean bRet=false;

		try {
			if (-1 != DvDump.ARCHITECTURE_DESCRIPTION[arch].indexOf("64")) {
				bRet=true;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			//bRet is set above
		}
	
		return bRet;

	}

	
	/******************************************************************/
	/*	isBigEndian														*/
	/*	Returns true for big endian systems								*/
	/******************************************************************/
	public static boolean isBigEndian(int arch) {
		
		// Same test as is64BitSystem but looking for "Big" in the description; out-of-range arch
		// gives false.
		boolean bRet=false;

	    try {
	        if (-1 != DvDump.ARCHITECTURE_DESCRIPTION[arch].indexOf("Big")) {
	            bRet=true;
	        } 
    	} catch (ArrayIndexOutOfBoundsException e) {
            //bRet is set above
    	}
	
		return bRet;

	}

	/******************************************************************/
	/*	convertToBigEndian												*/
	/*	convert a little endian value to big								*/
	/******************************************************************/
	public static byte[] convertToBigEndian(byte[] b){
		// Reverses 4- or 8-byte arrays into a new array, e.g. {1,2,3,4} becomes {4,3,2,1}; any
		// other length returns the same array object unchanged. The reversal does not depend on
		// the source byte order.
		if (b.length==4 || b.length==8){
			if (b.length==8){
				byte[] returnBytes=new byte[8];
				returnBytes[0]=b[7];
				returnBytes[1]=b[6];
				returnBytes[2]=b[5];
				returnBytes[3]=b[4];
				returnBytes[4]=b[3];
				returnBytes[5]=b[2];
				returnBytes[6]=b[1];
				returnBytes[7]=b[0];
				return returnBytes;
			}
			else {
				byte[] returnBytes=new byte[4];
				returnBytes[0]=b[3];
				returnBytes[1]=b[2];
				returnBytes[2]=b[1];
				returnBytes[3]=b[0];
				return returnBytes;
			}
		}
		else {
			return b;
		}
	}

	/******************************************************************/
	/*	bytesToHexString												*/
	/*	Converts a byte[] to a (char) hexidecimal pair					*/
	/*	for example 0A0B10 etc											*/
	/******************************************************************/
	public static String bytesToHexString(byte[] b){

		String retString="";
		int j=1;
		for (int i=0; i<b.length; i++){
			int ival=b[i];
			// Java bytes are signed, so negatives are moved into 0..255 by adding 256 (-1 becomes
			// 255, read from positions 510 and 511 of byteToHex). An empty array gives an empty
			// string.
			if (ival<0){
				ival=ival+256;
			}
			retString=retString+byteToHex.substring(ival*2, (ival*2)+2);
		}

		return (retString);

	}	// end bytesToHexString



	/**
	 * Output goes straight to the console unless a viewer started the console.
	 */
	public static boolean isConsoleOutput(){
		return DvConsole.getViewerInit()==null;
	}

	public static void output(String o){
		System.out.println(o);
	}

	/**
	  * 
	  * method findNextInFile
	  * 
	  *	finds the beginning of the next string matching whatFor.
	  *
	  * @param raf a RandomAccessFile that is on the dump file
	  * @param whatFor a byte[] that contains the bytes to match against. It can be any size, but heed boundary limitations
	  * @param startPoint a long that says where to start looking
	  * @param endPoint a long that says where to stop searching
	  * @param boundary an int that specifies that match candidates must be on a multiple of this number when
	  * 			calculated from the beginning of the file. For example, if boundary=8 then the match string must start
	  * 			at x0008, x0010, x0018 etc (byte numbers) from start of dump file
	  * @return a long that is the address (relative to the start) of the match. If no match occurs until
	  * 		endPoint is reached then -1 is returned.
	  */ 	
	public static long findNextInFile(RandomAccessFile raf, byte[] whatFor, long startPoint, long endPoint, int boundary) {

		String temp=new String(whatFor);
		
		writetoTrace("DvUtil:findNextInFile entry(what="+ temp +" sp=x"+Long.toHexString(startPoint)+" ep=x"+Long.toHexString(endPoint));

		// The file is scanned in 4096-byte windows; a pattern of 4096 bytes or more runs off the
		// window and ends in the caught ArrayIndexOutOfBoundsException with -1.
		int bufsize=4096;
		
		long retval=-1;
		long len=whatFor.length;
		long trueStart=startPoint;

		byte[] buffer = new byte[bufsize];
		Byte b=null;

		// Rounds startPoint up to the next multiple of boundary: 13 with boundary 8 gives 13%8 =
		// 5, 8-5 = 3, so 16; an aligned 16 stays 16 because the outer % turns 8 into 0. Boundary 0
		// makes every offset a candidate.
		if (boundary!=0) {
			trueStart=startPoint+((boundary-(startPoint%boundary))%boundary);
		}

		if (trueStart < endPoint) {
			
			try{

				boolean isFound=false;
				boolean bufferDone=true;
				int bufferOffset=0;
				
				
				// startPoint is not advanced by the scan; it is set to endPoint below as the
				// signal to stop.
				while ((!isFound) && (startPoint<endPoint)) {
					
					//fill up the buffer with a chunk of the file
					if (bufferDone) {
						writetoTrace(" Reading from file at offfset x"+Long.toHexString(trueStart));
						// bufferOffset restarts at 0 with each window, so a match's file position
						// is trueStart + bufferOffset.
						raf.seek(trueStart);
						raf.read(buffer);
						bufferDone=false;
						bufferOffset=0;
					}
					
					isFound=true;
					for (int i=0; i<whatFor.length && isFound; i++) {
						if (whatFor[i] != buffer[i+bufferOffset]) {
							isFound=false;
						}
					}
					
					if (!isFound) {
						if (boundary!=0){
							// Candidates step by boundary, keeping them aligned because trueStart
							// is itself aligned.
							bufferOffset += boundary;
						}
						else{
							bufferOffset++;
						}
						
						//if about to fall off then refill the buffer
						if (bufferOffset > (bufsize - (len))){
							bufferDone=true;
							// The next window starts before this one ends so a match straddling
							// two windows is still seen; the overlap is len plus len%boundary.
							// Example: len 4 and boundary 8 advance 4096 - 8 = 4088, a multiple of
							// 8, so alignment holds; boundary 0 advances 4092.
							trueStart = trueStart + bufsize - (len + (boundary!=0 ? (len%boundary) : 0));
							
							//do a final check against the endPoint
							if (trueStart >= endPoint){
								startPoint=endPoint;	// cause loop exit
							}
						}
					}
				}	// end while
				
				if (isFound){
					// A match starting beyond endPoint counts as not found.
					retval = trueStart + bufferOffset;
					
					if(retval > endPoint){
						retval=-1;
						writetoTrace("Failed to find it...(1)");
					}
					else {
						writetoTrace("Found it at 0x" + Long.toHexString(retval));
					}
				}
				else{
					writetoTrace("Failed to find it...(2)");
				}
			}	// end try

			catch (IOException ioe){
				// I/O errors and out-of-range buffer indexing both end the search with -1.
				writetoTrace("DvUtil:findNextInFile caught IOException");
			}
			catch(ArrayIndexOutOfBoundsException aobEx){
				writetoTrace("DvUtil:findNextInFile caught ArrayIndexOutOfBoundsException");
			}
		}
		return retval;
	}




	/**
	 * Searches the memory ranges of the address space named by the ASID setting, testing only
	 * offsets that are multiples of boundary, and returns up to stopAt matching addresses in range
	 * order. boundary must be positive: it feeds % and is the step of the scan.
	 */
	public static Vector findInMemory(DvDump theDump, byte[] whatFor, DvAddress startPoint, 
											DvAddress endPoint, int boundary, int stopAt, boolean caseSensitive){

		long bytesread=0;
		Vector vResult=new Vector();
		DvAddressSpace as=findAsid(theDump, getValue("ASID"));
		
		DvAddress retAddress=null;
		long startPointAsLong=startPoint.getAddressAsLong();
		long endPointAsLong=endPoint.getAddressAsLong();
		
		// Rounds the start up to a multiple of boundary; if the address space refuses that offset
		// it rounds down instead, and if that fails too the start stays unaligned. Example: 0x1003
		// with boundary 4 moves forward 1 to 0x1004.
		if (0L!=(startPointAsLong % boundary)) {
			long startRem=startPointAsLong % boundary;
			startPointAsLong+=boundary - startRem;
			try{
				startPoint.offsetBy(boundary - startRem);
			}
			catch(DvAddressException e){
				//try the other way
				try{
					startPoint.offsetBy(-startRem);
				}
				catch(DvAddressException e1){
					//generally speaking, this would be the case of a seriously clipped dump like a dummy
				}
			}
		}
		// The end is rounded the same way, up first and then down.
		if (0L!=(endPointAsLong % boundary)) {
			long endRem=endPointAsLong % boundary;
			endPointAsLong+=boundary - endRem;
			try{
				endPoint.offsetBy(boundary - endRem);
			}
			catch(DvAddressException e){
					//try the other way
					try {
						endPoint.offsetBy(-endRem);
					}
					catch(DvAddressException e1){
						//generally speaking, this would be the case of a seriously clipped dump like a dummy
					}
			}
		}
		

		// When this test fails, nothing is read and the result is an empty vector.
		if ((null!=theDump) && (1 == startPoint.compare(endPoint))){
				
			DvMemRanges[] mr=as.getMemRanges();

			// Ranges are visited in getMemRanges order, and the loop stops once stopAt results are
			// held.
			for (int i=0; i<mr.length && vResult.size()<stopAt; i++){
			
				long rangeStartAsLong=mr[i].addressStart().getAddressAsLong();
				long rangeEndAsLong=rangeStartAsLong+mr[i].length();
					
				DvAddress rangeEnd=as.createAddress(rangeEndAsLong);
				DvAddress rangeStart=as.createAddress(rangeStartAsLong);
					
				// Each range's start and end are aligned the same way as the search bounds before
				// the overlap test below.
				if (0L!=(rangeStartAsLong % boundary)) {
					try{
						rangeStart.offsetBy(boundary - (rangeStartAsLong % boundary));
					}
					catch(DvAddressException e){
						//try the other way
						try{
							rangeStart.offsetBy((-rangeStartAsLong % boundary));
						}
						catch(DvAddressException e1){
							//generally speaking, this would be the case of a seriously clipped dump like a dummy
						}
					}
				}

				if (0L!=(rangeEndAsLong % boundary)) {
					try{
						rangeEnd.offsetBy(boundary - (rangeEndAsLong % boundary));
					}
					catch(DvAddressException e){
						//try the other way
						try {
							rangeEnd.offsetBy((-rangeEndAsLong % boundary));
						}
						catch(DvAddressException e1){
							//generally speaking, this would be the case of a seriously clipped dump like a dummy
						}
					}
				}
				// Only ranges passing all three compare tests against the search bounds, and with
				// non-zero length, are read.
				if (1 != endPoint.compare(startPoint) &&
						-1 != startPoint.compare(rangeEnd) &&
						-1!= rangeStart.compare(endPoint)){
					if (0 != mr[i].length()){
						
						boolean memRangeExhausted=false;
						
						// Reading starts at the range start, or at startPoint when
						// ongoing.compare(startPoint) gives 1.
						DvAddress ongoing = as.createAddress(rangeStartAsLong);
						if (1 == ongoing.compare(startPoint)){
							ongoing = as.createAddress(startPoint.getAddressAsLong());
						}
						
						while(!memRangeExhausted){
							
							long whereWeAre=ongoing.getAddressAsLong();
							int searchSize=16000;
							byte[] memoryBuffer=null;
							try{
								// Reads 16384 bytes but steps only 16000, so consecutive chunks
								// overlap by 384 bytes and a pattern of up to 384 bytes starting
								// near a chunk end is still compared in full. An unreadable chunk
								// becomes an empty buffer, which ends this range.
								memoryBuffer=as.readBytes(ongoing,16384);
							}
							catch(DvAddressException e){
								memoryBuffer=new byte[0]; 
							}
							if (memoryBuffer==null) {
								System.err.println("Error!!! - Ongoing:"+ongoing.getAddressAsLong());
							}
							
							bytesread+=memoryBuffer.length;
							
							int mbLen=memoryBuffer.length;

							// A full chunk means the range may continue; after stepping, the range
							// is finished when rangeEnd or endPoint compares as 1 against the new
							// position, or when the step itself fails.
							if (16384 == memoryBuffer.length){	// must be more to come
								try{
									ongoing.offsetBy((long)16000);
									if ((1 == rangeEnd.compare(ongoing)) || (1 == endPoint.compare(ongoing))){
										memRangeExhausted=true;
									}
								}
								catch(DvAddressException e){
									memRangeExhausted=true;
								}
							}
							else{
								// A short chunk is the last one, and only its actual bytes are
								// searched.
								memRangeExhausted=true;
								searchSize=mbLen;
							}
							
							boolean isFound=false;
							if (mbLen>0){
								for (int j=0; j<searchSize ; j+=boundary){
									isFound=true;
									for (int k=0; k<whatFor.length && isFound; k++) {
										// Bytes past the buffer end fail the match instead of
										// indexing out of range.
										if ((k+j)>=mbLen || whatFor[k] != memoryBuffer[k+j]) {
											isFound=false;
										}
									}
									if (isFound) {
										DvAddress wwaAddress=as.createAddress(whereWeAre+j);
										// Matches are kept while wwaAddress.compare(endPoint) is
										// not -1; the first that gives -1 ends this range.
										if (-1 != wwaAddress.compare(endPoint)){
											vResult.add(as.createAddress(whereWeAre+j));
											// Reaching stopAt ends this range, and the outer
											// loop's size test then ends the whole search.
											if (stopAt==vResult.size()) {
												j=searchSize;
												memRangeExhausted=true;
											}
										}
										else {
											memRangeExhausted=true;
										}
									}
								}
							}
						}	//end while
					}
				}
			}	// end for
		}
		writetoTrace(" .... Number of bytes read = "+ bytesread);
		return vResult;
	}	// end findInMemory


	/**
	 * Returns the cached currentThread when its id equals threadId, otherwise the first thread of
	 * p with an equal id, or null; the match is case-sensitive, unlike getThread.
	 */
	public static DvThread findThread(DvDump theDump, String threadId, 
											DvAddressSpace a, DvProcess p){

		DvThread retThread = currentThread;
		
		if ( (currentThread==null) || !((currentThread.id()).equals(threadId)) ){

			retThread=null;
			DvThread[] tArray = p.getThreads();
			
			if (tArray != null){
				
				boolean finito=false;
				
				for (int i=0; i< tArray.length && !finito; i++){
					if ( (tArray[i].id()).equals(threadId)){
						retThread=tArray[i];
						finito=true;
					}
				}		// end for
			}	// endif
		}	
		return retThread;
	}		// end findThread


	/**
	 * Same lookup as findThread for the processes of address space a, trying the cached
	 * currentProcess first.
	 */
	public static DvProcess findProc(DvDump theDump, String pid, 
										DvAddressSpace a){
			
			
		DvProcess retproc=currentProcess;
		
		if ((currentProcess == null) || !(currentProcess.id()).equals(pid)){
			retproc= null;
	
			DvProcess[] pArray=a.getProcesses();
			if (pArray != null){
				
				boolean finito=false;
				
				for (int i=0; i< pArray.length && !finito; i++){
					if ((pArray[i].id()).equals(pid)){
						retproc=pArray[i];
						finito=true;
					}
				}	// end for
				
			}	// end if
			
		}
		
		return retproc;
			
	}
	

	/**
	 * Same lookup over theDump's address spaces; a null asid matches nothing, since equals(null)
	 * is false, so the result is null.
	 */
	public static DvAddressSpace findAsid(DvDump theDump, String asid){
	
	
		DvAddressSpace retAs= currentAsid;

		if ((retAs == null) || !(retAs.id()).equals(asid)){
			retAs= null;
			DvAddressSpace[] asArray=theDump.getAddressSpaces();
			if (asArray != null){
				
				boolean finito=false;
				
				for (int i=0; i< asArray.length && !finito; i++){
					if ((asArray[i].id()).equals(asid)){
						retAs=asArray[i];
						finito=true;
					}
				}
			}
		}
		
		return retAs;
	}						
	
	/**
	 * Tries filename under the current directory, then at the relative package path, then under
	 * each class-path entry; the first readable file wins. With no class-path entry the unreadable
	 * relative candidate is returned, and loadFormatFile rechecks canRead before using it.
	 */
	public static File searchForFile(String filename){
		
		File retFile=null;

		//First Look in the current directory
		String sep=System.getProperty("file.separator");
		retFile = new File ("." + sep + filename);

		if (retFile==null || !retFile.canRead()) {
		
			//Then in com\ibm\jvm\dump		
			String path="com"+sep+"ibm"+sep+"jvm"+sep+"dump"+sep+filename;
			retFile = new File (path);
			
			if (retFile==null || !retFile.canRead()) {
			
			// Then just go with what is in the classpath
				String cp=System.getProperty("java.class.path");
				
				// Classpath entries are split on the platform path separator in this search.
				StringTokenizer st=new StringTokenizer(cp, File.pathSeparator);
				boolean foundit=false;
				while ((st.hasMoreTokens()) && (!foundit)){

					path=st.nextToken() + sep + filename;
	
					retFile = new File(path);
					
					if (retFile==null || !retFile.canRead()) {
						retFile = null;
					}
					else {
						foundit=true;
					}
					
				}	// end while
				
			}	// end if 2
			
		}	// end if 1
		
		return retFile;
		
		
	}

	/**
	 * Probes readability by reading an int at a and discarding it; true means only that those
	 * bytes could be read.
	 */
	public static boolean checkAddressInDump(DvAddress a, DvAddressSpace as){
		boolean bRet=false;
		try{
			as.readInt(a);
			bRet=true;
		}
		catch(DvAddressException e){
			writetoTrace(" checkAddressInDump:Unable to read integer from 0x"+Long.toHexString(a.getAddressAsLong()));
		}
		return(bRet);
	}


	/**
	 * Every character of sep is a delimiter and empty tokens are dropped, so "a,,b" with "," gives
	 * [a, b]; an empty or all-delimiter string gives an empty vector.
	 */
	public static Vector splitIntoPieces(String s, String sep){
		Vector individualParms = new Vector();
		
		StringTokenizer st=new StringTokenizer(s, sep);
		if (st.countTokens()==0){
			//empty line so just eat it and return
		}
		else{
			while (st.hasMoreTokens()){
				String singleToken = st.nextToken();
				individualParms.add(singleToken);
			}

		}
		return individualParms;
	}		// end splitIntoPieces


	public static boolean isTypeFileLoaded(){

		return typeFileLoaded;
	}




	public static void setTypeFileLoaded(boolean b){

		typeFileLoaded=b;
	}

	/**
	 * Also trims and upper-cases the whole result: " 0x1f " gives "1F".
	 */
	public static String remove0x(String in){
		String out=in.trim().toUpperCase();
		if (out.startsWith("0X")){
			out=out.substring(2);
		}
		return out;
	}

	public static String removeAtSign(String in){
		String out=in.trim().toUpperCase();
		if (out.startsWith("@")){
			out=out.substring(1);
		}
		return out;
	}

	/**
	 * Resolves the ASID, PID and THREAD settings into an address space, then a process inside it,
	 * then a thread inside that; a failed step leaves it and every later one null, so an unknown
	 * PID makes both "P" and "T" null. type "A", "P" or "T" in either case picks the result;
	 * anything else gives null.
	 */
	public static Object getAPT(DvDump theDump, String type){
		
		String asidVal = getValue("ASID");
		String threadVal = getValue("THREAD");
		String pidVal = getValue("PID");
	

		DvAddressSpace as=null;
		DvProcess proc=null;
		DvThread thread=null;
		
		as = findAsid(theDump, asidVal);
		if (as!=null){
			proc = findProc(theDump, pidVal, as);
			if (proc !=null){
				thread = findThread(theDump, threadVal, as, proc);				
			}
		}
		
		if ((type.toUpperCase()).equals("A")) return as;
		if ((type.toUpperCase()).equals("P")) return proc;
		if ((type.toUpperCase()).equals("T")) return thread;
		return null;
	}

	/**
	 * Returns the "KEY = value" lines of the first hints entry whose JVM id equals jvmAsLong, or
	 * an empty vector; setupJVMHints must have run first, since jvmHints starts null.
	 */
	public static Vector getAllJVMHints(long jvmAsLong){
		Vector rV=new Vector();
		JVMHints workingJVMHints=null;

		if (jvmHints.size()!=0){
			for(int i=0; i<jvmHints.size(); i++){
				workingJVMHints=(JVMHints)jvmHints.get(i);
				if(workingJVMHints.getJvmId()==jvmAsLong){
					rV=workingJVMHints.getAllValues();
					return rV;
				}
			}
		return rV;
		}
		return rV;
	}


	/**
	 * Finds the JVM through the execution environment of the thread named by the THREAD setting
	 * and looks key up in its hints; null when there is no current thread.
	 */
	public static String getJVMHint(DvAddressSpace as, String key){

		String retString=null;
		DvThread t=(DvThread)DvUtils.getAPT(DvConsole.theDump, "T");		
		if (t!=null) {
			long jvmAsLong=DvUtils.jvmFromThreadId(t.id());
			retString=getJVMHint(jvmAsLong, key);
		}
				
		return retString;
	}
	

	/**
	 * Key lookup is case-insensitive via JVMHints.getValue; null when no entry has jvmAsLong or
	 * the key was never extracted. jvmHints must already exist, as for getAllJVMHints.
	 */
	public static String getJVMHint(long jvmAsLong, String key){

		String value=null;
		JVMHints workingJVMHints=null;

		if (jvmHints.size()!=0){
			for(int i=0; i<jvmHints.size(); i++){
				workingJVMHints=(JVMHints)jvmHints.get(i);
				if(workingJVMHints.getJvmId()==jvmAsLong){
					value=workingJVMHints.getValue(key);
					return value;
				}
			}
		return value;
		}
		return value;
	}

	/**
	 * Clears any earlier hints, so after the call jvmHints holds one entry: the values extracted
	 * from jvm_cTO's text plus, through setupSTGHints, those of the STGlobal block that the
	 * STGLOBALPTR hint points to.
	 */
	public static void setupJVMHints(CTypeObject jvm_cTO, long jvmAsLong, DvAddressSpace as){
		writetoTrace(" Entry to DvUtils:setupJVMHints");

		if (jvmHints==null){
			jvmHints=new Vector();
		}
		else{
			jvmHints.clear();
		}

		JVMHints workingJVMHints=null;
		if (jvmHints.size()!=0){
			for(int i=0; i<jvmHints.size(); i++){
				long lAs=Long.parseLong(as.id(), 16);				
				workingJVMHints=(JVMHints)jvmHints.get(i);
				if(workingJVMHints.getJvmId()==jvmAsLong && workingJVMHints.getAsId()==lAs){
					workingJVMHints.setAllValues(jvm_cTO, hintListJvm);
					setupSTGHints(workingJVMHints);
					writetoTrace(" Exit from DvUtils:setupJVMHints");
					return;
				}
			}
		}
		
		//if we fell out of the logic above, we haven't found it so create it.		
		writetoTrace("\tCreating new JVMHints");
		workingJVMHints=new JVMHints(jvmAsLong, jvm_cTO, as);
		workingJVMHints.setAllValues(jvm_cTO, hintListJvm);
		jvmHints.add(workingJVMHints);
		setupSTGHints(workingJVMHints);
		
		writetoTrace(" Exit from DvUtils:setupJVMHints");
		return;
		
	}
	
	
	
	/**
	 * Treats the STGLOBALPTR hint as a hex address in the current address space; nothing is added
	 * when the hint is missing, there is no current address space or the address cannot be read. A
	 * hint that is not valid hex makes hexToLong throw.
	 */
	public static void setupSTGHints(JVMHints workingJVMHints){
			String hex=workingJVMHints.getValue("STGLOBALPTR");
			DvAddressSpace as = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump, "A");
			if (hex!=null && as!=null){
				DvAddress a=as.createAddress(DvUtils.hexToLong(hex));
				if (DvUtils.checkAddressInDump(a, as)){
					CTypeObject stg_cTO=formatAddrAsType(as, a, "STGlobal");
					workingJVMHints.setAllValues(stg_cTO, hintListSTGlobal);
				}
			}
	}
	
	/**
	 * Returns null when CType.find does not know type, which lets callers such as jvmFromExecenv
	 * detect a missing types definition.
	 */
	public static CTypeObject formatAddrAsType(DvAddressSpace as, DvAddress a, String type){
		CTypeObject retCType=null;

		CType theType = CType.find(type);
		if (theType!=null){
			retCType = new CTypeObject(type, a, as);
		}
		return(retCType);
	}
		




	/* *************  I N T E R N A L     C L A S S E S *******************/

	private static class JVMHints{
		
		/**
		 * Address of the JVM structure this entry describes, the key used by getJVMHint and
		 * getAllJVMHints.
		 */
		protected long jvm_id;
		/**
		 * Parsed as hex from as.id(), so an id that is not hex makes the constructor throw
		 * NumberFormatException.
		 */
		protected long as_id;
		/**
		 * Extracted values keyed by upper-cased hint keys.
		 */
		protected Properties p;
		
		
		protected JVMHints(long id, CTypeObject jvm_cTO, DvAddressSpace as){
			jvm_id=id;
			as_id=Long.parseLong(as.id(), 16);
			p=new Properties();
			return;
		}
		
		protected long getJvmId(){
			return jvm_id;
		}
		
		protected long getAsId(){
			return as_id;
		}

		protected String getValue(String key){
			return p.getProperty(key.toUpperCase());
		}
		
		protected void setValue(String key, String value){
			p.setProperty(key.toUpperCase(), value);
			return;
		}
		
		/**
		 * Scans the toString() text of the formatted object for each hint. Example: "lk :,dataP =
		 * 0x,LKGLOBALPTR" finds "lk :", then the first "dataP = 0x" after it, and stores the
		 * trimmed rest of that line under LKGLOBALPTR. A missing anchor, or a value with no
		 * newline after it, leaves the key unset; an entry with fewer than three tokens throws
		 * NoSuchElementException.
		 */
		protected void setAllValues(CTypeObject jvm_cTO, String[] hintList){
			
			String stringJvm=jvm_cTO.toString();
			for(int i=0; i< hintList.length; i++){

				StringTokenizer st=new StringTokenizer(hintList[i], ",");
				String key,search1,search2;
				
				search1=st.nextToken();
				search2=st.nextToken();
				if (search2.equals("!")){
					search2=null;
				}
				
				key=st.nextToken();

				int p2=0;
				int p1 = stringJvm.indexOf(search1);
				if (-1!=p1){
					if (search2!=null){
						p2=stringJvm.indexOf(search2, p1);
						if (-1!=p2) p2+=search2.length();
					}
					else{
						p2=p1+search1.length();
					}
				}
				
				if (-1!=p1 && -1!=p2){
					
					int p3=stringJvm.indexOf("\n", p2);
					
					if( -1!=p3 ){
						String val=stringJvm.substring(p2, p3);
						p.setProperty(key.toUpperCase(), val.trim());
					}
				}
				
			}
			return;
		}
		
		/**
		 * Produces "KEY = value" strings in the unspecified order of Properties.propertyNames.
		 */
		protected Vector getAllValues(){
			Vector rV=new Vector();
			String key=null;
		
			Enumeration names = p.propertyNames();	
				while(names.hasMoreElements()){
					key=(String)names.nextElement();
					rV.add(key+" = "+getValue(key));
				}
			return rV;
		
		}
	}

	/**
	 * Each CTypeFileN value from Dv.properties is "match,file"; the first whose upper-cased match
	 * occurs in the upper-cased versionInfo gives the trimmed file name, e.g. versionInfo "abc
	 * 1.4" with entry "1.4, f.dat" gives "f.dat". Null when none matches. The match part is not
	 * trimmed, so spaces around it take part in the search.
	 */
	public static String getCtypeFile(DvDump theDump, String versionInfo){
		
		
		String retString=null;
		
		Vector v = getMultiplePropertyValues("CTypeFile", "Dv.properties");
		
		if (v.size()>0){
			for (int i=0; i<v.size(); i++){
				String s=(String) v.elementAt(i);
				
				StringTokenizer st=new StringTokenizer(s, ",");
				
				// parm 1 - if found in versionInfo then parm 2 is the file to use
				String s1=(st.nextToken()).toUpperCase();
				if (-1!=versionInfo.toUpperCase().indexOf(s1)){
					retString=st.nextToken();
					retString=retString.trim();
					i=v.size();
				}
			}
						
			return retString;
			
		}
			
		return retString;
		
	}
	

	/**
	 * Collects the values of key1, key2 and so on in order, stopping at the first missing number
	 * or at key998; with CTypeFile1, CTypeFile2 and CTypeFile4 defined only the first two are
	 * returned. Tabs in values are expanded with tab size 4, and a file that cannot be found gives
	 * an empty vector.
	 */
	public static Vector getMultiplePropertyValues(String key, String propertyFile) {
		
		Vector vRet=new Vector();
		String key1=null;
		String value1=null;

		Properties myProps = null;
		// The file is sought first in the working directory, then as a class-loader resource in
		// the plugins package, then under each class-path directory at two package paths and at
		// the bare name.
		try (FileInputStream myPropsFIS = new FileInputStream(propertyFile)) {
			myProps = new Properties();
			myProps.load(myPropsFIS);
		}
		catch(IOException e) {
			
			// not found in the current directory, so try the jar file
			if (myProps==null){
				ClassLoader cl=DvConsole.class.getClassLoader();
				if (cl==null){ cl=ClassLoader.getSystemClassLoader(); }
				try{
					String ipath="com/ibm/jvm/dump/plugins/"+propertyFile;
					InputStream iStream=cl.getResourceAsStream(ipath);
					if (iStream!=null){
						Properties tProp=new Properties();
						try{
							tProp.load(iStream);
						} finally {
							iStream.close();
						}
						myProps=tProp;
					}
				} catch (IOException e1){
				}
				
			}

			
			//so if we got here then we couldn't find it
			if (myProps==null){
	
			//Look under com/ibm/jvm/dump on the classpath
				String sep=System.getProperty("file.separator");
				String path="com"+sep+"ibm"+sep+"jvm"+sep+"dump"+sep+propertyFile;
				myProps=searchClassPathForPropFile(path);
		
			//if not, try the default location
				if (myProps==null){
					path=propertyFile;
					myProps=searchClassPathForPropFile(path);
				}
				
			//Now try our location in the plugins directory
				if (myProps==null){
					path="com"+sep+"ibm"+sep+"jvm"+sep+"dump"+sep+"plugins"+sep+propertyFile;
					myProps=searchClassPathForPropFile(path);
				}
			}
		}
		
		
		if (myProps!=null){
			Enumeration names = myProps.propertyNames();	
				
			for (int i=1; i<999; i++){
			
				key1=key+i;
				value1=myProps.getProperty(key1);
				
				if (value1!=null){
					vRet.add(unTab(value1, 4));
				}
				else {
					i=999;
				}
			}
			
			return vRet;
			
		}
		return vRet;
	}


	/**
	 * nameArray is {type, field}: formats startAddr as that type and returns the address of the
	 * named field, not the value stored there. Any length other than two throws
	 * DvAddressException.
	 */
	public static long getFieldAddress(long startAddr, String[] nameArray, DvAddressSpace as) 
																				throws DvAddressException{

		if (nameArray.length!=2){
			throw new DvAddressException("Odd number of arguments in String[]");
		}
		
		CTypeObject cTO=new CTypeObject(nameArray[0], startAddr, as);
		CTypeObject addr=cTO.getField(nameArray[1]);
		startAddr=addr.getAddr();
		return startAddr;		
		
	}

	
	
	// This is the filter method for the majority of the Dump Viewer code. The
	// intent is to put a single, simple interface to this method in front of all filterable objects - take the pain out of 
	// filter setup and filtering onto the programmer and away from the user
	public static boolean filtrate(String name, Vector theFilters){

		// Applies the filters in order to the upper-cased name, each able to change the running
		// result: "*" or "**" accepts, a lone "!" rejects and stops, a leading "!" negates, and a
		// leading or trailing "*" turns equality into an ends-with, starts-with or contains test,
		// all case-insensitive. A matching negated filter rejects and stops; a non-matching one
		// accepts. An empty list gives false.
		writetoTrace(" DvUtils.filtrate entry -"+name);

		boolean bRet=false;
		String myName=name.toUpperCase();
		
		boolean bDone=false;
		bRet=false;
		// Example: filters {"*", "!TMP*"} accept "data.x", since the first sets true and the
		// unmatched negated second sets true again, and reject "tmp.y", since the second matches
		// its prefix and stops with false.
		for(int i=0; i<theFilters.size() && !bDone; i++){
			
			String filter=(String)theFilters.get(i);
	        boolean bNot=false;
			boolean bStartAsterisk=false;
			boolean bEndAsterisk=false;
			
			if (filter.equals("*") || filter.equals("**")){
				bRet=true;
			}
			else{
				if (filter.equals("!")){
					bDone=true;
					bRet=false;
				}
				else{
					if (filter.startsWith("!")){
						bNot=true;
						filter=filter.substring(1);
					}
					
					
					if (filter.startsWith("*")){
						bStartAsterisk=true;
						filter=filter.substring(1);
					}
					if (filter.endsWith("*")){
						bEndAsterisk=true;
						filter=filter.substring(0, filter.length()-1);
					}
					
					filter=filter.toUpperCase();
					
					// A non-negated filter that does not match leaves the result from earlier
					// filters as it was.
					if (bStartAsterisk && bEndAsterisk){
						if (-1 != myName.indexOf(filter)){
							if (bNot){
								bDone=true;
								bRet=false;
							}
							else{
								bRet=true;
							}
						}
						else {
							if (bNot) {
								bRet=true;
							}
						}
					}
					
					if (bStartAsterisk && !bEndAsterisk){
						if (myName.endsWith(filter)){
							if (bNot){
								bDone=true;
								bRet=false;
							}
							else{
								bRet=true;
							}
						}
						else {
							if (bNot) {
								bRet=true;
							}
						}
					}
					
					
					if (bEndAsterisk && !bStartAsterisk){
						if (myName.startsWith(filter)){
							if (bNot){
								bDone=true;
								bRet=false;
							}
							else{
								bRet=true;
							}
						}
						else {
							if (bNot) {
								bRet=true;
							}
						}
					}
					
					if (!bEndAsterisk && !bStartAsterisk){
						// no asterisks though we did strip any !
						if (myName.equals(filter)){
							if (bNot){
								bDone=true;
								bRet=false;
							}
							else{
								bRet=true;
							}
						}
						else {
							if (bNot) {
								bRet=true;
							}
						}
					}
				}	// endif - only ! passed in
			}	// endif - filter just set to * or **
		} // for
		writetoTrace("DvUtils,filtrate exit - " + ((bRet)?"true":"false"));
		return bRet;
	}

	
	/**
	 * Copies bytes as chars up to, not including, the first zero byte; a zero first byte gives an
	 * empty string. Each byte is widened as signed, so values 0x80 and above become chars near the
	 * top of the char range rather than Latin-1 letters. A null array returns a marker text.
	 */
	public static String getStringFromBytes(byte[] b){
		int i=0;
		StringBuffer str=new StringBuffer();
		
		if(b==null)	return("   !!! null !!!");
		
		while (i<b.length && (b[i]!=0 && b[0]!=0)){
			str.append((char)b[i]);
			i++;
		}
		return str.toString();
	}

	
	// used to cope with pointers potentially being 4 or 8 bytes long
	public static long getPtrFromPtr(DvDump theDump, DvAddressSpace as, long p ) throws DvAddressException{
		// Reads the pointer-sized value stored at p: 8 bytes on 64-bit architectures, else 4 bytes
		// masked to unsigned, so 0xFFFFFFFF stays 4294967295 instead of -1.
		long retLong;
        if (is64BitSystem(theDump.getArchitecture())) {
            retLong=as.readLong(as.createAddress(p));
        } else {
            retLong=(as.readInt(as.createAddress(p))) & 0x00000000FFFFFFFFL;
        }
        
		return(retLong);
	}
	
	/**
	 * Combines two bytes at offset in the architecture's byte order; only the low byte is masked,
	 * so the high byte's sign carries: big-endian {0x01, 0x02} gives 258 and {0xFF, 0x00} gives
	 * -256.
	 */
	public static short bytesToShort(byte[] b, int offset, int arch){
		short s=0;
		if(isBigEndian(arch)){
			s=(short)(256*b[offset]+(b[offset+1]&0xFF));
		}
		else{
			s=(short)(256*b[offset+1]+(b[offset]&0xFF));
		}
		return s;
		
	}

	/**
	 * When verbose, the text goes through writetoTrace prefixed by "(tracePoint)". When not
	 * verbose but forceOut is true, writetoTrace prints nothing and the text instead appears
	 * between star banners on standard error, without the trace point. Neither flag set prints
	 * nothing.
	 */
	public static void trace(String traceText,  int tracePoint,  boolean forceOut){
		
		if (forceOut || verbose){
			writetoTrace("("+tracePoint+")"+traceText);
		}
		
		if (!verbose && forceOut){
			System.err.println("\n*******************\n"
									+traceText
										+"\n*******************\n");
		}
	}


	

	
	public static void setVerbose(boolean tf){
		verbose=tf;
		return;
	}

	/**
	 * Call depth of loadFormatFile; only the outermost call may run DvConsole.setTheDump in the
	 * revoked-format branch, so a nested call from there does not repeat it.
	 */
	private static int inLoadFormatFile=0;
	/**
	 * Reads the FORMATFILE setting, tries the name as given and then through searchForFile, and
	 * passes a readable file to CTypeFile.processTypes. Returns true whenever a readable file was
	 * found, even if processing reports a bad types file.
	 */
	public static boolean loadFormatFile(Vector output){

		boolean bRet=false;
		File formatFile=null;		
		String formatFileName=getValue("FORMATFILE");

		inLoadFormatFile++;		// used to prevent recursion to the point of failure if sole dump is rotten
	
		if(formatFileName!=null && !formatFileName.equals("")) {
		
			formatFile = new File(formatFileName);
			if (!formatFile.canRead()){
				formatFile = searchForFile(formatFileName);
			}
			
			if (formatFile!=null && formatFile.canRead()){
				bRet=true;
				if(output!=null){
					output.add(" FORMATFILE is "+formatFile.getAbsolutePath());
					
				}
				// Opening a stream first means an unopenable file is reported as an IOError before
				// processTypes runs.
				try (FileInputStream types=new FileInputStream(formatFile)){
					// process the types
					CTypeFile c = new CTypeFile();
					if (!c.processTypes(formatFile.getAbsolutePath())){
						System.err.println("\n*****\n It appears that the types file is bad\n   - expect further errors when navigating control blocks\n*****\n"); 
						}
				}catch(IOException e){
					if (output!=null){
						output.add(" IOError for "+formatFileName);
					}
				}		
			} // object not found!
			else {	// FORMATFILE value not found
				if (output!=null){
					output.add(" FORMATFILE "+ formatFileName +" not found.");
				}
			}
		} // FORMATFILE not being used (revoked)
		else {
			if (output!=null){
				output.add(" No FORMATFILE setting.");
			}
			// This branch writes to output without a null check, so output must be non-null
			// whenever a dump is loaded and FORMATFILE is empty.
			if ((DvConsole.theDump != null) && (1 == inLoadFormatFile) ){
				output.add("\nFormatFile usage revoked - redoing sanity check\n");
				DvConsole.setTheDump(DvConsole.theDump, output, null);
			}
		}
		
		inLoadFormatFile--;

		return(bRet);
	}

	public boolean validateJVM(){
		return true;
	}
	
	/**
	 * Splits arch into powers of two from 16384 down to 1 and joins ARCH_DESCRIPTIONS[i] for each
	 * power present, highest first; 5 = 4 + 1 gives ARCH_DESCRIPTIONS[2] then
	 * ARCH_DESCRIPTIONS[0]. Zero, negatives and values of 32768 or more give "Architecture
	 * unknown"; a bit with no description adds nothing.
	 */
	public static String convertArchitecture(int arch) {
		
		int[] pow2={1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384};
		
		int work=arch;
		boolean found1=false;
		String wReturn="";

		if (work<32768){		// architecture is a positive 16-bit integer
		
			for (int i = pow2.length - 1; i>-1;i--){
	
				if (work>=pow2[i]){
					found1=true;
					try{
						wReturn=wReturn+DvConstants.ARCH_DESCRIPTIONS[i];
						}
					catch(ArrayIndexOutOfBoundsException e){

					}
				work-=pow2[i];
				}
			}

		}

		if (found1) return wReturn;
		else return("Architecture unknown");
		
	}
	
	/**
	 * Counts bytes from nameAddr up to the first zero or unreadable byte, then reads that many and
	 * decodes them with the ASCII charset. A zero or unreadable first byte returns the placeholder
	 * text; a string cut off by an unreadable byte is returned up to that point.
	 */
	public static String stringFromAddress(long nameAddr, DvAddressSpace as){
		boolean finished=false;
		byte b=0x0;
		int offset=0;
		String name="!!!! value could not be established !!!!";
		
		while(!finished){
			try{
				b=as.readByte(as.createAddress(nameAddr+offset));
				if (b==0x00){
					finished=true;
				} 
				else{
					offset++;
				}
			} catch (DvAddressException e){
				finished=true;
			}
				
		} // end while
	
		if (offset!=0){
			try{
				byte[] bArray=as.readBytes(as.createAddress(nameAddr), offset);
				try{
					name=new String(bArray,"ASCII");
				} catch(UnsupportedEncodingException e1){
					name=" !!! caught encoding exception !!!";
				}
			}
			catch(DvAddressException e){
				name=" !!! caught DvAddress exception !!!";
			}
		}
		return name;
	}
	

	/**
	 * Returns the last component after splitting on both '\' and '/', e.g. "a/b\c.dmp" gives
	 * "c.dmp"; an empty name or one made only of separators gives null.
	 */
	public static String stripToFileName(String fullName){
		
		String s=null;
		
		StringTokenizer st=new StringTokenizer(fullName, "\\/");
		int count=st.countTokens();
		
		for (int i=0; i<count; i++){
			s=st.nextToken();
		}
		return s;
	}
	
	/**
	 * Formats the current time with the shared time-only formatter df.
	 */
	public static final String getTime(){

		Calendar c = Calendar.getInstance();
		
		
		return(df.format(c.getTime()));

		
	}

	public static String getThreadName(DvThread thread, DvAddressSpace as){
		
		return thread.getThreadName(as);
	}	
	
	/**
	 * Dereferences the pointer stored at field's address; -1 is returned when it cannot be read.
	 */
	public static long readPtrAsLong(CTypeObject field, DvAddressSpace as){
		long addr=-1;
		try{
			DvAddress tempAddr=as.readPointer(as.createAddress(field.getAddr()));
			addr=tempAddr.getAddressAsLong();
		} catch (DvAddressException DvAE) {
			writetoTrace(" DvAddressException in DvUtils.readPtrAsLong()");
		}
		
		return addr;
	}
	
	/**
	 * Flattens a response vector into text: Strings at the top level and one or two vector levels
	 * down each end with a newline, other objects are appended with toString() and no newline, and
	 * non-String objects inside second-level vectors are dropped. bClear empties v afterwards.
	 */
	public static String convertResponse(Vector v, boolean bClear){
		String retString="";
		
		for(int i=0; i<v.size(); i++){
			Object o=v.get(i);
			if (o instanceof String){
				retString=retString+(String)o+"\n";
			}
			else if (o instanceof Vector){
				if (((Vector)o).size()!=0){
					
					for(int j=0; j<((Vector)o).size(); j++){
						Object o1=((Vector)o).get(j);
						if (o1 instanceof Vector){
							for(int k=0; k<((Vector)o1).size(); k++){
								Object o2=((Vector)o1).get(k);
								if (o2 instanceof String){
									retString=retString+(String)o2+"\n";
								}
							}
						}
						else{
							if (o1 instanceof String){
								retString=retString+(String)o1+"\n";
							}
							else {
								retString=retString+o1.toString();
							}
						}	
					}
				}
			}
			else {
				retString=retString+o.toString();
			}
		}
		if (bClear) v.clear();
		return retString;
	}
	
	/**
	 * True only when the os.name property equals the one platform name checked, compared exactly
	 * and case-sensitively.
	 */
	public static boolean runningSystemIsEBCDIC(){
		boolean bRet=false;
		String osName=System.getProperty("os.name");
		if (osName.equals("z/OS")){
			bRet=true;
		}
		return bRet;
	}
	
	/**
	 * Left-pads with spaces from a 16-space pad, so size may exceed s.length() by at most 16 or
	 * substring throws; an s at or above size is returned whole, never truncated.
	 */
	public static String rJustify(String s, int size){
		
		String pad="                ";
		if(size>s.length()){
			return (pad.substring(0, size-s.length()))+ s;
		}
		else{
			return s;
		}							
		
	}
	
	/**
	 * Left-pads with zeros; size 0 picks width 8, or 16 when s is longer than 8, so "1F" with size
	 * 0 gives "0000001F". The pad holds 16 zeros, so the shortfall may be at most 16.
	 */
	public static String rJustifyZ(String s, int size){
		
		int mysize=size;
		
		if (mysize ==0){
			if (s.length()>8){
				mysize=16;
			}
			else {
				mysize=8;
			}
		}
		
		String pad="0000000000000000";
		if(mysize>s.length()){
			return (pad.substring(0, (mysize-s.length())))+ s;
		}
		else{
			return s;
		}							
		
	}
	
	/**
	 * Uses the current process and address space settings to find the thread case-insensitively,
	 * then the JVM address in its execution environment; threadId must name a thread of the
	 * current process.
	 */
	public static long jvmFromThreadId(String threadId){
		
		DvProcess p=(DvProcess)DvUtils.getAPT(DvConsole.theDump, "P");
		DvAddressSpace as=(DvAddressSpace)DvUtils.getAPT(DvConsole.theDump, "A");
		DvThread currThread=DvUtils.getThread(p, threadId);
		

		return jvmFromExecenv(as, currThread.eeAddress());		// as is where we want to establish the JVM pointer from

	}
	
	/**
	 * Formats ee as an execenv control block and follows its jvmP field to the JVM structure's
	 * address. Returns 0 on failure, with a forced trace numbered (1) for an unreadable pointer,
	 * (2) for a missing jvmP field and (3) for an unknown execenv type.
	 */
	public static long jvmFromExecenv(DvAddressSpace as, DvAddress ee){
		
		long retLong=0;
		
		CTypeObject ee_cTO=formatAddrAsType(as, ee, "execenv");
		if (ee_cTO!=null){
			CTypeObject jvmP_cTO=ee_cTO.getField("jvmP");		// -> execenv->jvmP field
			if (jvmP_cTO!=null){
				try{
					DvAddress Dv_temp=as.readPointer(as.createAddress(jvmP_cTO.getAddr()));
					retLong=Dv_temp.getAddressAsLong();
				}
				catch(DvAddressException e){
					trace(" !!!!! Failure to establish jvmP from ExecEnv (1)", 0, true);
				}
			}
			else{
				trace(" !!!!! Failure to establish jvmP from ExecEnv (2)", 0, true);
			}
		}
		else{
			trace(" !!!!! Failure to establish jvmP from ExecEnv (3)", 0, true);
		}
		
		return retLong;
	}
	
	/**
	 * Case-insensitive id match, unlike findThread; returns the first match or null.
	 * proc.getThreads() must not be null here.
	 */
	public static DvThread getThread(DvProcess proc, String id){
		
		DvThread retThread=null;
		
		DvThread[] thArray=proc.getThreads();
		boolean bFoundIt=false;
		for(int i=0; i<thArray.length && !bFoundIt; i++){
			if(thArray[i].id().toUpperCase().equals(id.toUpperCase())){
				bFoundIt=true;
				retThread=thArray[i];
			}
		}
		
		return retThread;
		
	}

	/**
	 * Compares the JVM addresses of the two threads' execution environments. Either thread null
	 * gives false; if both lookups fail, both sides are 0 and the threads count as the same JVM.
	 */
	public static boolean sameJvm(DvAddressSpace as1, DvThread t1, DvAddressSpace as2, DvThread t2){
		
		boolean bRet=false;
		if ((t1!=null) && (t2!=null)){
			if (jvmFromExecenv(as1, t1.eeAddress())==jvmFromExecenv(as2, t2.eeAddress())){
				bRet=true;
			}
		}		
		return bRet;
	
	}

	/**
	 * Compares the thread's JVM address with the CURRJVM setting read as hex; a missing setting or
	 * "-1" gives false.
	 */
	public static boolean threadWithinCurrentJVM(DvThread thread){

		boolean bRet=false;
		DvAddressSpace as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump , "A" );
		long thisJvm=DvUtils.jvmFromExecenv(as, thread.eeAddress());

		String hex=DvUtils.getValue("CURRJVM");
		if (hex!=null && !hex.equals("-1")){
			long currJvm=DvUtils.hexToLong(hex);
			if (currJvm==thisJvm){
				bRet=true;
			}
		}		
		return bRet;
		
		
	}
	
	/**
	 * Clears o and returns true only for a Vector, HashSet, Hashtable or HashMap, subclasses
	 * included; null or any other type is left alone and gives false.
	 */
	public static boolean safeClear(Object o){
		boolean bRet=false;
		if (o!=null){
			if (o instanceof Vector){
				((Vector)o).clear();
				bRet=true;
			}
			else if (o instanceof HashSet){
				((HashSet)o).clear();
				bRet=true;
			}
			else if (o instanceof Hashtable){
				((Hashtable)o).clear();
				bRet=true;
			}
			else if (o instanceof HashMap){
				((HashMap)o).clear();
				bRet=true;
			}
		}
		return bRet;
	}
	
	/**
	 * address is hex without a "0x" prefix; Long.parseLong rejects the prefix with
	 * NumberFormatException, thrown here outside the long overload's catch.
	 */
	public static String getStringFromAddress(String address, int max){
		return(getStringFromAddress(Long.parseLong(address, 16), max));
	}
	/**
	 * Reads 256 bytes at address in the current address space and returns the text before the
	 * first zero byte; any failure, including no current address space, returns the preset "Not
	 * established" text.
	 */
	public static String getStringFromAddress(long address, int max){
		
		
		String retString=" Not established (0x"+Long.toHexString(address)+")";
		
		try{
			
			DvAddressSpace as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump , "A" );
			DvAddress Dv_temp=as.createAddress(address);
			byte[] ba=as.readBytes(Dv_temp, 256);
			
			if (ba.length>0){
				retString=DvUtils.getStringFromBytes(ba);
			}
		}
		catch(Exception e){
			// the message string has been pre-set, so any failure here is
			// swallowed rather than thrown out through the callers
		}
		
		return retString;
		
	}


	/**
	 * Replaces each tab with spaces up to the next multiple of tabsize, counting columns from the
	 * last newline. Example: tabsize 4 and "ab\tc" reach the tab at column 2, so 4-2 = 2 spaces
	 * give "ab  c"; a tab at column 4 adds a full 4.
	 */
	public static String unTab(String s, int tabsize){
		
		/****** headline looks a lot neater to replace tabs with blanks ***/

		StringBuffer sb=new StringBuffer();
		int ongoing=0;
		for (int i=0; i<s.length(); i++){
			char c=s.charAt(i);
			if (c=='\n'){
				ongoing=0;
				sb=sb.append("\n");
			}
			if (c=='\t'){
				int j=tabsize-(ongoing%tabsize);
				for (int k=j; k>0; k--){
					sb=sb.append(" ");
					ongoing++;
				}
			}
			else if (c!='\n'){
				sb=sb.append(c);
				ongoing++;
			}
		}
		
		return sb.toString();
		
	}

	public static String getSuffix() {
		
		return (suffix);
	}


	/**
	 * Splits the class path on the platform separator into a TreeSet, so entries are visited in
	 * sorted order with exact duplicates merged, not in class-path order. Each entry is searched
	 * with findPlugins; a class name already found under an earlier entry is reported on standard
	 * error and skipped, so each name appears once.
	 */
	public static Vector findCommandPlugins() {
    
	    String javaClassPath = System.getProperty("java.class.path", ".");
	    String pluginBase="com.ibm.jvm.dump.plugins.CommandPlugin";

	    //Use a Tree set for alpha ordering and uniqueness of entries
        TreeSet dirTree = new TreeSet();
        boolean duplicatesFound=false;
        
        String dirName;
        int index;
        
        boolean firstTime=true;
        while (true) {
            //parse out the next entry in the classPath
            index = javaClassPath.indexOf(File.pathSeparatorChar);
            
            //if we are at the end, then break out and finish processing
            if (index == -1) {
                break;
            }
            
            //pull out this path element and then strip it off the classPath string
            //to prepare for next iteration
            firstTime=false;
            dirName = javaClassPath.substring(0, index);
            dirTree.add(dirName);
            javaClassPath = javaClassPath.substring(index + 1);
        }
        
        //Handle the fact that there is one last entry or there wasn't even/any
        //pathseparators in the classPath
        if (firstTime || javaClassPath.length()>0) {
            dirTree.add(javaClassPath);
        } 
        
        // do this naively for now then investigate not finding any duplicates
        Vector classNames=new Vector();
        Iterator paths=dirTree.iterator();
        while (paths.hasNext()){
        	String path=(String)paths.next();
	        Vector v=DvUtils.findPlugins(path, pluginBase, true);
	        
	        Vector v1=new Vector();
	        
	        //do the add/duplicates check 
	        for (int i=0; i<v.size();i++){
	        	boolean isDup=false;
	        	String a=(String)v.get(i);
	        	for (int j=0; j<classNames.size(); j++){
	        		String b=(String)classNames.get(j);
	        		if (a.equals(b)){
	        			isDup=true;
		        		System.err.println("\nDuplicate of \""+a+"\" found in "+path+" was ignored");
		        		System.err.println("   Class is in more than one part of classPath");
		        		duplicatesFound=true;
	        		}
	        	}
	        	
	        	// the add
	        	if (!isDup){
	        		v1.add(v.get(i));
	        	}
	        }
	        classNames.addAll(v1);
	        
        }
        
        Vector v=new Vector(classNames);
        return v;
    }

	/******************************************************************/
	/*	findPlugins														*/
	/*   Finds the classes in a class path element (jar file or		*/	
	/*   directory) that extend the plugin base class.					*/
	/******************************************************************/
	public static Vector findPlugins(String classPathElement, String pluginBase, boolean doSubDirs){

		//look as the classPathElement and see what kind it is
		
		Vector rV = new Vector();
		// A base class that cannot be loaded stays null, and isClassExtender then rejects every
		// candidate. Entries ending in .JAR in any case are read as jar files; anything else is
		// treated as a directory and walked.
		Class pluginBaseClass=null;

		try{
			pluginBaseClass=Class.forName(pluginBase);
		}
		catch(ClassNotFoundException cnfe){
			System.err.println(" Unable to find plugin base class \"" + pluginBase + "\"");
		}
		
		
		if(classPathElement.toUpperCase().endsWith(".JAR")){
			
			JarFile theJar=null;
			
			try {
				theJar=new JarFile(classPathElement);
			}
			catch(IOException e){
				
			}
			if (theJar!=null){
				
				//have the open jar file
				Enumeration entries= theJar.entries();
				while (entries.hasMoreElements()){
					JarEntry element= (JarEntry) entries.nextElement();
					String name=element.getName();
					
					//look for names that contain the word plugin and that end with a .class
					if (-1!=(name.toUpperCase()).indexOf("PLUGIN")){
						if(name.endsWith(".class")){
							name=name.substring(0, (name).length()-".class".length());
							String dotName=name.replace('/', '.');
							dotName=dotName.replace('\\', '.');	// in case running on windows
							if (isClassExtender(dotName, pluginBaseClass)){
								rV.add(dotName);
							}
						}
					}
				}
				try{
					theJar.close();
				}
				catch(IOException e){
				}
			}
		}
		else{							// assume directory structure

			File theDir= new File(classPathElement);
			if (theDir.isDirectory() && theDir.exists()){
				if (-1== ((classPathElement).toUpperCase()).indexOf("PLUGIN")){
					findPlugins(theDir, pluginBaseClass, doSubDirs, theDir.getAbsolutePath(), rV, false);
				}
				else{
					findPlugins(theDir, pluginBaseClass, doSubDirs, theDir.getAbsolutePath(), rV, true);
				}
				
			}
		}
		return(rV);
	}


	/**
	 * Checks each .class file in this directory against baseClass, naming it by its path relative
	 * to absPath, and, when doSubDirs is set, recurses into entries whose names have no dot and
	 * are directories. absPath stays the class-path root through the recursion, so names come out
	 * fully qualified.
	 */
	private static void findPlugins(File classPathElement, Class baseClass, boolean doSubDirs,
										String absPath, Vector classNames, boolean isPluginDir){
		
		String[] files = classPathElement.list();
		
		for(int i=0; i<files.length; i++){
			
			if (files[i].endsWith(".class")){
				String thisClassName = makeClassName(classPathElement,absPath,files[i]);
				if (isClassExtender(thisClassName, baseClass)){
					try{
						// Class.forName loads the class again by name; any failure leaves it out
						// of the list.
						classNames.addElement((Class.forName(thisClassName)).getName());
					}
					catch(Exception e){		// ignore skulduggery 
					}
				}	// end if extends
			}	// end if .class
			else{						// may be a subdirectory
				if ( (-1== files[i].indexOf(".")) && doSubDirs ) {	// no more dots in name - we hope that its a dir
					File possibleDirectory = new File(classPathElement,files[i]);
					if (possibleDirectory.isDirectory()){

						if (-1== (files[i].toUpperCase()).indexOf("PLUGIN")){
								
							findPlugins(possibleDirectory, baseClass, doSubDirs, absPath, classNames, false);
						}
						else{

							findPlugins(possibleDirectory, baseClass, doSubDirs, absPath, classNames, true);
						}
					}
				}
			}
		}	// end for
	} // end of findPlugins()



	/**
	 * Example: startDir /cp, dir /cp/com/x and file Y.class give "com.x.Y"; a file directly in
	 * startDir gives "Y"; a dir outside startDir gives the empty string, which isClassExtender
	 * then rejects.
	 */
	private static String makeClassName(File dir, String startDir, String file){
		
		String filename=file.substring(0, file.length()-".class".length());
		String myPath=dir.getAbsolutePath();
		if (myPath.equals(startDir)){
			return filename;
		}
		if (!myPath.startsWith(startDir)){
			return "";
		}
		String dotPath=myPath.substring(startDir.length()+1);
		dotPath=dotPath.replace(File.separatorChar, '.');		
		return dotPath+"."+filename;
	}


	/**
	 * True only for a loadable class that is assignable to baseClass, is not an interface and is
	 * not baseClass itself; abstract classes are not excluded. Class.forName also runs static
	 * initialisers, and any Exception or Error while loading leaves aClass null, which the
	 * NullPointerException handler turns into false.
	 */
	private static boolean isClassExtender(String filename, Class baseClass){
		
		boolean bRet=false;
		Class aClass=null;
		//Now work whether the class passed in extends our baseClass
		try{
		
            aClass=Class.forName(filename);
		
		}
		catch(ClassNotFoundException e){
			//fall through to pick up return value at end
		} 
		catch(Exception | Error err){
			//all we care about when all is said and done is the "return" 
			//fall through to pick up return value at end
		}
		
		try {
			if (baseClass.isAssignableFrom(aClass)){
				if (!aClass.isInterface()){
					if (!baseClass.getName().equals(aClass.getName())){
						bRet=true;
					}
				}
			}
		}
		catch(NullPointerException e){
			//if any of them were null, then bRet will come back as false anyway
		}
		return bRet;
	}


	/**
	 * Compares s with the fully qualified runtime class name of each loaded command plugin, so a
	 * Gui variant loaded by findCommandClasses matches only its Gui name.
	 */
	public static boolean checkIfPluginLoaded(String s){

		Vector commandPlugins = DvConsole.getCommandPluginVector();
		for(int i=0; i<commandPlugins.size(); i++){
			if(commandPlugins.get(i).getClass().getName().equals(s)){
				return true;
			}
		}		
		return false;
	}


	/**
	 * Reads the 32-bit value at the field's address and widens it as unsigned; an unreadable field
	 * returns 0 after a forced trace naming the block, field and address.
	 */
	public static long getControlBlockFieldInt(String controlBlock, String field, long address, DvAddressSpace as){
		CTypeObject theControlBlock=new CTypeObject(controlBlock, as.createAddress(address), as);
		CTypeObject CTO_theField = theControlBlock.getField(field);
		long temp=0;
		try{
			temp=(as.readInt(as.createAddress(CTO_theField.getAddr())))&0x00000000FFFFFFFFL;
		} catch (DvAddressException DvAE) {
			
			DvUtils.trace("DvAddressException in DvUtils.getControlBlockFieldInt for address 0x" + Long.toHexString(address)+
		      		" controlBlock: "+controlBlock+ " field: "+ field,
					0, true);

		}
		return temp;
		
	}
	
	/**
	 * Returns the pointer stored in field of the control block at address, or 0 with a forced
	 * warning when the field is missing or its pointer cannot be read.
	 */
	public static long getControlBlockField(String controlBlock, String field, long address, DvAddressSpace as){
		long retLong=0;
		writetoTrace("Entry:DvObjectsCommands.getControlBlockField");
		CTypeObject theControlBlock=new CTypeObject(controlBlock, as.createAddress(address), as);
		CTypeObject CTO_theField = null;
		if (theControlBlock != null) {
			CTO_theField=theControlBlock.getField(field);
		}
		DvAddress Dv_temp = null;
		if (CTO_theField!=null){
			try{
				Dv_temp=as.readPointer(as.createAddress(CTO_theField.getAddr()));
			} catch (DvAddressException DvAE) {
				
				DvUtils.trace("DvAddressException in DvUtils.getControlBlockField for address 0x" + Long.toHexString(address)+
			      		" controlBlock: "+controlBlock+ " field: "+ field,
						0, true);
	
			}
			
		}
		if (Dv_temp != null){
			retLong=Dv_temp.getAddressAsLong();
		}
		else{
						
			DvUtils.trace("\n!!!!!!!!WARNING!!!!!WARNING!!!!!WARNING!!!!!!!!\n"+
				      		" Unable to find field \"" + field + "\"\n" +
				      		"    expected in  control block \"" + controlBlock + "\"\n" +
				      		"    lying at address: " + Long.toHexString(address) + "\n" +
				      		" This may be due to a partial dump missing some areas of\n" +
				      		"   memory or to an expected pointer containing an invalid value\n" +
				      		"  This error has also been seen with dumps taken in the middle of\n" +
				      		"  a GC cycle" + "\n!!!!!!!!WARNING!!!!!WARNING!!!!!WARNING!!!!!!!!\n",
							0,true);
		}
		return retLong;
	}


	/**
	 * Follows a nested field, firstField of the block and then secondField inside it, and reads
	 * the pointer stored there; 0 with a forced trace when the read fails.
	 */
	public static long getControlBlockField(String controlBlock, String firstField,
			String secondField, long address, DvAddressSpace as){
		
		long retLong=0;
		
		CTypeObject theControlBlock=new CTypeObject(controlBlock, as.createAddress(address), as);
		CTypeObject CTO_firstField = theControlBlock.getField(firstField);
		CTypeObject CTO_secondField = CTO_firstField.getField(secondField);

		DvAddress Dv_temp = null;
		try{
			Dv_temp=as.readPointer(as.createAddress(CTO_secondField.getAddr()));
		} catch (DvAddressException DvAE) {
			
			DvUtils.trace("DvAddressException in DvUtils.getControlBlockField for address 0x" + Long.toHexString(address)+
		      		" controlBlock: "+controlBlock+ " firstField: "+ firstField + " secondField: " + secondField,
					0, true);

		}
		
		if (Dv_temp != null){
			retLong=Dv_temp.getAddressAsLong();
		}
		else{

			DvUtils.trace("!!! DvUtils:getControlBlockField(): " + "\n  Problem traversing fields " +
				      		"\"" + firstField + ":" + secondField + "\"" +
				      		" in control block " + "\"" + controlBlock + "\"" +
				      		"\n at address: " + Long.toHexString(address),
							0,true);

		}
		
		return retLong;
	}


	/**
	 * Finds the first loaded command plugin whose getSuffixes contains the current dump suffix and
	 * that has a public method with this name and argument types, returning {plugin, Method} in a
	 * two-element vector, or null. A plugin lacking the method, or throwing, is passed over and
	 * the search goes on.
	 */
	public static Vector findMethodForCurrentSuffix(String methodName, Class[] methodArgs){
		
		int count=DvConsole.commandPlugins.size();
		
		for (int i=0; i<count; i++){
			try{
				//get plugin instance
				CommandPlugin c = (CommandPlugin)DvConsole.commandPlugins.get(i);

				//check if it supports the current source
				String[] supportedSuffixes = c.getSuffixes();

				if (supportedSuffixes!=null){
					for (int j=0; j<supportedSuffixes.length; j++){
						if ((supportedSuffixes[j]).equals(suffix)){

							//if supported, return the plugin together with the method
							Class cl=c.getClass();
							Method m=cl.getMethod(methodName, methodArgs);
							Vector v=new Vector();
							v.add(c);
							v.add(m);
							return v;
							
						}
					}
				}				
			} catch (Exception e){
				
			}
		}
		
		return null;
		
	}
	
	/**
	 * DvConsole.theDump must be set; the size follows is64BitSystem for its architecture.
	 */
	public static int pointerLength(){
		if (DvConsole.theDump==null) {
			System.out.println("theDump is null!!!!");
		}
		if (DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture())){
			return 8;
		} else {
			return 4;
		}
	}

	public static void setForce(boolean force) {
		DvUtils.force=force;
	}
	
	public static boolean isForce() {
		return force;
	}

	/**
	 * True, after printing a warning banner, when the DUMP setting is non-empty. The DUMP key must
	 * exist, since getValue returns null for an absent key and length() is then called on it.
	 */
	public static boolean dumpAlreadySet() {
		if (DvUtils.getValue("DUMP").length()!=0) { 
			System.out.println("WARNING *************************************************************** WARNING");
			System.out.println("WARNING  IT IS NOT ADVISED TO SWAP THE DUMP AS PROBLEMS HAVE BEEN SEEN  WARNING");
			System.out.println("WARNING      CAUSED BY RESIDUAL INFORMATION FROM THE PREVIOUS DUMP      WARNING");
			System.out.println("WARNING              IF YOU WANT TO LOOK AT DIFFERENT DUMP,             WARNING");
			System.out.println("WARNING        WE RECOMMEND THAT YOU START A NEW JFORMAT SESSION        WARNING");
			System.out.println("WARNING *************************************************************** WARNING");
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Looks for the eye-catcher 8 bytes before the thread's execution environment address and, if
	 * any byte differs, 12 bytes before it; true when either four-byte read matches fully, false
	 * on a mismatch at both places or on any read failure.
	 */
	public static boolean doesThisThreadHaveAnExecenv(DvThread theThread, DvAddressSpace theAs) {
		
		byte[] eyeCatcher=new byte[4];
		// "XMEE" in ASCII
		byte[] xmeeEyeCatcher = {88, 77, 69, 69};
		
		long addr=theThread.eeAddress().getAddressAsLong()-8;
		DvAddress dva=theAs.createAddress(addr);

		try {
			
			eyeCatcher = theAs.readBytes(addr, 4);
			for (int i=0; i<4; i++){
				if (eyeCatcher[i]!=xmeeEyeCatcher[i]){
					
					//first 4 bytes don't match so check further out one
					addr=theThread.eeAddress().getAddressAsLong()-12;

					dva=theAs.createAddress(addr);
					eyeCatcher = theAs.readBytes(addr, 4);
					for (int j=0; j<4; j++){
						if (eyeCatcher[j]!=xmeeEyeCatcher[j]){
							return false;
						}
					}
					return true;
				}
			}
			// if we got here then it matched the first four

		} catch (DvAddressException e) {
			writetoTrace("doesThisThreadHaveAnExecenv DvAddressException when reading eyecatcher");
			return false;
		}
		return true;

	}


	
} // class DvUtils
