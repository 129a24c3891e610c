/*
 * Groups integer flags for window traits, frame types, architecture properties, class-file access
 * modifiers and heap-walk markers, along with fixed status strings. interpretAccess turns a short
 * of access bits into a readable series of keywords.
 */
package com.ibm.jvm.dump.format;

/**
 * <code>DvConstants</code> contains constants used in data source interface
 * classes.  
 */
public class DvConstants  {

   /* flags indicating window traits */
   public static final int FRAME_IS_RESIZEABLE    = 0x1;
   /**
    * Each window trait is a separate bit, so traits combine with OR; a resizeable, closeable frame
    * is 0x1 | 0x2 = 0x3.
    */
   public static final int FRAME_IS_CLOSEABLE     = 0x2;
   public static final int FRAME_IS_MAXIMIZEABLE  = 0x4;
   public static final int FRAME_IS_ICONIFIABLE   = 0x8;

   /**
    * Frame types are plain enumerated values rather than bits, so two of them cannot be combined
    * into one int.
    */
   public static final int  FRAMETYPE_IS_MASTER	  = 1;
   public static final int  FRAMETYPE_IS_TRACE	  = 2;
   public static final int  FRAMETYPE_IS_WM  	  = 3;
   public static final int  FRAMETYPE_IS_NORMAL   = 0;
   public static final int  FRAMETYPE_IS_STATUSLINE = 4;
   public static final int  FRAMETYPE_IS_MMAP     = 5;
   public static final int  FRAMETYPE_IS_MS       = 6;

   public static final int ANSWER_UNKNOWN = -1;
   /**
    * Architecture values are single bits that can be ORed, for example 0x1 | 0x4 for a 32-bit
    * big-endian target; ARCH_DESCRIPTIONS lists one text per bit in the same ascending order.
    */
   public static final int ARCH_IS_32BIT = 0x1;
   public static final int ARCH_IS_64BIT = 0x2;
   public static final int ARCH_IS_BIGENDIAN = 0x4;
   public static final int ARCH_IS_LITTLEENDIAN = 0x8;

   /**
    * These two names carry opposite boolean values of the same flag, so a caller passes one or the
    * other.
    */
   public static final boolean HEAP_TRAVERSE_NOT_REQUIRED = false;
   public static final boolean ONLY_AFTER_HEAPTRAVERSE = true;

   /* some status strings */
   public static final String INDEX_FILE_INCOMPLETE = "Index file is incomplete";
   public static final String FINISHED_STRING = "Finished..";
   public static final String BAD_STRING = "   !!! null !!!";
   public static final String CLASS_NAME_NOT_FOUND = " --- unknown ---  0x";

   /* descriptions of ARCH_IS_SOMETHINGs. */
   public static String ARCH_DESCRIPTIONS[] = { "32-bit ", "64-bit ", 
              			     "BigEndian ", "LittleEndian " };

   /* several sets of access flags, as defined for class files.  This 
    * information is not used directly by diagnostics, but is here for informational
    * purposes.  
    */

   /* flags indicating how a field is defined. - field  */

   public static final short ACCESS_STATIC       = 0x0008;
   public static final short ACCESS_PUBLIC       = 0x0001; 
   public static final short ACCESS_PRIVATE      = 0x0002; 
   public static final short ACCESS_PROTECTED    = 0x0004; 

   /* flags indicating how a field is defined. - class */
   public static final short ACCESS_FINAL        = 0x0010;
   public static final short ACCESS_SYNCHRONIZED = 0x0020;
   /**
    * ACCESS_SUPER shares the value 0x0020 with ACCESS_SYNCHRONIZED, so interpretAccess appends
    * both words whenever that bit is set.
    */
   public static final short ACCESS_SUPER        = 0x0020;
   public static final short ACCESS_VOLATILE     = 0x0040;
   public static final short ACCESS_TRANSIENT    = 0x0080;
   public static final short ACCESS_NATIVE       = 0x0100;
   public static final short ACCESS_INTERFACE    = 0x0200;
   public static final short ACCESS_ABSTRACT     = 0x0400; 
   public static final short ACCESS_STRICT       = 0x0800;


   /* interpretAccess - construct a printable description of some access_flags 
     *  
     *  [in]
     *         access_flags  the ACCESS_ flag values above.
     *  
     *  [out] return String
     *         
     */

    static public String interpretAccess(short access_flags)
      {
         // Each set bit appends its keyword padded by a space on each side, so neighbouring words
         // end up two spaces apart; flags 0x0009 give " static  public ".
         String  retString = "";

	 // Masking and comparing against the constant tests one bit at a time, in the fixed order
	 // below; bits with no constant are ignored, and 0 returns the empty string.
	 if (ACCESS_STATIC == (ACCESS_STATIC & access_flags)) 
	                                retString += " static ";
	 if (ACCESS_PUBLIC == (ACCESS_PUBLIC & access_flags)) 
	                                retString += " public ";
	 if (ACCESS_PRIVATE == (ACCESS_PRIVATE & access_flags)) 
	                                retString += " private ";
	 if (ACCESS_PROTECTED == (ACCESS_PROTECTED & access_flags)) 
	                                retString += " protected ";
	 if (ACCESS_FINAL == (ACCESS_FINAL & access_flags)) 
	                                retString += " final ";
	 if (ACCESS_SYNCHRONIZED == (ACCESS_SYNCHRONIZED & access_flags)) 
	                                retString += " synchronized ";
	 if (ACCESS_SUPER == (ACCESS_SUPER & access_flags)) 
	                                retString += " super ";
	 if (ACCESS_VOLATILE == (ACCESS_VOLATILE & access_flags)) 
	                                retString += " volatile ";
	 if (ACCESS_TRANSIENT == (ACCESS_TRANSIENT & access_flags)) 
	                                retString += " transient ";
	 if (ACCESS_NATIVE == (ACCESS_NATIVE & access_flags)) 
	                                retString += " native ";
	 if (ACCESS_INTERFACE == (ACCESS_INTERFACE & access_flags)) 
	                                retString += " interface ";
	 if (ACCESS_ABSTRACT == (ACCESS_ABSTRACT & access_flags)) 
	                                retString += " abstract ";
	 if (ACCESS_STRICT == (ACCESS_STRICT & access_flags)) 
	                                retString += " strict ";

	 return retString;
         }  


   /* heap walk markers */

   public static final short     HEAP_MID  = -1;
   public static final short     HEAP_ACS  = -2;
   public static final short     HEAP_TRANS= -3;
   public static final short     HEAP_SYS  = -4;

}
