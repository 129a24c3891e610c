/*
 * Implements the class-related display commands for a JVM dump: the syntax table maps the DISPLAY
 * CLASSSUMMARY, CLASS and METHODS forms to displayCS, displayClasses and displayMethods. On first
 * use, getClasses walks three hint-identified chains of class entries in the default address space
 * and builds a static ClassDetails table, indexed by address and by upper-cased name. That cache
 * is shared by every instance and by the static helpers, and only reset clears it. The display
 * methods filter the cached classes by a comma-separated list or a pattern, then append summaries,
 * class structures, method blocks or field blocks to an output Vector handed to cpr. showFields
 * also records a FieldInfo per class, which getInstanceValues combines with fieldValue and
 * interpretValue to format the field values of an object instance, recursing into superclasses.
 */
package com.ibm.jvm.dump;

import com.ibm.jvm.dump.format.CType;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class DvClassCommands extends CommandPlugin
{
  /**
   * Only reset touches these four values; reset sets them back to null.
   */
  private static String prevVerb = null;
  private static String prevModifier = null;
  private static String prevParms = null;
  private static String prevSeperator = null;
  /**
   * Class counts returned by getClassesForCategory for the loaded, ACS and system chains. They are
   * set only when the table is first built, so later displayCS calls repeat the first build's
   * figures.
   */
  private static int cc1 = 0;
  private static int cc2 = 0;
  private static int cc3 = 0;
  /**
   * Index that the next recorded class will take in theClasses. It must equal theClasses.size() at
   * each insertion, because both hash tables store this number as a position in that Vector.
   */
  private static int totalClassesCount =0;
  /**
   * ClassDetails objects in discovery order. A non-empty Vector means the table is built, and
   * getClasses, getInstanceValues and getInstanceSize then skip the walk.
   */
  private static Vector theClasses = new Vector();
  /**
   * Keys are the Long address of each class chain entry (ClassDetails.address); values are Integer
   * positions in theClasses.
   */
  private static Hashtable classHashByAddr = new Hashtable();
  /**
   * Keys are upper-cased class names, so name lookups ignore case. A later class with the same
   * name overwrites the earlier position.
   */
  private static Hashtable classHashByName = new Hashtable();
  /**
   * Keys are exact class names, not upper-cased. Values are FieldInfo objects filled by showFields
   * the first time a class's fields are walked.
   */
  private static Hashtable fieldsHashByName = new Hashtable();

  private static Vector theFields = new Vector();
  /**
   * Byte sizes of one methodblock and one fieldblock as known to CType. The show methods step
   * through the method and field arrays by these strides, so getClasses must run before them.
   */
  private static int methodBlockSize = 0;
  private static int fieldBlockSize = 0;
  /**
   * Set to the ClassDetails recorded under the name java/lang/String; if several match, the last
   * one recorded wins.
   */
  private static ClassDetails javaLangString = null;
  
  /**
   * Set by showFields to the value word of java/lang/String's field named value. reset does not
   * clear it.
   */
  private static long stringValueOffset = 0;
  /**
   * Appended by getInstanceValues when it ends without a result.
   */
  private static final String badString = "Unable to get Instance Values";
  /**
   * When true, displayClasses prints each class as its ClassDetails summary instead of a formatted
   * Hjava_lang_Class structure.
   */
  private boolean bSummary;
  private static String [] commandsSupported;
  /**
   * Each entry lists a verb and its short form, a modifier and its short form, then the name of
   * the method here that handles that command.
   */
  static
  {
	String [] cS = { 
		"DISPLAY,DIS,CLASSSUMMARY,CLS,displayCS",       // class summary
        "DISPLAY,DIS,CLASS,CL,displayClasses",          // class details
        "DISPLAY,DIS,METHODS,ME,displayMethods"         // method details
        };
	commandsSupported = cS;
  }
  
public String pluginName()
{
	return "Class commands (DvClassCommands)";
}
public String[] getSyntax()
{
	return commandsSupported;
}


/**
 * Reads the GeneralHelp entry from DvClassCommands.properties.
 */
public static Object getGenericHelp()
{
	   return DvUtils.getMultiplePropertyValues("GeneralHelp", "DvClassCommands.properties");
}

/**
 * Returns null; this plugin gives no help text through this method.
 */
public String help()
{
	return null;
}

/**
 * Returns null for every command.
 */
public String help(String command)
{
	return null;
}

/**
 * Returns null; no popup syntax is offered.
 */
public String[] guiPopupSyntax()
{
	return null;
}
/**
 * Shows the help text for the current verb modifier (or the general help).
 */
public void displayHelp()
{
	   // Uses the current verb modifier as the property key, falling back to GeneralHelp when none
	   // is set. The text is read from DvBaseCommands.properties.
	   String key;
	   if (null == verbModifier) key = "GeneralHelp";
	   else {
			key = verbModifier;  
		   }	   
	   cpr.output(DvUtils.getMultiplePropertyValues(key, "DvBaseCommands.properties"));
	   // Sets the inherited forcedEnd flag after output, as displayCS and displayMethods also do.
	   forcedEnd = true;

}

/**
 * Builds the class table if needed, prints the three category counts, then runs displayClasses
 * with bSummary set so each class appears as a one-entry summary.
 */
public void displayCS()
{
	   bSummary=true;
	   Vector output = new Vector();
	   if (null != theDump)
	   {
		output.add("\n Classes Summary\n ===============\n");
	    // The counts below are only filled on the call that actually builds the table.
	    getClasses(output);
	    output.add(" Number of classes found via loadedClasses       = "+cc1);
	    output.add(" Number of classes found via loadedACSClasses    = "+cc2);
	    output.add(" Number of classes found via loadedSystemClasses = "+cc3+"\n\n");
		cpr.output(output);
		// The header and counts are sent and cleared before displayClasses runs, so the cpr.output
		// at the end carries text only in the no-dump case.
		output.clear();
		displayClasses();
	   }
	   else
	   {
		 output.add("Unable to comply - no dump accessed");  
	   }
	   // Restores full-detail mode so that later displayClasses calls with parameters on this
	   // instance show formatted structures.
	   bSummary=false;
	   cpr.output(output);
	   forcedEnd = true;
}
/**
 * Strategy here is different to other verb functions in that getClasses is always driven
 * to establish details for ALL classes.
 * 
 * Query MUST be for methods only and it must be for a class that was actually defined
 * in the dump.
 */
public void displayMethods()
{
	// Unlike displayClasses, no summary or enhancer handling happens here. funcCall stays false
	// and is passed through as the summary argument to showMethods.
	Vector output = new Vector();
	Vector theseClasses = new Vector();
	boolean hasWildcard = false;
	boolean funcCall = false;
	if (null != theDump)
	{
		// Echoes the raw parameter string to standard output.
		System.out.println("paramString:"+paramString);
		if (null != paramString)
		{
	     StringTokenizer st = new StringTokenizer(paramString,",");
		 while (st.hasMoreTokens())
		 {
		   String thisClass = st.nextToken().trim();
		   if (true == thisClass.startsWith("*") || true == thisClass.endsWith("*")||
			   true == thisClass.startsWith("!"))
		   {
		    hasWildcard=true;
		   }
		   theseClasses.add(thisClass);
		 }
		 // Builds the table on first use and sets methodBlockSize, which showMethods needs as its
		 // stride.
		 getClasses(output);
		 if(theseClasses.size()>0 && false==hasWildcard)  // ie we have a list not wildcard
		 {
		  for(int iList=0;iList<theseClasses.size();iList++)
		  {
			String thisClassName = (String)theseClasses.elementAt(iList);
			// Exact names are upper-cased before lookup, so "JAVA/LANG/STRING" finds
			// java/lang/String. Names that are not found are skipped without a message.
			Integer p = (Integer)classHashByName.get(thisClassName.toUpperCase());
		    if (null != p)
		    {
		      // We may have a match and be able to do something
		      ClassDetails theClass = (ClassDetails)theClasses.elementAt(p.intValue());
		      showMethods(theClass,output, funcCall);
		    }
		  }// end of 'for'
		 } // end of clause for 'list specified' 
		 else 
		 {
		  // Reached for a pattern list, or when the parameter string held no tokens (for example
		  // only commas). In that second case every class passes.
		  for(int iList=0;iList<theClasses.size();iList++)
		  {
		    ClassDetails chkThisClass = (ClassDetails)theClasses.elementAt(iList);
		    boolean finalCandidate = true;
			if (0 != theseClasses.size()) // ie something specified on query
			{
		      finalCandidate = DvUtils.filtrate(chkThisClass.name,theseClasses);
			}
		    
		    if (true == finalCandidate)
		    {
		      showMethods(chkThisClass,output, funcCall); 
		    }
		  }// end of list search for unspecific search
		 } // end of unspecified query
		} // end of clause for 'parameters given'
		else
		{
			// With no parameters at all, method help is shown instead of listing methods for every
			// class.
			doMethodHelp(output);
		}
	} // end of test for dump 
	else
	{
		output.add("Unable to comply - no dump accessed"); 
	}
	cpr.output(output);
	forcedEnd = true;

}
		
/**
 * Lists classes chosen by an exact list, by patterns, or all classes when no parameters are given.
 * Method blocks, statics or non-static fields are added per class when the me, st or fld enhancers
 * are given.
 */
public void displayClasses()
{
    boolean hasWildcard = false;
	Vector output = new Vector();
	Vector theseClasses = new Vector();
	boolean bMethods = false;
	boolean bStatics = false;
	boolean bFields = false;

	if (null != theDump)
	{
		if (null != paramString)
		{
	     // Same token rules as displayMethods: any token with a leading or trailing '*', or a
	     // leading '!', switches the whole list to pattern filtering.
	     StringTokenizer st = new StringTokenizer(paramString,",");
		 while (st.hasMoreTokens())
		 {
		   String thisClass = st.nextToken().trim();
		   if (true == thisClass.startsWith("*") || true == thisClass.endsWith("*")||
			   true == thisClass.startsWith("!"))
		   {
		    hasWildcard=true;
		   }
		   theseClasses.add(thisClass);
		 }
		} // end of clause for 'parameters given'
		else 
		{
		  // No parameters means summary mode, one ClassDetails summary per class.
		  bSummary = true;
		}
		
		if (null != enhancers)
		{
		// check we have valid enhancers on query line
		  String [] enhancerKeys = {"me","st", "fld"};
		  // If an enhancer is not one of the three keys, none of the flags is set and an error
		  // line is added, but the class listing still runs.
		  if (true==enhancersCheck(enhancerKeys))
		  {
            bMethods = enhancerIsPresent("me");
		    bStatics = enhancerIsPresent("st");
		    bFields = enhancerIsPresent("fld");
		  }
		  else
		  {
		    output.add("Invalid enhancer detected: "+enhancersCheck(enhancerKeys));
		  }
		}		
		// Builds the class table on first use; the listing below reads only the cached table.
		getClasses(output);
		 if(theseClasses.size()>0 && false==hasWildcard)  // ie we have a list not wildcard
		 {
		  for(int iList=0;iList<theseClasses.size();iList++)
		  {
			String thisClassName = (String)theseClasses.elementAt(iList);
			// The lookup is case-insensitive through the upper-cased key, and unmatched names are
			// skipped silently.
			Integer p = (Integer)classHashByName.get(thisClassName.toUpperCase());
			if (null != p)
			{
			  // We may have a match and be able to do something
		      ClassDetails theClass = (ClassDetails)theClasses.elementAt(p.intValue());
		      // The extra sections follow each class in the fixed order methods, statics, fields,
		      // all in the same output Vector.
		      showClass(theClass,output, bSummary, theDump);
		      if (true==bMethods) showMethods(theClass,output, bSummary);
		      if (true==bStatics) showStatics(theClass,output, bSummary);
		      if (true==bFields)  showFields(theClass,output, bSummary, theDump);
			}
		  }
		 } // end of clause for 'list specified' 
		 else 
		 {
			 
		  for(int iList=0;iList<theClasses.size();iList++)
		  {
		    ClassDetails chkThisClass = (ClassDetails)theClasses.elementAt(iList);
		    boolean finalCandidate = true;
			// A non-empty token list here is a pattern list; DvUtils.filtrate decides per class
			// name whether it is shown.
			if (0 != theseClasses.size()) // ie something specified on query
			{
		      finalCandidate = DvUtils.filtrate(chkThisClass.name,theseClasses);
			}
		    
		    if (true == finalCandidate)
		    {
		      showClass(chkThisClass,output, bSummary, theDump);
		      if (true==bMethods) showMethods(chkThisClass,output, bSummary);
		      if (true==bStatics) showStatics(chkThisClass,output, bSummary);
		      if (true==bFields)  showFields(chkThisClass,output, bSummary, theDump);
		    }
		  }
		 }
		
		 
	} // end of test for dump 
	else
	{
		output.add("Unable to comply - no dump accessed"); 
	}
	cpr.output(output);
	// Because && binds tighter than ||, forcedEnd is set in full-detail mode, or with no
	// parameters under the CL or CLASS modifier. When displayCS calls this, the modifier is cls
	// and bSummary is true, so the flag is left for displayCS to set after its own output.
	if ((	  false==bSummary		         ||
	           null==paramString           &&
	           verbModifier.toUpperCase().equals("CL"))	             ||
	           null==paramString           &&
	           verbModifier.toUpperCase().equals("CLASS"))
	{
		forcedEnd = true;
	}
}




/**
 * Walks all three chains only while the table is empty, in the order loaded, system, ACS. The
 * block sizes are read again on every call.
 */
private void getClasses (Vector output)
{

	if (0 == theClasses.size())
	{
      // No classes held yet so collect them
	  cc1 = getClassesForCategory("LOADEDCLASSES",output);
	  cc3 = getClassesForCategory("LOADEDSYSTEMCLASSES",output);
	  cc2 = getClassesForCategory("LOADEDACSCLASSES",output);
	}
    // CType must already know the methodblock and fieldblock types.
    methodBlockSize = CType.find("methodblock").getSize(); 
    fieldBlockSize = CType.find("fieldblock").getSize(); 
    
    DvUtils.trace("methodblock size is x"+Integer.toHexString(methodBlockSize) , 0,false);
    DvUtils.trace("fieldblock size is x"+Integer.toHexString(fieldBlockSize) , 0,false);

}

/**
 * Walks the chain of classes for the given hint category, recording the
 * details of each class found. Returns the number of classes recorded.
 */
private int getClassesForCategory(String wantedCategory, Vector output)
{
  // Entries of a category are linked through their memory_table fields. The walk ends on a zero
  // link, on an entry address already recorded, or on the first DvAddressException.
  DvUtils.trace("Entry: DvClassCommands.getClassesForCategory -"+wantedCategory , 0,false);
  int clsCnt = 0;
  
  // Obtain an address space for the DEFAULT address space.
  DvAddressSpace addressSpace = (DvAddressSpace)    
	    DvUtils.getAPT(theDump, "A");

  // Address of the class object currently being examined
  long theAddress = 0;
    

  // Get hint for the wanted category
  String wantedTokenAddr = DvUtils.getJVMHint(addressSpace,wantedCategory);
  // A missing hint produces a warning block, and the category contributes zero classes.
  if (null != wantedTokenAddr)
  {
    // long value of this hint and select current_Start
    long tokenAddress = DvUtils.hexToLong(wantedTokenAddr);
    try
    {
      // current_start is the chain entry itself and becomes the key in classHashByAddr. theAddress
      // is derived from it through the Hjava_lang_Class obj field, and the class fields below are
      // located relative to theAddress.
      long current_start = tokenAddress;
	  DvUtils.trace("  current_start = "+Long.toHexString(current_start) , 0,false);

      // A zero hint value means an empty chain, so the loop is never entered.
      if (0 != current_start)
	  {
      	 theAddress = DvUtils.getFieldAddress(current_start,new String[]{"Hjava_lang_Class","obj"},addressSpace);
	  }

	while (0 != theAddress)
	{
      long fldAddr = 0;
      
      // 1.Class Name
      fldAddr = DvUtils.getFieldAddress(theAddress,new String[]{"Classjava_lang_Class","name"},addressSpace);
      // The name pointer is only dereferenced after the numeric fields are read.
      long nameFldAddr = fldAddr;
  
      // 1.1.1 memory_table links on to the next class
      fldAddr = DvUtils.getFieldAddress(theAddress,new String[]{"MirroredClassData","memory_table"},addressSpace);
      // The link to the next entry is saved now but followed only after this class has been
      // recorded.
      long memoryTableAddr = fldAddr;
      
      // 1.1.2 Collect static_variable_values
      fldAddr = DvUtils.getFieldAddress(theAddress,new String[]{"MirroredClassData","static_variable_values"},addressSpace);
      // getPtrFromPtr reads the pointer stored at the field's address; methods and fields are read
      // the same way.
      long svvPtr  = DvUtils.getPtrFromPtr(theDump,addressSpace,fldAddr);

      // 2.1   methods
      fldAddr = DvUtils.getFieldAddress(theAddress,new String[]{"Classjava_lang_Class","methods"},addressSpace);
      long methods = DvUtils.getPtrFromPtr(theDump,addressSpace,fldAddr);

      // 2.2   fields
      fldAddr = DvUtils.getFieldAddress(theAddress,new String[]{"Classjava_lang_Class","fields"},addressSpace);
      long fields = DvUtils.getPtrFromPtr(theDump,addressSpace,fldAddr);
        
      // 2.3   Count of methods
      fldAddr = DvUtils.getFieldAddress(theAddress,new String[]{"Classjava_lang_Class","methods_count"},addressSpace);
      // Counts and sizes are read as signed 16-bit values. A stored value above 32767 reads as
      // negative, and the show methods then report the class as having no methods or fields.
      short methods_count = addressSpace.readShort(addressSpace.createAddress(fldAddr));
      
 
      // 2.3   Count of fields
      fldAddr = DvUtils.getFieldAddress(theAddress,new String[]{"Classjava_lang_Class","fields_count"},addressSpace);
      short fields_count = addressSpace.readShort(addressSpace.createAddress(fldAddr));
      
      // 2.3   Instance size
      fldAddr = DvUtils.getFieldAddress(theAddress,new String[]{"Classjava_lang_Class","instance_size"},addressSpace);
      short instance_size = addressSpace.readShort(addressSpace.createAddress(fldAddr));
      
      // 2.3   static_variable_count
      fldAddr = DvUtils.getFieldAddress(theAddress,new String[]{"Classjava_lang_Class","static_variable_count"},addressSpace);
      short static_variable_count = addressSpace.readShort(addressSpace.createAddress(fldAddr));

      // 7.    Version (major / minor) read in full
      fldAddr = DvUtils.getFieldAddress(theAddress,new String[]{"Classjava_lang_Class","major_version"},addressSpace);
      // Major and minor versions are read together as four bytes and split later at offsets 0 and
      // 2, using the dump's architecture.
      byte[] version = addressSpace.readBytes(addressSpace.createAddress(fldAddr),4);
      
      // Now dereference the 'name' field to get at the class name
      long nameAddr = DvUtils.getPtrFromPtr(theDump, addressSpace, nameFldAddr);
	  String className;
      try
	  {
		// Up to 256 bytes are read for the name. If they cannot be read, a placeholder with the
		// address is used so the class is still recorded.
		className = DvUtils.getStringFromBytes(addressSpace.readBytes(addressSpace.createAddress(nameAddr), 256L));
	  }
	  catch (DvAddressException dae)
	  {
		className = " --- unknown --- @ 0x"+Long.toHexString(nameAddr);
	  }
      
	  
	  // Get supername, first pointer
      fldAddr = DvUtils.getFieldAddress(theAddress, new String[]{"Classjava_lang_Class","superclass"},addressSpace);
      // A zero superclass pointer leaves the name as none, and super_name is then not read.
      long superPtrAddr = addressSpace.readPointer(addressSpace.createAddress(fldAddr)).getAddressAsLong();
      String superName = " --- none ---";
	  if (0 != superPtrAddr)
	  {
        fldAddr = DvUtils.getFieldAddress(theAddress, new String[]{"Classjava_lang_Class","super_name"},addressSpace);
        nameAddr = DvUtils.getPtrFromPtr(theDump, addressSpace, fldAddr);
        try
        {
          superName = DvUtils.getStringFromBytes(addressSpace.readBytes(addressSpace.createAddress(nameAddr), 256L));
        }
        catch (DvAddressException dae)
        {
          superName = " --- unknown --- @ 0x"+Long.toHexString(nameAddr);
        }
	  }

      // A non-zero loader pointer is counted as initialized only when Classjava_lang_ClassLoader
      // is a known type and its initialized int is non-zero. If that type is unknown, the flag
      // stays false. A failed read anywhere in this block counts as initialized.
      boolean bLoaderInit = false;
      // Establish whether loader was initialized; no loader counts as initialized.
      fldAddr = DvUtils.getFieldAddress(theAddress,new String[]{"MirroredClassData","loader"},addressSpace);

      long loaderAddr = 0;
      try
      {
        long bPtr = addressSpace.readPointer(addressSpace.createAddress(fldAddr)).getAddressAsLong();

        if (0 != bPtr)
        {
          {
			if (null != CType.find("Classjava_lang_ClassLoader")) {
				// The loader is formatted at its pointer plus the distance between the entry and
				// its obj data. For example, an entry at 0x1000 with obj data at 0x1008 and a
				// loader pointer of 0x2000 is formatted at 0x2008.
				long loaderInitOffset = DvUtils.formatAddrAsType(addressSpace, addressSpace.createAddress(bPtr+(theAddress-current_start)),
						  "Classjava_lang_ClassLoader").getField("initialized").getAddr();
				if (0 != addressSpace.readInt(addressSpace.createAddress(loaderInitOffset)))
				{
					bLoaderInit=true;
			    
				}
        	}
			
          }
        }
        else
        {
    	  bLoaderInit=true;
        }
      }
      catch (DvAddressException dae)
      {
        bLoaderInit=true;
      }

  	  // The two shorts use the byte order implied by the dump architecture.
  	  short major_version = DvUtils.bytesToShort(version, 0, theDump.getArchitecture());
  	  short minor_version = DvUtils.bytesToShort(version,2, theDump.getArchitecture());
  	  
      // Only runs once at least one class is recorded. The address may come from any earlier
      // category, so a class already seen in another chain also stops this walk. With 10 classes
      // recorded and a link back to entry #3, the message names #3 and proposed #11, and the walk
      // ends without recording.
      if (totalClassesCount > 0)
      {
         // this is an extra getClases call so may be a clash of classes
         Integer p = (Integer)classHashByAddr.get(new Long(current_start));
         if (null != p)
         {
           // It seems theres a class at this creation address 'current_start'
        	
           ClassDetails theClass = (ClassDetails)theClasses.elementAt(p.intValue());
           if (current_start == theClass.address)
           {
             // Yep theres a match
         	    output.add(" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
         	    output.add(" !!! Circularity detected creating class table !!!");
         	    output.add(" !!!  Class "+theClass.name+" #"+p.intValue()+
         	    		       " has matching address to proposed #"+(totalClassesCount+1));
         	    output.add(" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

         	    // A zero address both skips the recording below and ends the while loop.
         	    theAddress = 0;
           }         
         }
      }
      
      // No circularity found so record this class
      if (0!=theAddress)
      {
      	ClassDetails theClass = new ClassDetails();
      	theClass.name = className;
      	theClass.superName = superName;
      	theClass.superAddress = superPtrAddr;
      	theClass.address = current_start;
      	theClass.major_version = major_version;
      	theClass.minor_version = minor_version;
      	theClass.methods = methods;
      	theClass.fields = fields;
      	theClass.methods_count = (int)methods_count;
      	theClass.fields_count = (int)fields_count;
      	theClass.loaderInitd = bLoaderInit;
      	theClass.instance_size = (int)instance_size;
      	theClass.static_variable_count = (int)static_variable_count;
      	theClass.static_variable_values = svvPtr;

      	// The index stored in both hashes is totalClassesCount before it is incremented, which is
      	// the position just filled by add.
      	theClasses.add(theClass);
      	if(className.equals("java/lang/String")) javaLangString = theClass;
      	classHashByAddr.put(new Long(current_start),new Integer(totalClassesCount));
      	classHashByName.put(theClass.name.toUpperCase(),new Integer(totalClassesCount));
      	clsCnt++;
      	totalClassesCount++;
      // Follow memory_table on to the next class in this category
		theAddress = DvUtils.getPtrFromPtr(theDump,addressSpace,memoryTableAddr);
		current_start = theAddress;
		  if (0 != theAddress)
		  {
	      	 // The same obj derivation as for the first entry, so every class is read through the
	      	 // same route.
	      	 theAddress = DvUtils.getFieldAddress(current_start,new String[]{"Hjava_lang_Class","obj"},addressSpace);
		  }
      } // end of testing theaddress
      
	} // end of 'while theAddress != 0'
	  
    }
    catch (DvAddressException dae)
    {
      // Classes recorded before the failure stay in the table and are counted in the returned
      // value.
      output.add(" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      output.add(" !!! DvAddressException whilst accessing class");
      output.add(" !!! data from file:\n"+dae.getMessage() );
      output.add(" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
  }
  else
  {
    output.add(" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    output.add(" !!! Hint missing for category "+wantedCategory);
    output.add(" !!! Probably due to mismatch in types file."     );
    output.add(" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    	
  }

  DvUtils.trace("Exit: DvClassCommands.getClassesForCategory -"+wantedCategory+"  count="+clsCnt , 0,false);
  return clsCnt;
}
//============================================================================
private static class ClassDetails
{
  /**
   * Plain record filled once per class by getClassesForCategory. address is the chain entry used
   * as the classHashByAddr key, and the 16-bit counts are widened into longs here.
   */
  protected String name;
  protected long   address;
  protected short  major_version;
  protected short  minor_version;
  protected long   methods;
  protected long   methods_count;
  protected boolean loaderInitd;
  protected long   static_variable_count;
  protected long   static_variable_values;
  protected long   fields_count;
  protected long   fields;
  protected long   instance_size;
  protected String superName;
  protected long   superAddress;

  
  /**
   * Used for summary output and as the header before method blocks.
   */
  public String toString()
  {
    return "\nClass:"+name+"\n  @"+Long.toHexString(address)+
    "  version:"+major_version+"."+minor_version+"\n"+
    "  super:"+superName+"  @"+Long.toHexString(superAddress)+
    "\n"+
    "  methods:@"+Long.toHexString(methods)+"   method count:"+methods_count+"\n"+
    "  Class Loader Initialized: "+loaderInitd+"\n"+
    "  fields:@"+Long.toHexString(fields)+"   fields count:"+fields_count+
    "   instance size:"+instance_size+"\n"+
    "  statics:@"+Long.toHexString(static_variable_values)+"   statics count:"+static_variable_count;
  }
}    


//============================================================================


/**
 * Formats each method block of the class, checking that its clazz field
 * points back at the class.
 */  
private void showMethods(ClassDetails theCls, Vector output, boolean summary)
{
    // Method blocks form one contiguous array of methods_count entries, stepped by
    // methodBlockSize. For example, with methods at 0x5000 and a block size of 0x40, entry two is
    // at 0x5040.
    DvUtils.trace("Entry: DvClassCommands.showMethods" , 0,false);
  // Obtain an address space for the DEFAULT address space.
  DvAddressSpace addressSpace = (DvAddressSpace)    
	  DvUtils.getAPT(theDump, "A");

  long method_Addr = theCls.methods;
  int  methCnt     = 1; 
  boolean is64Bit = DvUtils.is64BitSystem(theDump.getArchitecture());
  

  
  output.add("\n Method Block details follow.....\n ===========================\n");
  // The ClassDetails object is added as a whole; its toString supplies the text.
  output.add(theCls);
  output.add("\n");
  
  if (0 < theCls.methods_count)
  {
    for (int i=0;i<theCls.methods_count;i++)

    {

    	DvAddress dAddr = addressSpace.createAddress(method_Addr);
    	// An address outside the dump gives a message, but the stride is still applied, so later
    	// blocks are still tried.
    	if (true == DvUtils.checkAddressInDump(dAddr, addressSpace))
    	{
    		CTypeObject selectedFormat = DvUtils.formatAddrAsType(addressSpace,dAddr,"methodblock");


            // Check link from method to class for consistency
            if (false==clazzCheck(i,dAddr,theCls.address,
            		                        addressSpace,is64Bit))
            {
              output.add("    *** Consistency check failed - clazz field not matching (showMethods)");
            }
            output.add("\n Method Block entry #"+(i+1)+"\n ======================");
    		output.add(selectedFormat);

    	}
    	else
    	{
    		output.add("   *** Method block #"+i+" address ("+Long.toHexString(method_Addr)+") not valid***");
    	}
        method_Addr += methodBlockSize;
    }
  }
  else
  {
	output.add("   *** Class has NO METHODS ***");
  }
  
  DvUtils.trace("Exit: DvClassCommands.showMethods" , 0,false);
  return;
}
//============================================================================
/**
 * Shows the static fields of the class, provided its loader was initialized.
 */
private void showStatics(ClassDetails theCls, Vector output, boolean summary)
{
    // Walks the same fieldblock array as showFields but shows only the blocks whose access word
    // has the static bit 0x0008 set.
    DvUtils.trace("Entry: DvClassCommands.showStatics" , 0,false);

    long field_Addr  = theCls.fields;
    int  fldCnt      = 1; 
    boolean is64Bit  = DvUtils.is64BitSystem(theDump.getArchitecture());

	DvAddressSpace addressSpace = (DvAddressSpace)    
	         DvUtils.getAPT(theDump, "A");


	output.add("\n Statics for "+theCls.name+"\n ===========================\n");

	      
	// Without an initialized loader, no field block is read at all.
	if (true==theCls.loaderInitd)
	{		  

	      if (0 < theCls.fields_count)
	      {
	        for (int i=0;i<theCls.fields_count;i++)
	        {
	          short access = 0;
	          DvAddress dAddr = addressSpace.createAddress(field_Addr);
	          if (true == DvUtils.checkAddressInDump(dAddr, addressSpace))
	          {
	        	try
	        	{
	        	  // If the access word cannot be read it stays 0, so the field counts as
	        	  // non-static and is left to showFields.
	        	  access = addressSpace.readShort(addressSpace.createAddress(DvUtils.getFieldAddress(field_Addr, new String[]{"MemberBlock","access"},addressSpace)));
	        	}
	        	catch (DvAddressException dae)
	        	{
	           	}
	        	
	            // Is this field static (access flag 8)?  If so show it otherwise
	            // it is shown by showFields
	            if (8 == (access&8))
	            {
	    		  dAddr = addressSpace.createAddress(field_Addr);
	    		  CTypeObject selectedFormat = DvUtils.formatAddrAsType(addressSpace,dAddr,"fieldblock");

	    		  // Check link from field to class for consistency
	    		  if (false==clazzCheck(i,dAddr,theCls.address,
	    				                        addressSpace,is64Bit))
	    		  {
	    		    output.add("    *** Consistency check failed - clazz field not matching (showStatics)");
	    		  }

	              long fieldValue = 0;
	              long sigAddr = 0;
	              long nameAddr = 0;
	              String signature = null;
	    		
	    		try
	    		{                         
	              long fieldAddr = field_Addr;
 	              // Locates the signature, name and value words inside the block; their contents
 	              // are read below at pointer width.
 	              sigAddr = DvUtils.getFieldAddress(fieldAddr,new String[]{"MemberBlock","signature"},addressSpace);
	              nameAddr = DvUtils.getFieldAddress(fieldAddr,new String[]{"MemberBlock","name"},addressSpace);
                  fieldValue = DvUtils.getFieldAddress(fieldAddr,new String[]{"fieldblock","value"},addressSpace);

    		      // 64-bit dumps read 8-byte words, others read 4-byte words.
    		      if (true == is64Bit)
	              {
                      nameAddr = addressSpace.readLong(addressSpace.createAddress(nameAddr));
                      fieldValue = addressSpace.readLong(addressSpace.createAddress(fieldValue));
                      sigAddr  = addressSpace.readLong(addressSpace.createAddress(sigAddr));
	              }
	              else
	              {
                      nameAddr = addressSpace.readInt(addressSpace.createAddress(nameAddr));
                      fieldValue = addressSpace.readInt(addressSpace.createAddress(fieldValue));
                      sigAddr  = addressSpace.readInt(addressSpace.createAddress(sigAddr));
	              }
	              signature = DvUtils.stringFromAddress(sigAddr, addressSpace);
                  
	    		}
	    		catch(DvAddressException dae)
	    		{
			        
	    		}
	    		
                if (0 != nameAddr)
                {
                  output.add(" Field #"+(i+1)+" @0x"+Long.toHexString(field_Addr)+" : "+
                		DvUtils.stringFromAddress(nameAddr, addressSpace));
                }
                
	            // For statics the value word is passed to fieldValue as an address to read the
	            // value from, so a zero value word is treated as unobtainable.
	            if ((0 != fieldValue) &&(0 != sigAddr) &&(null != signature))
	            {
                  output.add("     "+fieldValue(fieldValue,signature,addressSpace,false));
	            }
	            else
	            {
		          output.add("valueAddress:"+fieldValue+"  sigAddress:"+sigAddr);
                  output.add(DvUtils.stringFromAddress(sigAddr, addressSpace));
	              output.add(" !!! Value unobtainable for this field");
	            }
                output.add("      Access flags:"+DvConstants.interpretAccess(access));
	            }
          	}
          	else
          	{
          		output.add("   *** Field block #"+i+" address ("+Long.toHexString(field_Addr)+") not valid***");
          	}
	        // The stride is applied to every block, static or not, keeping the index aligned with
	        // the array.
	        field_Addr += fieldBlockSize;
	        }
	      }
	      else
	      {
		    output.add("   *** Class has NO FIELDS ***");
	      }
	}
	else
	{
	  output.add("   *** Loader not initialized - statics invalid ***");
	}
	
    DvUtils.trace("Exit: DvClassCommands.showFields" , 0,false);

	return;
}
/**
 * Static so that getInstanceValues can call it with a scratch output Vector. The walk and output
 * happen on every call; the FieldInfo is only built the first time a class is seen.
 */
private static void showFields(ClassDetails theCls, Vector output, boolean summary, DvDump theDump)
{
    DvUtils.trace("Entry: DvClassCommands.showFields" , 0,false);

    long field_Addr  = theCls.fields;
    int  fldCnt      = 1; 
    boolean is64Bit  = DvUtils.is64BitSystem(theDump.getArchitecture());

	DvAddressSpace addressSpace = (DvAddressSpace)    
	         DvUtils.getAPT(theDump, "A");

    output.add("\n Fields (non-static) for "+theCls.name+"\n =====================================\n");

    // If this class has been seen before its FieldInfo is already stored
    // and need not be collected again.
    FieldInfo theFields = (FieldInfo)fieldsHashByName.get(theCls.name);
    boolean newFields = false;
    if (null == theFields)
    {
      newFields=true;
      theFields = new FieldInfo();
    }

      if (0 < theCls.fields_count)
      {
        for (int i=0;i<theCls.fields_count;i++)
        {
          short access = 0;
          
          DvAddress dAddr = addressSpace.createAddress(field_Addr);
          if (true == DvUtils.checkAddressInDump(dAddr, addressSpace))
          {
        	try
        	{
        	  access = addressSpace.readShort(addressSpace.createAddress(DvUtils.getFieldAddress(field_Addr, new String[]{"MemberBlock","access"},addressSpace)));
        	}
        	catch (DvAddressException dae)
        	{
           	}
            // Only non-static fields (access flag 8 not set)
            if (8 != (access&8))
            {
		  // Rebuilds the address and formats the block as fieldblock before the clazz check.
		  dAddr = addressSpace.createAddress(field_Addr);
		  CTypeObject selectedFormat = DvUtils.formatAddrAsType(addressSpace,dAddr,"fieldblock");

		  // Check link from field to class for consistency
		  if (false==clazzCheck(i,dAddr,theCls.address,
				                        addressSpace,is64Bit))
		  {
		    output.add("    *** Consistency check failed - clazz field not matching (showFields)");
		  }

              long fieldValue = 0;
              long sigAddr = 0;
              long nameAddr = 0;
              String name = null;
              String signature = null;
		try
		{                         
              long fieldAddr = field_Addr;
              sigAddr = DvUtils.getFieldAddress(fieldAddr,new String[]{"MemberBlock","signature"},addressSpace);
              nameAddr = DvUtils.getFieldAddress(fieldAddr,new String[]{"MemberBlock","name"},addressSpace);
              // For instance fields the value word is the field's offset within an object.
              fieldValue = DvUtils.getFieldAddress(fieldAddr,new String[]{"fieldblock","value"},addressSpace);
		      if (true == is64Bit)
              {
                nameAddr = addressSpace.readLong(addressSpace.createAddress(nameAddr));
                fieldValue = addressSpace.readLong(addressSpace.createAddress(fieldValue));
                sigAddr  = addressSpace.readLong(addressSpace.createAddress(sigAddr));
              }
              else
              {
                nameAddr = addressSpace.readInt(addressSpace.createAddress(nameAddr));
                fieldValue = addressSpace.readInt(addressSpace.createAddress(fieldValue));
                sigAddr  = addressSpace.readInt(addressSpace.createAddress(sigAddr));
              }
              signature = DvUtils.stringFromAddress(sigAddr, addressSpace);

                  
		}
		catch(DvAddressException dae)
		{
			        
		}
		
		String hjloStr = "";
                if (0 != nameAddr)
                {
                  name = DvUtils.stringFromAddress(nameAddr, addressSpace);
                  output.add(" Field #"+(i+1)+" @0x"+Long.toHexString(field_Addr)+" : "+name);
                  // Remember the offset of the 'value' field of java/lang/String
                  if (name.equals("value") && theCls.name.equals("java/lang/String"))
                  {
                	  // Records the value word of the field named value in java/lang/String.
                	  stringValueOffset = fieldValue;
                  }
                	
                }
                
	            // Unlike showStatics, a zero value word is accepted because offset zero is a valid
	            // instance offset. bOffsetOnly true makes fieldValue print only the offset.
	            if ((0 != sigAddr) && (null != signature))
	            {
                  output.add("     "+fieldValue(fieldValue,signature,addressSpace,true));
                }
	            else
	            {
	              output.add("valueAddress:"+fieldValue+"  sigAddress:"+sigAddr);
	              output.add(DvUtils.stringFromAddress(sigAddr, addressSpace));
		          output.add(" !!! Value unobtainable for this field");
		        }
                output.add("      Access flags:"+DvConstants.interpretAccess(access));
                
                // and if we havent' done this class before store the results.
                if (true==newFields)
                {
                  // Only non-static fields with a readable block are recorded, in block order, so
                  // FieldInfo index i is the i-th such field.
                  theFields.addField(DvUtils.stringFromAddress(nameAddr, addressSpace),
                		             DvUtils.stringFromAddress(sigAddr,  addressSpace),
                		             fieldValue,access);                                                                   
                }
            }  	
          }
          else
        	{
        		output.add("   *** Field block #"+i+" address ("+Long.toHexString(field_Addr)+") not valid***");
        	}
	        // Advances by fieldBlockSize for every block, including static and invalid ones.
	        field_Addr += fieldBlockSize;
        }
      }
      else
      {
	output.add("   *** Class has NO FIELDS ***");
      }
      
      if (true==newFields)
      {
          // Stored under the exact class name only after the full walk, so a second call never
          // appends duplicate entries.
          fieldsHashByName.put(theCls.name,theFields);
      }
      
    DvUtils.trace("Exit: DvClassCommands.showFields" , 0,false);

	return;
}
/**
 * Full mode formats the class entry address as an Hjava_lang_Class structure through
 * DvBaseFmtCmds.doFormatEx. Summary mode adds the ClassDetails object itself.
 */
private static void showClass(ClassDetails theCls, Vector output, boolean summary, DvDump theDump)
{
    if (false==summary)
      {
	        output.add("\n Class details for "+theCls.name+"\n ========================================\n");
	        String formatAs = "as Hjava_lang_Class";
	        output.add(DvBaseFmtCmds.doFormatEx(formatAs,theDump,Long.toHexString(theCls.address)));

      }
      else
      {
        output.add(theCls);
      }
   return;
}
/**
 * Maps a class entry address back to its name. Returns null for unknown addresses, and does not
 * build the table if it is empty.
 */
public static String getClassName(long jlcAddress)
{
	String className = null;
	
	Integer p = (Integer)classHashByAddr.get(new Long(jlcAddress));
	if (null != p)
	{
      ClassDetails theClass = (ClassDetails)theClasses.elementAt(p.intValue());
      className = new String(theClass.name);
	}
	
	return className;
}
//============================================================================


private void doMethodHelp(Vector output)
{
	// Copies each MethodHelp line from DvClassCommands.properties into the output; an empty result
	// adds nothing.
	Vector theHelp = DvUtils.getMultiplePropertyValues("MethodHelp", "DvClassCommands.properties");
	
	if (!(theHelp.size()==0))
	{
	 for (int ihlp=0;ihlp<theHelp.size();ihlp++)
	 {
		 output.add(theHelp.elementAt(ihlp));
	 }
	}
    else return;
}
/**
 * Formats one field by the first character of its JVM type signature. With bOffsetOnly,
 * offsetValue is only reported as an instance offset; otherwise it is the address to read. For
 * example, "I" with offset 12 in offset mode gives " integer: instance offset is 12 (0xc)".
 */
public static String fieldValue(long offsetValue,String signature,DvAddressSpace addressSpace, boolean bOffsetOnly)
{
String sOffsetValue = new StringBuffer().append(" instance offset is ")
.append(offsetValue)
.append(" (0x")
.append(Long.toHexString(offsetValue))
.append(")").toString();

// Text used by the primitive cases when the read at offsetValue fails.
String sRetval = "!!! unable to read value from memory at "+Long.toHexString(offsetValue);
int ret    = 0;
String retval =" !!!! Field Value could not be established";

// The signature must be non-empty, because charAt(0) throws on an empty string.
switch (signature.charAt(0))
{
  case 'I':
      // integer
	  if (true==bOffsetOnly) retval = " integer:"+sOffsetValue;
	  else
	  {
      try
      {
    	ret = addressSpace.readInt(addressSpace.createAddress(offsetValue));
        retval = new StringBuffer().append(" integer: ").append(ret).append(" (0x").
                 append(Integer.toHexString(ret)).append(")").toString();
      } 	
      catch (DvAddressException dae)
      {
    	  retval = " integer: "+sRetval;
      } 
	  }

	  break;
  case 'J':
      // long
	  if (true==bOffsetOnly) retval = " long:"+sOffsetValue;
	  else
	  {
		  try
		  {	  
	        long retlong = addressSpace.readLong(addressSpace.createAddress(offsetValue));
         retval = new StringBuffer().append(" long: ").append(retlong).append(" (0x").
         append(Long.toHexString(retlong)).append(")").toString();
		  }
	      catch (DvAddressException dae)
	      {
	    	  retval = " long: "+sRetval;
	      } 
	  }
	  break;
  case 'Z':
      // boolean
	  if (true==bOffsetOnly) retval = " boolean:"+sOffsetValue;
	  else
	  {
		  try
		  {	  
	        // Booleans are read as a 4-byte int; any non-zero value prints as true.
	        ret = addressSpace.readInt(addressSpace.createAddress(offsetValue));
	        if (0 == ret)
	        {
		      retval = " boolean: false (0x"+Integer.toHexString(ret)+")";
		    }
	        else
	        {
		      retval = " boolean: true (0x"+Integer.toHexString(ret)+")";
	        }
		  }
	      catch (DvAddressException dae)
	      {
	    	  retval = " boolean: "+sRetval;
	      } 
	  }
	  break;
  case 'L':
      // Any class instance
	  if (true==bOffsetOnly) retval = " class:"+sOffsetValue;
	  else
	  {
	      retval = " Class instance of "+signature+" @ 0x";
	      try
	      {
			// Object fields hold a pointer, and its value is printed as the instance address.
			DvAddress p = addressSpace.readPointer(addressSpace.createAddress(offsetValue));
			retval = retval + Long.toHexString(p.getAddressAsLong());
			
			if (signature.equals("Ljava/lang/String;"))
			{
        	  // Lets navigate its addrss to get at the string itself.
			  try
			  {
			    long theString = p.getAddressAsLong();
			    if (0 != theString)
			    {
				   // For String fields, the string object's Hjava_lang_Object obj field is located
				   // and read as a char array through interpretValue.
				   long stringAddress = DvUtils.getFieldAddress(theString,new String[]{"Hjava_lang_Object","obj"},addressSpace);
       	           retval = retval + "\n\t\t  <<"+interpretValue("[C",stringAddress,addressSpace)+">>";
			    }
			    else
			    {
			      retval = retval + "\n\t\t  Null String <<>>";	
				}
			  }
			  catch (DvAddressException dae)
			  {
			    retval = retval + "\n\t\t  Unable to evaluate String value";
			  }                                 
			}
	      }
	      catch (DvAddressException dae)
	      {
	    	  retval = retval + " !!! unable to read memory from "+Long.toHexString(offsetValue);
	      }
	  }
	  break;
  case 'D':
      // double
	  if (true==bOffsetOnly) retval = " double:"+sOffsetValue;
	  else
	  {
  	      try
  	      {	  
    	    double retdbl = Double.longBitsToDouble(addressSpace.readLong(addressSpace.createAddress(offsetValue)));
	        retval = new StringBuffer().append(" double: ").append(retdbl).append(" (0x").
	                 append(Long.toHexString(Double.doubleToRawLongBits(retdbl))).append(")").toString();
  	      } 
  	      catch (DvAddressException dae)
  	      {
  	    	  retval = " double: "+sRetval;
  	      } 
	  }
	  break;
  case 'C':
      // char
	  if (true==bOffsetOnly) retval = " char:"+sOffsetValue;
	  else
	  {
    	  try
    	  {	  
	        // The char is read as a 4-byte int, and the cast keeps only its low 16 bits.
	        ret = addressSpace.readInt(addressSpace.createAddress(offsetValue));
	        Character cc = new Character((char)ret);
	        retval = new StringBuffer().append(" char: ").append(cc).append(" (0x").
			 append(Long.toHexString(ret)).append(")").toString();
    	  } 
    	  catch (DvAddressException dae)
    	  {
    	    retval = " char: "+sRetval;
    	  } 
	  }
	  break;
  case 'F':
      // float
	  if (true==bOffsetOnly) retval = " float:"+sOffsetValue;
	  else
	  {
	  	  try
	  	  {	  
    	    float retflt = Float.intBitsToFloat(addressSpace.readInt(addressSpace.createAddress(offsetValue)));
    	    retval = new StringBuffer().append(" float: ").append(retflt).append(" (0x").
    	             append(Integer.toHexString(Float.floatToRawIntBits(retflt))).append(")").toString();
	  	  } 
	  	  catch (DvAddressException dae)
	  	  {
	  	    retval = " float: "+sRetval;
	  	  } 
	  }
	  break;
  case 'B':
      // byte
	  if (true==bOffsetOnly) retval = " byte:"+sOffsetValue;
	  else
	  {
	      try
	      {	  
	        Byte b = new Byte(addressSpace.readByte(addressSpace.createAddress(offsetValue)));
	        retval = new StringBuffer().append(" byte: 0x").append(Integer.toHexString(b.intValue())).toString();
	      } 
	      catch (DvAddressException dae)
	      {
	        retval = " byte: "+sRetval;
	      } 
	  }
	  break;
  case 'S':
      // short int
	  if (true==bOffsetOnly) retval = " short:"+sOffsetValue;
	  else
	  {
	     try
	     {	  
	       ret = addressSpace.readShort(addressSpace.createAddress(offsetValue));
	       retval = new StringBuffer().append(" short: 0x").append(Integer.toHexString(ret)).toString();
	     } 
	     catch (DvAddressException dae)
	     {
	       retval = " short: "+sRetval;
	     } 
	  }
	  break;
  case '[' :
	  // Array
	  String arrType      = "";

	// The second signature character only selects the label; for example "[I" gives "integer" and
	// "[[I" gives "array".
	char oneTwo = signature.charAt(1);
	switch (oneTwo)
	{
      case 'S': arrType = "short";break;
	  case 'B': arrType = "byte";break;
	  case 'C': arrType = "char";break;
	  case 'I': arrType = "integer";break;
	  case 'J': arrType = "long";break;
	  case 'D': arrType = "double";break;
	  case 'F': arrType = "float";break;
	  case 'Z': arrType = "boolean";break;
	  case 'E': arrType = "enum";break;
	  case 'A': arrType = "any";break;
	  case 'L': arrType = "objects";break;
	  case 'V': arrType = "void";break;
	  case '[': arrType = "array";break;
	  default: arrType = " !!! Not known ("+oneTwo+")";
	}
	
	
	if (true==bOffsetOnly) retval =" array of "+arrType+" :"+sOffsetValue;
	else
	{
	  try
	  {
		DvAddress p = addressSpace.readPointer(addressSpace.createAddress(offsetValue));
	    retval = " Array of "+arrType+" @ 0x"+Long.toHexString(p.getAddressAsLong());
	    if (arrType.equals("char"))
	    {
	    	// interpretValue receives the field address, not the pointer just read, and follows
	    	// the pointer itself. Char arrays are wrapped in << >> on a new line.
	    	retval = retval+ "\n\t<<"+interpretValue(signature,offsetValue,addressSpace)+">>";
	    }	
	    else
	    {
    	  retval = retval+ "\t"+interpretValue(signature,offsetValue,addressSpace);
	    }
	  }
	  catch (DvAddressException dae)
	  {
	    retval = " Array of "+arrType+" @ !!! unable to read memory from "+Long.toHexString(offsetValue);
	  }
	}
	  
	  break;
  default:
	  // Unrecognised signatures keep the generic failure text and append the signature.
	  retval = retval + "( signature: "+signature+")";
	}
return retval;		

}
/**
 * Clears the class cache so the next command walks the dump again. fieldBlockSize, javaLangString
 * and stringValueOffset keep their values, and getClasses sets both block sizes again on its next
 * call.
 */
public void reset()
{
  prevVerb= null;
  prevModifier= null;
  prevParms= null;
  prevSeperator= null;
  cc1 = 0;
  cc2 = 0;
  cc3 = 0;
  totalClassesCount=0;
  theClasses.clear();
  classHashByAddr.clear();
  classHashByName.clear();
  fieldsHashByName.clear();
  methodBlockSize = 0;
}

//============================================================================
/**
 * Formats the instance field values of the object at 'addr', treated as an
 * instance of 'className', expanding any superclass (other than
 * java/lang/Object) as well. Arrays of char are shown as text.
 */
public static String getInstanceValues(long addr,String className, DvDump theDump, Vector output)
{
 // Returns a text block rather than adding to output; output only receives progress and error
 // lines.
 DvUtils.trace(" Entry: getInstanceValues  - addr="+Long.toHexString(addr)+"  className="+className, 0,false);	
 Vector values = new Vector();
 String returnString = "";
 boolean bOK = false;
 boolean hasSuper = false;
 boolean isJavaLangString = false;
 String superName = "";
 
 DvAddressSpace addressSpace = (DvAddressSpace)    
				 DvUtils.getAPT(theDump, "A");

 // An empty table is built by running displayCS on a fresh instance that uses the same dump.
 if (0 == theClasses.size())
 {
  output.add("\nRunning imbedded displayCS to establish class formatting!!!\n");
  DvClassCommands dcc = new DvClassCommands();
  dcc.verb="dis";
  dcc.verbModifier="cls";
  dcc.theDump = theDump;
  dcc.displayCS();
 }
 
 if (0 != theClasses.size())
 {
   if (null == classHashByName)
   {
	   System.out.println("classHashByName is null!!!");
   }
   Integer p2 = (Integer)classHashByName.get(className.toUpperCase());	 

   // If addr is itself a recorded class entry, it describes a class rather than an instance, and
   // the final else reports that.
   Integer p1 = (Integer)classHashByAddr.get(new Long(addr));
   if (null == p1)
   {
    bOK = true;
    // Simple case is that this isn't java/lang/String and 'className' only
    // needs looking up and interrogating.  If there is a superClass then
    // this needs looking at after.

        if (className.equals("java/Lang/String"))
        {
          ClassDetails theClass = javaLangString;
     	  isJavaLangString = true;	
        }
        else if (null != p2)
        {
          // A superclass is expanded only when its pointer is non-zero and it is not
          // java/lang/Object, which ends the recursion.
          ClassDetails theClass = (ClassDetails)theClasses.elementAt(p2.intValue());	
          if (0 != theClass.superAddress && false==theClass.superName.equals("java/lang/Object"))
          {
            hasSuper = true;
            superName = theClass.superName;
          }
        }
        else
        {
          bOK = false;
        }
   
	  if (true==bOK)
	  {
	  // Uses the exact class name, so FieldInfo is only found when className matches the recorded
	  // name's case.
	  FieldInfo theFieldInfo = (FieldInfo)fieldsHashByName.get(className);

	  
	  // Not seen yet so collect the field info for this class
	  if (null == theFieldInfo)
	  {
		  Integer cIndex = (Integer)classHashByName.get(className.toUpperCase());
		  if (null != cIndex)
		  {
			  Vector dupOutput = new Vector();
			  // Output from this run goes to a scratch Vector; it only serves to fill
			  // fieldsHashByName.
			  showFields((ClassDetails)theClasses.elementAt(cIndex.intValue()),dupOutput , true, theDump);
			  theFieldInfo = (FieldInfo)fieldsHashByName.get(className);
		  }

	  } 
	  
	  if (null == theFieldInfo)
	  {
	    bOK = false;
	  }
	  else
	  {
		theDump.getArchitecture();
        int numFields =  theFieldInfo.name.size();
        long baseAddress = 0;
        
        try
        {
          // Each field is read at the object's obj field address plus the stored offset. For
          // example, a base of 0x3010 and an offset of 8 read at 0x3018.
          baseAddress = DvUtils.getFieldAddress(addr,new String[]{"Hjava_lang_Object","obj"},addressSpace);
          for (int iFields=0;iFields<numFields;iFields++)
          {
        	 
            long offsetAddress;
		  	String sig = (String)theFieldInfo.signature.elementAt(iFields);
		  	String name = (String)theFieldInfo.name.elementAt(iFields);
 		  	// Each entry starts from the text built so far, so fields accumulate one per line.
 		  	// Names longer than 7 characters get one tab and shorter names get two, to line up the
 		  	// values.
 		  	String entry = returnString+"\n"+name;
 		  	if (name.length()>7)
 		  	{
    		  entry=entry+"\t";
		  	}
 		  	else
		  	{
    		  entry=entry+"\t\t";
		  	}
    		  
        	offsetAddress = baseAddress + ((Long)theFieldInfo.offset.elementAt(iFields)).longValue();
	        returnString = entry+fieldValue(offsetAddress,sig,addressSpace,false);            	
          }	
	   
	      if (true==hasSuper)
	      {	
		    // Uses the same object address, so the superclass's offsets are applied to the same
		    // base. The expansion is appended only when it returns text.
		    String superString =  getInstanceValues(addr,superName,theDump,output);
		    if (null != superString)
		    {
		      if (false == superString.equals(""))
		      {
       	        returnString = returnString + "\n    ===== Super Class expansion for: "+superName+superString;
		      }
		    }
	      }                              
        }
        catch (DvAddressException dae)
        {
          // Any address failure replaces all text gathered so far with this one message.
          returnString = " DvAddressException in DvClassCommands:getInstanceValues";
        }
	  } // end of 'we have field info for this class'
    }
    else   
    {
      	// Reached when no known class matches the name. Only names starting with "array " are
      	// expanded; any other name returns empty text, because bOK is set below.
      	if (true==className.startsWith("array "))
      	{
      		long fAddr = 0;
      		int  length = -1;
      		
      		try
      		{
      			// The array length is read from the location of the Hjava_lang_Object methods
      			// field.
      			fAddr = DvUtils.getFieldAddress(addr, new String[]{"Hjava_lang_Object","methods"}, addressSpace);
      	    	length = addressSpace.readInt(addressSpace.createAddress(fAddr));
      		    String toDisp = "";
      		    
      		    // see whether its a string
      		    if (className.equals("array char"))
      		    {
      		      if (length>0)
      		      {
      		    	// Elements start 8 bytes past that field, two bytes per char. Only the second
      		    	// byte of each pair is kept; for example, length 3 reads 6 bytes and keeps
      		    	// bytes 1, 3 and 5.
      		    	byte[] strBytes = addressSpace.readBytes(addressSpace.createAddress(fAddr+8), length*2);
      		    	byte[] strCharsOnly = new byte[strBytes.length/2];
      		    	for (int i=0;i<strCharsOnly.length;i++)
      		    	{
      		    		strCharsOnly[i]=strBytes[2*i+1];
      		    	}
          		    String strRawData = new String(strCharsOnly);
          		    // Up to 60 chars are shown whole. Longer text shows the first 50 chars and a
          		    // count, so length 75 gives 50 chars and "25 char not shown".
          		    if (strRawData.length()<61) toDisp = "\t<<"+strRawData+">>";
          		    else toDisp = "\t<<"+strRawData.substring(0,50)+"...>> "+
          		        (strRawData.length()-50)+" char not shown";
      		      }   
      		      else
      		      {
      		        toDisp = "\tIts a null array of char (length 0)";
      		      }
      		    	
      		    }
      		    else
      		    {
      		      toDisp = " No array expansion available";	
      		    }	
      		    returnString = "Array Size:"+length+"\n"+toDisp;
      		}
      		catch (DvAddressException dae)
      		{
      			returnString = "  !!!exception in array processing in getInstanceValues";
      		}
     	}	
      	bOK = true;
    }
   }
   else
   {
     // addr matched a class entry, so there are no instance fields to format.
     returnString = " No instance values: ClassClass rather than instance of class";
     bOK = true;
   }
 } // end of test for we have classes

 else
 {
  output.add("\n !!! After displayCS there are still no classes available !!!\n");
 }
    
 if (false==bOK)
 {
   returnString = returnString + badString;
 }
 
 return returnString;
}


/**
 * Handles only array signatures. addrToUse holds a pointer to the array, whose int length sits at
 * the array address and whose elements begin 8 bytes later; for example, a pointer of 0x4000 puts
 * the length at 0x4000 and the first element at 0x4008.
 */
private static String interpretValue(String signature, long addrToUse, DvAddressSpace addressSpace)
{
 String retval = null;
 boolean handled = false;
 if (signature.startsWith("["))
 {	  
	     char thisArrayType = signature.charAt(1);
	     
	     int thisSize = 0;
	     try
	     {
	       DvAddress p = addressSpace.readPointer(addressSpace.createAddress(addrToUse));
	       if (0 != p.getAddressAsLong())
	       {
	         // If the length cannot be read it stays 0, and the case below reports a null array.
	         thisSize = addressSpace.readInt(p);	
	       }
	     }
	     catch (DvAddressException dae)
	     {
	     	
	     }

	     long bytesToAxe = 0;
	    
	    try	     
	    {
	    	Object oRet = null;
	        DvAddress p = addressSpace.readPointer(addressSpace.createAddress(addrToUse));
	        switch (thisArrayType)
	        {
	          case 'S':
	          {
	      	    // Shows up to 10 comma-separated values. Longer arrays end with ", ........" and a
	      	    // count, so size 13 shows 10 values and "3 values not shown".
	      	    if (thisSize > 0)
	      	    {
	      		  String retValue = new StringBuffer().append("  Array Size:").append(thisSize).append(" \n\t{").toString();
	      		  bytesToAxe = 8;
	      		  p.offsetBy(bytesToAxe);
	              int decrScaleMax = 10;
	      		  for (int i=0;i<thisSize && i<10;i++)
	      		  {
	      			retValue = new StringBuffer().append(retValue).append(addressSpace.readShort(p)).toString();	  
	      			p.offsetBy(2);
	      			if (decrScaleMax-1 == i || i == thisSize-1)retValue = new StringBuffer().append(retValue).toString();
	      			else retValue = new StringBuffer().append(retValue).append(",").toString();
	      		  }
	      		  if (thisSize <= decrScaleMax)retValue = new StringBuffer().append(retValue).append("}").toString();
	      		  else retValue = new StringBuffer().append(retValue).append(", ........").toString();
	      		  if (thisSize>decrScaleMax)retValue = new StringBuffer().append(retValue).append("\n\t").append(thisSize-decrScaleMax).append(" values not shown").toString();
	      		  retval = retValue;
	      	    }	
	      	    else
	      	    {
	      		  retval = "... Null Array (length 0) ...";      	
	      	    }  	
	          }
	          break;
	          case 'B':
	          {
		      	if (thisSize > 0)
		      	{
		      		String retValue = new StringBuffer().append("  Array Size:").append(thisSize).append(" \n\t{").toString();
		      		bytesToAxe = 8;
		      		p.offsetBy(bytesToAxe);
		              int decrScaleMax = 10;
		      		for (int i=0;i<thisSize && i<10;i++)
		      		{
		      			// Signed bytes are made unsigned before two characters per value are taken
		      			// from DvUtils.byteToHex.
		      			int dropBytes = addressSpace.readByte(p);
		      			if (dropBytes<0) dropBytes = dropBytes + 256;
		      			retValue = new StringBuffer().append(retValue).append(DvUtils.byteToHex.substring(2*dropBytes,2*dropBytes+2)).toString();	  
		      			p.offsetBy(1);
		      			if (decrScaleMax-1 == i || i == thisSize-1)retValue = new StringBuffer().append(retValue).toString();
		      			else retValue = new StringBuffer().append(retValue).append(",").toString();
		      		}
		      		if (thisSize <= decrScaleMax)retValue = new StringBuffer().append(retValue).append("}").toString();
		      		else retValue = new StringBuffer().append(retValue).append(", ........").toString();
		      		if (thisSize>decrScaleMax)retValue = new StringBuffer().append(retValue).append("\n\t").append(thisSize-decrScaleMax).append(" values not shown").toString();
		      		retval = retValue;
		      	}
		      	else
		      	{
		      		retval = "... Null Array (length 0) ...";      	
		      	}  	
	          }
	          break;
	          case 'C':
	          {
	      	    int showBytes = thisSize;

	      	    // Arrays of up to 91 chars are shown whole; longer ones show 80 chars. For
	      	    // example, size 100 shows 80 chars followed by "(20 bytes not displayed.)".
	      	    if (thisSize > 80+11)showBytes = 80;
	      	    
	      	    if (thisSize > 0)
	      	    {
	                char[] strToDisp = new char[showBytes];
	      		    bytesToAxe = 8;
	      		    p.offsetBy(bytesToAxe);
	      		    
	      		    for (int i=0;i<showBytes;i++)
	      		    {
	      			  strToDisp[i] = (char)addressSpace.readShort(p);
	      			  p.offsetBy(2);
	      		    }
	      		    retval = new String(strToDisp);
	      		    if (thisSize>80+11)
	      		    {
	      			  retval = new StringBuffer().append(retval).append(" (").append(thisSize-80).append(" bytes not displayed.)").toString();
	      		    }
	      	    } 	
	      	    else
	      	    {
	      		  retval = "... Null String (length 0) ...";     	
	      	    }  	
	          }
	          break;
	          case 'I':
	          case 'J':
	          case 'D':
	          case 'F':
			  {
		      	if (thisSize > 0)
		      	{
		      		String retValue = new StringBuffer().append("  Array Size:").append(thisSize).append(" \n\t{").toString();
		      		bytesToAxe = 8;
		      		p.offsetBy(bytesToAxe);
		              int decrScaleMax = 10;
		      		for (int i=0;i<thisSize && i<decrScaleMax;i++)
		      		{
		      		  if ('I' ==thisArrayType)
		      		  {
		      		   retValue = new StringBuffer().append(retValue).append(addressSpace.readInt(p)).toString();	  
		      		   p.offsetBy(4);
		      		  }
		      		  // Long and double elements are each read as 8 bytes; float and int elements
		      		  // step by 4.
		      		  if ('J' ==thisArrayType ||'D' ==thisArrayType ||'F' ==thisArrayType )
		      		  {
		      		  	if ('J' ==thisArrayType) retValue = new StringBuffer().append(retValue).append(addressSpace.readLong(p)).toString();
		      		  	// The display limit drops to 4 on the first element for double and float,
		      		  	// so a double array of size 6 shows 4 values and "2 values not shown".
		      		  	if ('D' ==thisArrayType) {decrScaleMax=4;retValue = new StringBuffer().append(retValue).append(Double.longBitsToDouble(addressSpace.readLong(p))).toString();}
		      		  	if ('F' ==thisArrayType) {decrScaleMax=4;retValue = new StringBuffer().append(retValue).append(Float.intBitsToFloat(addressSpace.readInt(p))).toString();}
		      		    p.offsetBy('F' ==thisArrayType ? 4 : 8);
		      		  }
		      		  if ('S' ==thisArrayType)
		      		  {
		      		    retValue = new StringBuffer().append(retValue).append(addressSpace.readShort(p)).toString();	  
		      		    p.offsetBy(2);
		      		  }
		      		  if (decrScaleMax-1 == i || i == thisSize-1)retValue = new StringBuffer().append(retValue).toString();
		      		  else retValue = new StringBuffer().append(retValue).append(",").toString();
		      		}
		      		if (thisSize <= decrScaleMax)retValue = new StringBuffer().append(retValue).append("}").toString();
		      		else retValue = new StringBuffer().append(retValue).append(", ........").toString();
		      		if (thisSize>decrScaleMax)retValue = new StringBuffer().append(retValue).append("\n\t").append(thisSize-decrScaleMax).append(" values not shown").toString();
		      		retval = retValue;
		      	}
		      	else
		      	{
		      		retval = "... Null Array (length 0) ...";      	
		      	}  	
                 }
                 break;
	         default:
	       	// Other element types report only the size.
	       	retval = " Array Size:"+thisSize;
	        }
	     }
	     catch (DvAddressException dae)
	     {
	     	retval = "\n !!!!! DvAddressException in DvClassCommands:interpretValue sig:"+signature+
	     	         "  where:"+Long.toHexString(addrToUse)+"  !!!!!\n";
	     }
	     handled = true;
  }	            
	// Signatures that do not start with '[' produce this fallback message.
	if (0 == (handled?1:0)) retval = new StringBuffer().append("Unable to interpret field (sig=").append(signature).append(", where=").append(addrToUse).append(")").toString();
	return retval;
}



//============================================================================
//============================================================================
/**
 * The name, signature, offset and access flags of each non-static field of a class.
 *
 */
static class FieldInfo
{


  public FieldInfo()
  {
  }

  /**
   * Appends to all four Vectors together, so index i refers to the same field in each.
   */
  public void addField(String fieldName,String signature, long offset, short access)
  {
    this.name.add(fieldName);
  	this.signature.add(signature);
  	this.offset.add(new Long(offset));
    this.access.add(new Short(access));    
  }	  
  
  
  /**
   * Lists the field count, then each field's name, signature, offset and access word.
   */
  public String toString()
  {
	String retval = "";
  	int fc = this.name.size();
  	retval = retval + "Field count = "+fc;
  	for (int i=0;i<fc;i++)
  	{
  	 retval = retval +"\n name: "+(String)this.name.elementAt(i);
  	 retval = retval +"\n signature: "+(String)this.signature.elementAt(i);
  	 retval = retval +"\n offset: "+(Long)this.offset.elementAt(i);
  	 retval = retval +"\n access: "+(Short)this.access.elementAt(i);
  	}
  	return retval;
  }	  
  

  /**
   * Parallel Vectors of String, String, Long and Short, filled only through addField.
   */
  public Vector name = new Vector();
  public Vector signature = new Vector();
  public Vector offset = new Vector();
  public Vector access = new Vector();
}
//============================================================================
//============================================================================
/**
 * Check that the clazz field in the supplied block address match the supplied
 * class address. True if they do. Is set to true by default
 */
private static boolean clazzCheck(int blockEntryNumber, DvAddress addrToUse,
		                           long checkThisAddr,
		                           DvAddressSpace addressSpace, boolean is64Bit)
{
	// Compares the first word of the block with the class entry address: 8 bytes on 64-bit dumps,
	// 4 bytes otherwise. A failed read returns false after tracing the entry number.
	boolean cleanCheck = true;
	try
	{
	  if (true == is64Bit)
	  {
        if (checkThisAddr != addressSpace.readLong(addrToUse))cleanCheck = false; 
	  }
	  else
	  {
        if (checkThisAddr != addressSpace.readInt(addrToUse)) cleanCheck = false; 	
	  }
	}
	catch (DvAddressException dae)
	{
      DvUtils.trace("\n !!!!!!!!!!!!!!!!!!!!!!\n Method Block entry #"+(blockEntryNumber+1)+"\n produced DvAddressException"+Long.toHexString(checkThisAddr)+"\n Address: "+
		           "\n !!!!!!!!!!!!!!!!!!!!!!", 0,true);

      cleanCheck = false;
	}
	return cleanCheck;
}
//============================================================================
public static long getInstanceSize(String className, Vector output)
{
	 // Builds the table from DvConsole's current dump when it is empty. Returns the recorded
	 // instance size, or 0 for a name that is not found, matching names case-insensitively.
	 long retval = 0;
	   if (0 == theClasses.size())
	   {
	    output.add("\nRunning imbedded displayCS to establish class formatting!!!\n");
	    DvClassCommands dcc = new DvClassCommands();
	    dcc.verb="dis";
	    dcc.verbModifier="cls";
	    dcc.theDump = DvConsole.getCurrentDump();
	    dcc.displayCS();
	   }
	
	
	 Integer p = (Integer)classHashByName.get(className.toUpperCase());
	 if (null != p)
	 {
	   retval = ( (ClassDetails)theClasses.elementAt(p.intValue())).instance_size;
	 }
	 return retval;
}

}
