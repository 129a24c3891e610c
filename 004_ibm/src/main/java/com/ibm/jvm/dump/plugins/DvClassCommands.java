/*
 * Implements the class-inspection commands of a dump viewer: it lists loaded classes with optional
 * methods, statics and fields, renders field values read from a dump's address space, and answers
 * class lookups for other code. The listing path runs displayCS or displayClasses. These fill the
 * shared class tables through getClasses, then call showClass, showMethods, showStatics and
 * showFields for each selected class. getClasses, getInstanceValues and the four show methods
 * format nothing themselves; each asks DvUtils.findMethodForCurrentSuffix for a plugin method with
 * a fixed parameter list and invokes it by reflection. The class tables and cached links are
 * static, so all instances and the static helpers share them, and reset empties the class list and
 * its three lookup tables.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.ClassDetails;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvUtils;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class DvClassCommands extends CommandPlugin {

  private static String thisName = "com.ibm.jvm.dump.plugins.DvClassCommands";

  /**
   * Each CommandPlugin/Method pair below caches the implementation found for one delegating
   * method. A pair is filled on the first call that finds a match and is reused afterwards. A
   * failed lookup leaves both null, so the next call searches again. reset does not clear these
   * pairs.
   */
  private static CommandPlugin getInstanceValuesCp = null;;
  private static Method getInstanceValuesMethod = null;;
  private static CommandPlugin showClassCp = null;;
  private static Method showClassMethod = null;;
  private static CommandPlugin showStaticsCp = null;;
  private static Method showStaticsMethod = null;;
  private static CommandPlugin showFieldsCp = null;;
  private static Method showFieldsMethod = null;;
  private static CommandPlugin showMethodsCp = null;;
  private static Method showMethodsMethod = null;;

  /**
   * Previous-command fields; in this class they are only written by reset, which sets them back to
   * null.
   */
  private static String prevVerb = null;
  private static String prevModifier = null;
  private static String prevParms = null;
  private static String prevSeperator = null;

  /**
   * Class list shared by every instance. Lookups here read classHashByAddr as a map from a Long
   * descriptor address, and classHashByName as a map from an upper-cased class name, each to an
   * Integer index into this Vector.
   */
  private static Vector theClasses = new Vector();
  public static Hashtable classHashByAddr = new Hashtable();
  public static Hashtable classHashByName = new Hashtable();
  /**
   * Read by getClassRefOfsets as a map from an exact, case-sensitive class name to its FieldInfo,
   * and consulted before the class tables.
   */
  public static Hashtable fieldsHashByName = new Hashtable();
  private static Vector theFields = new Vector();
  /**
   * Set by setupFiltersVector when a filter token starts or ends with '*' or starts with '!'. It
   * sends displayClasses down the scan-and-filtrate path instead of exact name lookup.
   */
  private boolean bWildCards = false;

  private static final String badString = "Unable to get Instance Values";

  /**
   * Passed as the boolean argument to each show method. displayCS sets it true for its own run,
   * and displayClasses sets it true when no parameters were given.
   */
  private boolean bSummary;

  /**
   * Each row is comma-separated: a verb and its short form, a modifier and its short form, the
   * name of a method in this class, and two Y/N flags. Several rows lead to one method, so DISPLAY
   * CLASS, DIS CL and D C all name displayClasses.
   */
  private static String commandsSupported[] = {
      "DISPLAY,DIS,CLASSSUMMARY,CLS,displayCS,Y,N",
      "DISP,D,CLASSSUMMARY,CLS,displayCS,Y,N",
      "DISPLAY,DIS,CLASS,CL,displayClasses,Y,N",
      "DISP,D,CLASS,CL,displayClasses,Y,N",
      "DISPLAY,DIS,CLASS,C,displayClasses,Y,N",
      "DISP,D,CLASS,C,displayClasses,Y,N",
      "HELP,?,CLASS,CL,doClassHelp,N,N",
      "HELP,?,CLASSES,CLA,doClassHelp,N,N",
      "HELP,?,CLS,C,doClassHelp,N,N",
      "CL,CLS,?,?,doClassHelp,N,N",
      "CLASS,C,?,?,doClassHelp,N,N"
      };

  /**
   * Most recently constructed instance, overwritten by every constructor call. classAddressList
   * calls getClasses through it, so an instance must exist before that static method runs on an
   * empty class list.
   */
  public static DvClassCommands that;

  /**
   * Class objects for reflective parameter lists, loaded on first use by Class.forName; a
   * ClassNotFoundException is rethrown as NoClassDefFoundError.
   */
  static Class vectorClass;
  static Class longClass;
  static Class stringClass;
  static Class dvDumpClass;
  static Class classDetailsClass;
  static Class booleanClass;

  public DvClassCommands() {
    that = this;
  }

  public String pluginName() {
    return "Class commands (DvClassCommands)";
  }

  public String[] getSyntax() {
    return commandsSupported;
  }

  /**
   * Return the general help lines for class commands, read from
   * DvClassCommands.properties
   */
  public static Object getGenericHelp() {
    Vector v = DvUtils.getMultiplePropertyValues(
        "GeneralHelp", "DvClassCommands.properties");
    return v;
  }

  /**
   * Sends the CLSHelp lines from DvClassCommands.properties to the output and sets forcedEnd;
   * every HELP, CL and CLASS row in commandsSupported names this method.
   */
  public void doClassHelp() {
    Vector helpLines = DvUtils.getMultiplePropertyValues(
        "CLSHelp", "DvClassCommands.properties");
    cpr.output(helpLines);
    forcedEnd = true;
  }

  // --------------------------------------------------------------
  public String help() {
    return null;
  }

  public String help(String what) {
    return null;
  }

  public void displayHelp() {
    // Uses the command's modifier as the property key and falls back to GeneralHelp when none was
    // given; the lines come from DvBaseCommands.properties.
    String key = null;
    if (verbModifier == null)
      key = "GeneralHelp";
    else
      key = verbModifier;
    cpr.output(DvUtils.getMultiplePropertyValues(
        key, "DvBaseCommands.properties"));
    forcedEnd = true;
  } // displayHelp
  
  /**
   * Builds the summary listing. It sets bSummary so every show call receives true, loads the
   * classes, runs the shared listing into one Vector, and clears bSummary before output so later
   * displayClasses calls do not inherit it.
   */
  public void displayCS() {

    DvUtils.writetoTrace("DvClassCommands:displayCS entry");
    bSummary = true;
    Vector theOutput = new Vector();
    theOutput.add("\n Classes Summary\n ===============\n");

    // make sure get useful data
    getClasses(theOutput);

    displayClasses(theOutput);
    bSummary=false;
    cpr.output(theOutput);
    forcedEnd = true;

    DvUtils.writetoTrace("DvClassCommands:displayCS exit");
  }

  public void displayClasses() {

    Vector theOutput = new Vector();
    displayClasses(theOutput);

    cpr.output(theOutput);
    forcedEnd = true;
  }

  /**
   * Shared listing engine. It builds filters from paramString and reads enhancers to choose extra
   * sections, then loads the classes. For each selected class it appends showClass output (unless
   * nof is given), then methods, statics and fields, in that order.
   */
  public void displayClasses(Vector theOutput) {
    DvUtils.writetoTrace("DvClassCommands:displayClasses(Vector) entry");
    Vector theFilters = new Vector();
    boolean bDisplayMethods = false;
    boolean bDisplayStatics = false;
    boolean bDisplayFields = false;
    boolean bDisplayNoFormat = false;

    // This dump is the one passed to showClass and showFields for every class listed.
    DvDump theDump = DvConsole.theDump;

    if (paramString != null) {
      theFilters = setupFiltersVector(paramString);
    }

    // No parameters means summary form. A filtered listing keeps whatever bSummary already holds,
    // which is true only when displayCS is the caller.
    if (paramString == null) {
      bSummary = true;
    }

    // Only me, st, fld and nof are accepted. If any other enhancer is present, none of the extra
    // sections is switched on, a message is added, and only the class lines appear.
    if (enhancers != null) {
      String[] validEnhancers = {"me", "st", "fld", "nof" };
      if (enhancersCheck(validEnhancers)) {
        bDisplayMethods = enhancerIsPresent("me");
        bDisplayStatics = enhancerIsPresent("st");
        bDisplayFields = enhancerIsPresent("fld");
        bDisplayNoFormat = enhancerIsPresent("nof");
      } else
        theOutput.add("Invalid enhancer detected: " + enhancersCheck(validEnhancers));
    }      

    getClasses(theOutput);
    // Exact path, taken only when filters exist and none is a wildcard. Each filter is upper-cased
    // before lookup, so the table is expected to be keyed by upper-case names. Filters with no
    // match are skipped silently, and output follows the filter order rather than the table order.
    if (theFilters.size() > 0 && !bWildCards) {
      for (int i = 0; i < theFilters.size(); i++) {
        String f = (String)theFilters.get(i);
        Integer n = (Integer)classHashByName.get(f.toUpperCase());
        if (n != null) {
          ClassDetails c = (ClassDetails)theClasses.get(n.intValue());
          if (!bDisplayNoFormat)
            showClass(c, theOutput, bSummary, theDump);
          if (bDisplayMethods)
            showMethods(c, theOutput, bSummary);
          if (bDisplayStatics)
            showStatics(c, theOutput, bSummary);
          if (bDisplayFields)
            showFields(c, theOutput, bSummary, theDump);
        }
      }
    } else
      for (int i = 0; i < theClasses.size(); i++) {
        // Scan path: every class in table order, either all of them when there are no filters, or
        // only those that DvUtils.filtrate accepts against the full filter list.
        ClassDetails c = (ClassDetails)theClasses.get(i);
        boolean bShowit = true;
        if (theFilters.size() == 0)
          ;// nothing
        else
          bShowit = DvUtils.filtrate(c.name, theFilters);
        if (bShowit) {
          if (!bDisplayNoFormat)
            showClass(c, theOutput, bSummary, theDump);
          if (bDisplayMethods)
            showMethods(c, theOutput, bSummary);
          if (bDisplayStatics)
            showStatics(c, theOutput, bSummary);
          if (bDisplayFields)
            showFields(c, theOutput, bSummary, theDump);
        }
      }
    DvUtils.writetoTrace("DvClassCommands:displayClasses(Vector) exit");
  }


  //---------------------------------------------------------------------
  //get the name of the class at the given descriptor address
  public static String getClassName(long classDescriptor) {
    // Resolves a descriptor address through classHashByAddr and returns a new String of the name.
    // It returns null when the address is not in the table, which includes any call made before
    // classes are loaded.
    String s = null;

    Integer n = (Integer)classHashByAddr.get(new Long(classDescriptor));
    if (n != null) {
      ClassDetails c = (ClassDetails)theClasses.get(n.intValue());
      s = new String(c.name);
    }
    return s;
  }

//---------------------------------------------------------------------
  private void doMethodHelp(Vector v){
    // Appends the MethodHelp lines to v one by one; an empty property result leaves v unchanged.
    Vector helpLines = DvUtils.getMultiplePropertyValues(
      "MethodHelp", "DvClassCommands.properties");
    if (helpLines.size() == 0)
      return;
    else
      for (int i=0; i< helpLines.size(); i++)
        v.add(helpLines.elementAt(i));
  }


//---------------------------------------------------------------------
//return the contents of a Field as a String
  public static String fieldValue(long valueAddr, String signature,
                                  DvAddressSpace as, boolean isOffset) {
    // Formats one field as a type label plus its value, choosing the label by the first signature
    // character. With isOffset set, valueAddr is an instance offset and nothing is read: 'I' with
    // 24 gives " integer: instance offset is 24 (0x18)". Otherwise valueAddr is the field's
    // address in as, and a failed read gives the label followed by badMemory.
    String badMemory = "!!! unable to read value from memory at " +
          Long.toHexString(valueAddr);
    String iOffset = " instance offset is " + valueAddr +
        " (0x" + Long.toHexString(valueAddr) + ")";
    boolean finished = false;
    // Survives only for signatures the switch does not handle, where the signature is appended to
    // it.
    String retString = " !!!! Field Value could not be established";
    byte byteValue = 0;
    int offset = 0;

    // first character of the signature gives the type
    char firstChar = signature.charAt(0);
    switch (firstChar) {
      case 'B':
        if (isOffset) {
          retString = " byte:" + iOffset;
          break;
        }
        try {
          int i = as.readInt(as.createAddress(valueAddr));
          retString = " byte: 0x" + Integer.toHexString(i);
        } catch (DvAddressException e) {
          retString = " byte: " + badMemory;
        }
        break;
      case 'C':
        if (isOffset) {
          retString = " char:" + iOffset;
          break;
        }
        try {
          int i = as.readInt(as.createAddress(valueAddr));
          Character c = new Character((char)i);
          retString = " char: " + c + " (0x" + Long.toHexString(i) + ")";
        } catch (DvAddressException e) {
          retString = " char: " + badMemory;
        }

        break;
      case 'D':
        if (isOffset) {
          retString = " double:" + iOffset;
          break;
        }
        try {
          // Reads eight bytes and reinterprets the bits, showing both the double and its raw hex.
          long bits = as.readLong(as.createAddress(valueAddr));
          double d = Double.longBitsToDouble(bits);
          retString = " double: " + d + " (0x" +
              Long.toHexString(bits) + ")";
        } catch (DvAddressException e) {
          retString = " double: " + badMemory;
        }

        break;
      case 'F':
        if (isOffset) {
          retString = " float:" + iOffset;
          break;
        }
        try {
          int bits = as.readInt(as.createAddress(valueAddr));
          float f = Float.intBitsToFloat(bits);
          retString = " float: " + f + " (0x" +
              Integer.toHexString(bits) + ")";
        } catch (DvAddressException e) {
          retString = " float: " + badMemory;
        }

        break;
      case 'I':
        if (isOffset) {
          retString = " integer:" + iOffset;
          break;
        }
        try {
          int i = as.readInt(as.createAddress(valueAddr));
          retString = " integer: " + i + " (0x" +
              Integer.toHexString(i) + ")";
        } catch (DvAddressException e) {
          retString = " integer: " + badMemory;
        }

        break;
      case 'J':
        if (isOffset) {
          retString = " long:" + iOffset;
          break;
        }
        try {
          long l = as.readLong(as.createAddress(valueAddr));
          retString = " long: " + l + " (0x" +
              Long.toHexString(l) + ")";
        } catch (DvAddressException e) {
          retString = " long: " + badMemory;
        }

        break;
      case 'L':
        if (isOffset) {
          retString = " class:" + iOffset;
          break;
        }

        // Object field: the word at valueAddr is a pointer and is printed in hex. If readPointer
        // returns null, badMemory is printed in its place.
        retString = " instance of " + signature + " @ 0x";
        try {
          DvAddress pointer = as.readPointer(as.createAddress(valueAddr));
          if (pointer == null)
            retString += badMemory;
          else
            retString += Long.toHexString(pointer.getAddressAsLong());

          // add info on instance if it is a string
          if (signature.equals("Ljava/lang/String;") &&
              pointer != null) {

            // For String fields, follows the pointer to the object and locates its character data
            // through the Hjava_lang_Object/obj path. interpretValue then reads that slot as a
            // pointer to a char array, because bDirect is false. A zero object pointer prints the
            // Null String marker instead.
            try {
              // get the address in the String instance
              long x = pointer.getAddressAsLong();
              if (x != 0) {
                long obj = DvUtils.getFieldAddress(x,
                    new String[] {"Hjava_lang_Object", "obj"}, as);
                retString += "\n\t\t  <<" + interpretValue("[C", obj, as, false) + ">>";
              }
              else
                retString += "\n\t\t  Null String <<>>";
            } catch (DvAddressException e) {
              retString += "\n\t\t  Unable to evaluate String value";
            }
          }
        } catch (DvAddressException e) {
          retString += " !!! unable to read memory from " + Long.toHexString(valueAddr);
        }
        break;
      case 'S':
        if (isOffset) {
          retString = " short:" + iOffset;
          break;
        }
        try {
          int i = as.readInt(as.createAddress(valueAddr));
          short s = (short)i;
          // Integer.toHexString sign-extends a negative short to eight digits, so -32768 gives
          // "ffff8000"; dropping the first four characters leaves "8000".
          String hexShort = Integer.toHexString(s);
          if (hexShort.length() > 4)
            hexShort = hexShort.substring(4);
          retString = " short: " + s + " (0x" +
              hexShort + ")";
        } catch (DvAddressException e) {
          retString = " short: " + badMemory;
        }

        break;
      case 'Z':
        if (isOffset) {
          retString = " boolean:" + iOffset;
          break;
        }
        try {
          int i = as.readInt(as.createAddress(valueAddr));
          // Any non-zero word counts as true.
          if (i == 0)
            retString = " boolean: false (0x" + Integer.toHexString(i) + ")";
          else
            retString = " boolean: true (0x" + Integer.toHexString(i) + ")";
        } catch (DvAddressException e) {
          retString = " boolean: " + badMemory;
        }

        break;
      case '[':
        int arch = DvConsole.theDump.getArchitecture();
        boolean is64Bit = DvUtils.is64BitSystem(arch);

        // The second signature character picks the element type name. For object arrays the rest
        // of the signature is used, so "[Ljava/lang/String;" shows "java/lang/String;".
        char secondChar = signature.charAt(1);
        String type = "";
        // handle arrays of primitive types
        // Remainder of signature tells us what sort of Array
        switch (secondChar) {
          case 'A':
            type = "any";
            break;
          case 'B':
            type = "byte";
            break;
          case 'C':
            type = "char";
            break;
          case 'D':
            type = "double";
            break;
          case 'E':
            type = "enum";
            break;
          case 'F':
            type = "float";
            break;
          case 'I':
            type = "integer";
            break;
          case 'J':
            type = "long";
            break;
          case 'L':
            type = signature.substring(2);
            break;
          case 'S':
            type = "short";
            break;
          case 'V':
            type = "void";
            break;
          case 'Z':
            type = "boolean";
            break;
          case '[':
            type = "array";
            break;
          default:
            type = (new StringBuffer(" !!! Not known (")).append(secondChar).
                append(")").toString();
            break;
        }
        if (isOffset) {
          retString = " array of " + type + " :" + iOffset;
          break;
        }
        try {
          // The pointer read here only labels the array address. interpretValue receives
          // valueAddr, not the pointer, and does its own pointer read because bDirect is false.
          DvAddress pointer = as.readPointer(as.createAddress(valueAddr));
          // Char arrays get their text on a new line between << and >>; other arrays get
          // interpretValue's summary after a tab.
          retString = " Array of " + type + " @ " + (pointer == null ? badMemory :
              "0x" + Long.toHexString(pointer.getAddressAsLong()));

    // if char -show the text?
          if (type.equals("char"))
            retString += "\n\t<<" + interpretValue(signature, valueAddr, as, false) + ">>";
          else
            retString += "\t" + interpretValue(signature, valueAddr, as, false);
        } catch (DvAddressException e) {
          retString = " Array of " + type + " @ " + "!!! unable to read memory from " +
              Long.toHexString(valueAddr);
        }

        break;
      default:
        // Unknown first characters keep the default failure text and append the signature.
        retString += "( signature: " + signature + ")";
    }
    return retString;
  }

//---------------------------------------------------------------------
  public void reset() {
    // Clears the previous-command fields, the class list and its three hash tables, so the next
    // getClasses starts from empty. The cached reflective links and theFields are left as they
    // are.
    prevVerb = null;
    prevModifier = null;
    prevParms = null;
    prevSeperator = null;

    theClasses.clear();
    classHashByAddr.clear();
    classHashByName.clear();
    fieldsHashByName.clear();
  }

//---------------------------------------------------------------------
  protected static DvClassCommands getCurrentInstance() {
    // Returns the most recently constructed instance, or null if none has been built yet.
    DvUtils.writetoTrace("Entry/Exit:DvClassCommands.getCurrentInstance()");
    return that;
  }

//---------------------------------------------------------------------
  /**
   * Interpret some data based on the provided signature
   *
   * @param sig String containing String like "[C" "Ljava/util/Vector;"
   * @param where starting address of data in dump
   * @param as the address space to use
   * @param bDirect true if 'where' is the array itself rather than a pointer to it
   *
   * @return String representing interpreted data
   */
  public static String interpretValue(String sig, long where, DvAddressSpace as,
                                      boolean bDirect) {

    String retString = null;
    boolean bHandled = false;

    // handle arrays of primitive types
    if (sig.startsWith("[")) {

      // Element type character. The switch below reads elements for C, S, I, J, D, F and B, and
      // reports only the length for any other.
      char ch = sig.charAt(1);
      bHandled = true; // we have at least recognized the sig
      String s = null;
      String hexString;
      int len = 0;
      DvAddress addr = null;

      // find out whether this is a 64 bit dump
      int arch = DvConsole.theDump.getArchitecture();
      boolean is64Bit = DvUtils.is64BitSystem(arch);

      // get the array length
      try {

        // if we should just use 'where'
        if (!bDirect)
          addr = as.readPointer(as.createAddress(where));
        else
          addr = as.createAddress(where);


        // A null address means the pointer could not be read and ends the call. A zero address
        // leaves len at 0, which the cases below report as a null or zero-length array. Otherwise
        // the first word of the array is its length, read as eight bytes on a 64-bit dump and four
        // bytes otherwise.
        if (addr == null || (0 == addr.getAddressAsLong())){
          if(addr == null){
            return " !!! Unavailable memory "+ Long.toHexString(where);
          }

        }
        else {
          if (is64Bit)
            len = (int)as.readLong(addr);
          else
            len = as.readInt(addr);
        }

      }
      catch (DvAddressException e) {
        // A failed read is only traced; the switch still runs with len at 0.
        DvUtils.trace(" !!! "  + Long.toHexString(where),
                      0, true);
      }
      try {

        switch (ch) {
          case 'C':
            // Arrays longer than 91 characters are cut to 80. Length 100 shows 80 characters
            // followed by " (20 bytes not displayed.)", while length 91 shows all 91.
            int outputLen = len;
            if (len > 91)
              outputLen = 80;
            if (len > 0) {
              char[] ca = new char[outputLen];

              // get the address of actual characters
              if (is64Bit)
                addr.offsetBy(16);
              else
                addr.offsetBy(8);

              // Characters are 16-bit values read one at a time after the 16- or 8-byte header is
              // skipped. Each read advances addr by 2, moving the same address object in place.
              for (int n = 0; n < outputLen; n++) {
                ca[n] = (char)as.readShort(addr);
                addr.offsetBy(2);
              }
              s = new String(ca);
              if (len > 91)
                s += " (" + (len - 80) + " bytes not displayed.)";
            }
            else
              s = "... Null String (length 0) ...";

            // nothing else to do
            return s;

          case 'S':
          case 'I':
          case 'J':
          case 'D':
          case 'F':
            if (len > 0){
              // Display limit of 10 elements, or 4 for double and float. A double array of length
              // 6 shows four values, then ", ........" and "2 values not shown".
              int cutoff = ('D' == ch || 'F' == ch) ? 4 : 10;
              s = "  Array Size:" + len + " \n\t{";
              addr.offsetBy(8);// step past to first value
              // At most 10 elements are read (4 for double and float). For an int array of length 25, the output ends with
              // ", ........" and "15 values not shown".
              for (int i = 0; i < len && i < cutoff; i++) {
                if ('I' == ch) {
                  s = s + as.readInt(addr);
                  addr.offsetBy(4);
                }
                if (('J' == ch) || ('D' == ch) || ('F' == ch) ) {
                  if('J' == ch)
                    s = s + as.readLong(addr);
                  if('D' == ch){
                    s=s+ Double.longBitsToDouble(as.readLong(addr));
                    cutoff=4;
                   }
                  if('F' == ch){
                    s=s+ Float.intBitsToFloat(as.readInt(addr));
                    cutoff=4;
                   }
                  // Float elements are 4 bytes wide; long and double elements are 8.
                  addr.offsetBy('F' == ch ? 4 : 8);
                }
                if ('S' == ch) {
                  s = s + as.readShort(addr);
                  addr.offsetBy(2);
                }
                // No comma after the last element shown, whether the limit or the end of the array
                // came first.
                if ((cutoff-1 == i) || (i == len - 1))
                   ; // no comma
                else
                  s += ",";
              }
              // add trailer
              if (len <= cutoff)
                s += "}";
              else
                s += ", ........";
              if  ( len > cutoff)
                s+=("\n\t" + (len- cutoff) + " values not shown");
            }
            else
              s = "... Null Array (length 0) ...";
            return s;


          case 'B':
            if (len > 0){
              int cutoff =10;
              s = "  Array Size:" + len + " \n\t{";
              addr.offsetBy(8);// step past to first value
              for (int i = 0; i < len && i < 10; i++) {
                byte b = as.readByte(addr);
                // Bytes are signed, so -1 becomes 255 before indexing. Each value takes the two
                // characters starting at position 2*ival in DvUtils.byteToHex.
                int ival = b;
                if (ival < 0)
                  ival += 256;

                hexString = DvUtils.byteToHex.substring(2 * ival, 2 * ival + 2);
                s += hexString;
                addr.offsetBy(1);

                if ((cutoff -1 == i) || (i == len - 1))
                  ; // no comma
                else
                  s += ",";
              }
              // add trailer
              if (len <= cutoff)
                s += "}";
              else
                s += ", ........";
              if  ( len > cutoff)
                s+=("\n\t" + (len- cutoff) + " values not shown");
            }
            else
              s = "... Null Array (length 0) ...";
            return s;

          default:
            // Other element types, such as objects, booleans or nested arrays, report only the
            // length.
            s = " Array Size:" + len;
        }
        return s;
      }
      catch (DvAddressException e) {
        // A read failure while walking the elements discards any partial output and returns one
        // error line naming the signature and start address.
        return "\n !!!!! DvAddressException in DvClassCommands:" +
            "interpretValue sig:" + sig + "  where:" +
            Long.toHexString(where) + "  !!!!!\n";
      }

    }
    if (!bHandled) {
      // Reached only for signatures that do not start with '['.
      retString = "Unable to interpret field (sig=" + sig + ", where=" +
          where + ")";
    }

    return retString;

  }

//---------------------------------------------------------------------

  /**
   *
   * holds info about a field
   */
  static class FieldInfo {

    /**
     * Four parallel Vectors holding one entry per field at the same index; addField appends to all
     * four together, so their sizes stay equal.
     */
    public Vector name = new Vector();
    public Vector signature = new Vector();
    public Vector offset = new Vector();
    public Vector access = new Vector();

    /** offsets of the fields with array or object types */
    public Vector referenceOffsets = new Vector();

    /** make entries in the field info vectors */
    public void addField(String n, String sig, long o, short acc) {
      // Reference fields are those whose signature starts with '[' or 'L'. A field of signature
      // "Ljava/lang/Object;" at offset 16 adds 16 to referenceOffsets, while an "I" field adds
      // nothing there. The offset is narrowed to int for that list only.
      name.add(n);
      signature.add(sig);
      // remember the offsets of reference fields
      if (sig.startsWith("[") || sig.startsWith("L"))
        referenceOffsets.add(new Integer((int)o));
      offset.add(new Long(o));
      access.add(new Short(acc));
    }

    /**
     * Lists the count, then the name, signature, offset and access of each field in the order they
     * were added.
     */
    public String toString() {
      String retString = "";
      int count = name.size();
      retString += "Field count = " + count;

      for (int i = 0; i < count; i++) {
        retString += "\n name: " + (String)name.get(i);
        retString += "\n signature: " + (String)signature.get(i);
        retString += "\n offset: " + (Long)offset.get(i);
        retString += "\n access: " + (Short)access.get(i);

      }

      return retString;
    }
  }
  
  private Vector setupFiltersVector(String paramString) {
    Vector theFilters = new Vector();
    
    StringTokenizer st = new StringTokenizer(paramString, ",");
    while (st.hasMoreTokens()) {
      String token = st.nextToken().trim();
      if (token.startsWith("*") || token.endsWith("*") || token.startsWith("!"))
        bWildCards = true;
      DvUtils.writetoTrace("... adding Filter:" + token);
      theFilters.add(token);
    }
    return theFilters;
  }

  // these are addresses not signatures
  public static String[] classAddressList() {
    // When the table is empty, loads the classes through the shared instance and discards anything
    // getClasses writes to v. Each address is then formatted as unpadded hex, so 0x1f40 rather
    // than 0x00001f40.
    int n = theClasses.size();
    Vector v = new Vector();
    if (n == 0) {
      that.getClasses(v);
      n = theClasses.size();
    }
    String[] retStringArray = new String[n];

    for (int i = 0; i < n; i++) {
      ClassDetails c = (ClassDetails)theClasses.get(i);
      retStringArray[i] = "0x" + Long.toHexString(c.address);
    }
    return retStringArray;
  }

  // returns the offsets of the reference fields of the named class,
  // or null if there are none or the class is not known
  public static int[] getClassRefOfsets(String className, final DvDump theDump) {
    int retArray[] = null;
    ClassDetails c = null;
    Vector displayList = new Vector();
    boolean goodOutput = false;
    boolean classHasASuperClass = false;
    String superName = "";
    DvAddressSpace as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");
    FieldInfo fInfo = null;

    // make sure get useful data
    if (theClasses.size() == 0) {
      // An empty table is filled by running displayCS on a new instance, and constructing that
      // instance also makes it the shared 'that'.
      DvClassCommands x = new DvClassCommands();
      x.verb = "dis";
      x.verbModifier = "cls";
      x.displayCS();
    }

    // try finding from our 'leftovers" first
    fInfo = (FieldInfo)fieldsHashByName.get(className);

    if (fInfo == null) {// try turning cmd into class name
      Integer number = (Integer)classHashByName.get(className.toUpperCase());
      if (number != null) {
        c = (ClassDetails)theClasses.get(number.intValue());
        // Falls back to the upper-cased name table, then asks the showFields implementation for
        // the FieldInfo in summary form with a null output Vector.
        fInfo = showFields(c, null, true, theDump);
      }
    }

    if (fInfo != null) {
      int numRefOffsets = fInfo.referenceOffsets.size();
      // A class whose fields include no reference fields also yields null.
      if (numRefOffsets > 0) {
        retArray = new int[numRefOffsets];
        for (int i = 0; i < numRefOffsets; i++) {
          retArray[i] = ( (Integer)fInfo.referenceOffsets.get(i)).intValue();
        }
      }
    }
    return retArray;
  }

  public static Vector getTheClassesVector() {
    return theClasses;
  }

  /**
   * Finds a getClasses(Vector) method for the current suffix and invokes it with v. Unlike the
   * other delegators, it repeats the lookup on every call. Failures are traced, not thrown, so the
   * class tables keep whatever they held.
   */
  public void getClasses(Vector v){
    CommandPlugin cp = null;
    Method method = null;
    Class cs[] = new Class[1];
    Class t = vectorClass;
    if (t == null) {
      try {
        t = Class.forName("java.util.Vector");
      }
      catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      vectorClass = t;
    }
    cs[0] = t;
    // The returned Vector holds the plugin instance at index 0 and its Method at index 1.
    Vector theLink = DvUtils.findMethodForCurrentSuffix("getClasses", cs);
    if (theLink != null){
      cp = (CommandPlugin)theLink.get(0);
      method = (Method)theLink.get(1);
    }

    if (cp != null && method != null){
      try {
        method.invoke(cp, new Object[]{ v });
      }
      catch (Exception e) {
        DvUtils.trace(
          "*** Exception trying to find getClasses supporting " +
          DvUtils.getSuffix(), 0, true);
        String s = e.toString();
        DvUtils.trace(s, 0, true);
      }
    }
    else
      DvUtils.trace(
        "*** Unable to find getClasses supporting " +
        DvUtils.getSuffix(), 0, true);

  }

  public static String getInstanceValues(long addr, String className,
                                         DvDump theDump, Vector o){
    // Delegates to the suffix's getInstanceValues(Long, String, DvDump, Vector), boxing addr to
    // match the Long parameter. It returns that method's String, or null when no method is found
    // or the call fails.
    String retString = null;
    Long addrLong = new Long(addr);
    if (getInstanceValuesCp == null) {
      Class cs[] = new Class[4];
      Class t = longClass;
      if (t == null) {
        try {
          t = Class.forName("java.lang.Long");
        }
        catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        longClass = t;
      }
      cs[0] = t;
      t = stringClass;
      if (t == null) {
        try {
          t = Class.forName("java.lang.String");
        }
        catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        stringClass = t;
      }
      cs[1] = t;
      t = dvDumpClass;
      if (t == null) {
        try {
          t = Class.forName("com.ibm.jvm.dump.format.DvDump");
        }
        catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        dvDumpClass = t;
      }
      cs[2] = t;
      t = vectorClass;
      if (t == null) {
        try {
          t = Class.forName("java.util.Vector");
        }
        catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        vectorClass = t;
      }
      cs[3] = t;
      Vector theLink = DvUtils.findMethodForCurrentSuffix("getInstanceValues", cs);
      if (theLink != null){
        getInstanceValuesCp = (CommandPlugin)theLink.get(0);
        getInstanceValuesMethod = (Method)theLink.get(1);
      }

    } // if (getInstanceValuesCp == null)

    // Invocation errors, including exceptions thrown inside the plugin method, are caught and
    // traced, so callers see only a null result.
    if (getInstanceValuesCp != null && getInstanceValuesMethod != null){
      try {
        retString = (String)getInstanceValuesMethod.invoke(getInstanceValuesCp,
          new Object[] {addrLong, className, theDump, o});
      }
      catch (Exception e) {
        DvUtils.trace(
          "*** Exception trying to find getInstanceValues supporting " +
          DvUtils.getSuffix(), 0, true);
        String s = e.toString();
        DvUtils.trace(s, 0, true);
      }
    }
    else
      DvUtils.trace(
        "*** Unable to find getInstanceValues supporting " +
        DvUtils.getSuffix(), 0, true);
    return retString;
  }


  public static void showClass(ClassDetails c, Vector theOutput,
      boolean b, DvDump theDump){
    // Delegates to showClass(ClassDetails, Vector, Boolean, DvDump) for the current suffix, boxing
    // the summary flag. The lookup result is cached in showClassCp and showClassMethod after the
    // first success.
    Boolean boolObject = new Boolean(b);
    if (showClassCp == null){
      Class cs[] = new Class[4];
      Class t = classDetailsClass;
      if (t == null) {
        try {
          t = Class.forName("com.ibm.jvm.dump.format.ClassDetails");
        }
        catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        classDetailsClass = t;
      }
      cs[0] = t;
      t = vectorClass;
      if (t == null) {
        try {
          t = Class.forName("java.util.Vector");
        }
        catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        vectorClass = t;
      }
      cs[1] = t;
      t = booleanClass;
      if (t == null) {
        try {
          t = Class.forName("java.lang.Boolean");
        }
        catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        booleanClass = t;
      }
      cs[2] = t;
      t = dvDumpClass;
      if (t == null) {
        try {
          t = Class.forName("com.ibm.jvm.dump.format.DvDump");
        }
        catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        dvDumpClass = t;
      }
      cs[3] = t;
      Vector theLink = DvUtils.findMethodForCurrentSuffix("showClass", cs);
      if (theLink != null){
        showClassCp = (CommandPlugin)theLink.get(0);
        showClassMethod = (Method)theLink.get(1);
      }
    }
    if (showClassCp != null && showClassMethod != null){
      try {
        showClassMethod.invoke(showClassCp,
          new Object[] { c, theOutput, boolObject, theDump});
      }
      catch (Exception e) {
                DvUtils.trace(
          "*** Exception trying to find showClass supporting " +
          DvUtils.getSuffix(), 0, true);
        String s = e.toString();
        DvUtils.trace(s, 0, true);
      }
    }
    else
      DvUtils.trace(
        "*** Unable to find showClass supporting " +
        DvUtils.getSuffix(), 0, true);
  }


  public static FieldInfo showFields(ClassDetails c, Vector theOutput,
      boolean b, DvDump theDump){
    // Follows the same delegation as showClass, but casts the result to FieldInfo and returns it.
    // It returns null when nothing is found or the call fails, which getClassRefOfsets turns into
    // a null offset array.
    FieldInfo retFi = null;
    Boolean boolObject = new Boolean(b);
    if (showFieldsCp == null){
      Class cs[] = new Class[4];
      Class t = classDetailsClass;
      if (t == null) {
        try {
          t = Class.forName("com.ibm.jvm.dump.format.ClassDetails");
        }
        catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        classDetailsClass = t;
      }
      cs[0] = t;
      t = vectorClass;
      if (t == null) {
        try {
          t = Class.forName("java.util.Vector");
        }
        catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        vectorClass = t;
      }
      cs[1] = t;
      t = booleanClass;
      if (t == null) {
        try {
          t = Class.forName("java.lang.Boolean");
        }
        catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        booleanClass = t;
      }
      cs[2] = t;
      t = dvDumpClass;
      if (t == null) {
        try {
          t = Class.forName("com.ibm.jvm.dump.format.DvDump");
        }
        catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        dvDumpClass = t;
      }
      cs[3] = t;
      Vector theLink = DvUtils.findMethodForCurrentSuffix("showFields", cs);
      if (theLink != null){
        showFieldsCp = (CommandPlugin)theLink.get(0);
        showFieldsMethod = (Method)theLink.get(1);
      }
    }
    if (showFieldsCp != null && showFieldsMethod != null){
      try {
        retFi = (FieldInfo)showFieldsMethod.invoke(showFieldsCp,
          new Object[] { c, theOutput, boolObject, theDump } );
      }
      catch (Exception e) {
                DvUtils.trace(
          "*** Exception trying to find showFields supporting " +
          DvUtils.getSuffix(), 0, true);
        String s = e.toString();
        DvUtils.trace(s, 0, true);
      }
    }
    else
      DvUtils.trace(
        "*** Unable to find showFields supporting " +
        DvUtils.getSuffix(), 0, true);
    return retFi;
  }


  public static void showMethods(ClassDetails c, Vector theOutput,
      boolean b){
    // Delegates to a three-argument showMethods(ClassDetails, Vector, Boolean); no dump is passed,
    // so the parameter array has three entries.
    Boolean boolObject = new Boolean(b);
    if (showMethodsCp == null){
      Class cs[] = new Class[3];
      Class t = classDetailsClass;
      if (t == null) {
        try {
          t = Class.forName("com.ibm.jvm.dump.format.ClassDetails");
        }
        catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        classDetailsClass = t;
      }
      cs[0] = t;
      t = vectorClass;
      if (t == null) {
        try {
          t = Class.forName("java.util.Vector");
        }
        catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        vectorClass = t;
      }
      cs[1] = t;
      t = booleanClass;
      if (t == null) {
        try {
          t = Class.forName("java.lang.Boolean");
        }
        catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        booleanClass = t;
      }
      cs[2] = t;
      Vector theLink = DvUtils.findMethodForCurrentSuffix("showMethods", cs);
      if (theLink != null){
        showMethodsCp = (CommandPlugin)theLink.get(0);
        showMethodsMethod = (Method)theLink.get(1);
      }
    }
    if (showMethodsCp != null && showMethodsMethod != null){
      try {
        showMethodsMethod.invoke(showMethodsCp,
          new Object[] { c, theOutput, boolObject });
      }
      catch (Exception e) {
        DvUtils.trace(
          "*** Exception trying to find showMethods supporting " +
          DvUtils.getSuffix(), 0, true);
        String s = e.toString();
        DvUtils.trace(s, 0, true);
      }
    }
    else
      DvUtils.trace(
        "*** Unable to find showMethods supporting " +
        DvUtils.getSuffix(), 0, true);
  }


  public static void showStatics(ClassDetails c, Vector theOutput,
      boolean b){
    // Delegates to a three-argument showStatics(ClassDetails, Vector, Boolean), caching the lookup
    // like the other show methods; without a match, each call traces the failure and adds nothing
    // to theOutput.
    Boolean boolObject = new Boolean(b);
    if (showStaticsCp == null){
      Class cs[] = new Class[3];
      Class t = classDetailsClass;
      if (t == null) {
        try {
          t = Class.forName("com.ibm.jvm.dump.format.ClassDetails");
        }
        catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        classDetailsClass = t;
      }
      cs[0] = t;
      t = vectorClass;
      if (t == null) {
        try {
          t = Class.forName("java.util.Vector");
        }
        catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        vectorClass = t;
      }
      cs[1] = t;
      t = booleanClass;
      if (t == null) {
        try {
          t = Class.forName("java.lang.Boolean");
        }
        catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        booleanClass = t;
      }
      cs[2] = t;

      Vector theLink = DvUtils.findMethodForCurrentSuffix("showStatics", cs);
      if (theLink != null){
        showStaticsCp = (CommandPlugin)theLink.get(0);
        showStaticsMethod = (Method)theLink.get(1);
      }

    }
    if (showStaticsCp != null && showStaticsMethod != null){
      try {
        showStaticsMethod.invoke(showStaticsCp,
          new Object[] { c, theOutput, boolObject });
      }
      catch (Exception e) {
                DvUtils.trace(
          "*** Exception trying to find showStatics supporting " +
          DvUtils.getSuffix(), 0, true);
        String s = e.toString();
        DvUtils.trace(s, 0, true);
      }
    }
    else
      DvUtils.trace("*** Unable to find showStatics supporting " +
                    DvUtils.getSuffix(), 0, true);
  }


}
