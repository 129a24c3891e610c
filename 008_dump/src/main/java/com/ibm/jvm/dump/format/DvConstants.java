/*
 * Holds integer codes and bit flags for frame options, frame types, address-space architecture,
 * Java access modifiers and heap markers. It also turns an access-flag short into readable
 * modifier words. Frame-option, architecture and access constants are single bits meant to be
 * combined with OR. Frame types are plain numbered codes.
 */
package com.ibm.jvm.dump.format;

public class DvConstants
{

	/**
	 * Separate bits, so options combine with OR; resizable plus closeable is 0x3.
	 */
	public static final int FRAME_IS_RESIZEABLE				= 0x00000001;
	public static final int FRAME_IS_CLOSEABLE				= 0x00000002;
	public static final int FRAME_IS_MAXIMIZEABLE			= 0x00000004;
	public static final int FRAME_IS_ICONIFIABLE			= 0x00000008;

	/**
	 * Numbered codes rather than bits: WM (3) equals MASTER|TRACE, so compare types with ==
	 * instead of testing masks.
	 */
	public static final int FRAMETYPE_IS_MASTER 			= 0x00000001;
	public static final int FRAMETYPE_IS_TRACE 				= 0x00000002;
	public static final int FRAMETYPE_IS_WM 				= 0x00000003;
	public static final int FRAMETYPE_IS_NORMAL 			= 0x00000000;
	public static final int FRAMETYPE_IS_STATUSLINE 		= 0x00000004;
	public static final int FRAMETYPE_IS_MMAP 				= 0x00000005;
	public static final int FRAMETYPE_IS_MS 				= 0x00000006;

	//DV Architecture constants

	public static final int ANSWER_UNKNOWN					= 0xFFFFFFFF;

	/**
	 * ARCH_DESCRIPTIONS lists one word per bit in this order: index 0 for 0x1 through index 3 for
	 * 0x8.
	 */
	public static final int ARCH_IS_32BIT					= 0x00000001;
	public static final int ARCH_IS_64BIT					= 0x00000002;
	public static final int ARCH_IS_BIGENDIAN				= 0x00000004;
	public static final int ARCH_IS_LITTLEENDIAN			= 0x00000008;

	public static String[] ARCH_DESCRIPTIONS = {"32-bit ","64-bit ","BigEndian ","LittleEndian "};

	//Java ACCESS_ STATIC FIELDS

	public static final short ACCESS_STATIC				  			= 0x0008;
	/**
	 * These values follow the access_flags bits of the Java class-file format.
	 */
	public static final short ACCESS_PUBLIC				  			= 0x0001;
	public static final short ACCESS_PRIVATE			  			= 0x0002;
	public static final short ACCESS_PROTECTED			  			= 0x0004;
	public static final short ACCESS_FINAL                          = 0x0010;
	public static final short ACCESS_SYNCHRONIZED                   = 0x0020;
	/**
	 * SUPER shares 0x0020 with SYNCHRONIZED, so any value with that bit set yields both words.
	 */
	public static final short ACCESS_SUPER                          = 0x0020;
	public static final short ACCESS_VOLATILE                       = 0x0040;
	public static final short ACCESS_TRANSIENT                      = 0x0080;
	public static final short ACCESS_NATIVE                         = 0x0100;
	public static final short ACCESS_INTERFACE                      = 0x0200;
	public static final short ACCESS_ABSTRACT                       = 0x0400;
	public static final short ACCESS_STRICT                         = 0x0800;

	/**
	 * The short casts make these -1, -2, -3 and -4.
	 */
	public static final short HEAP_MID                              = (short)0xFFFF;
	public static final short HEAP_ACS                              = (short)0xFFFE;
	public static final short HEAP_TRANS                            = (short)0xFFFD;
	public static final short HEAP_SYS                              = (short)0xFFFC;

	 
	/**
	 * Tests each known flag on its own, in a fixed order, and appends its word with a space on
	 * each side. For example 0x0009 gives " static  public " (static is always checked first),
	 * 0x0020 gives " synchronized  super ", and 0 or unknown bits alone give an empty string.
	 */
	public static String interpretAccess(short accessFlags)
	{
		String theRes = "";
		if (ACCESS_STATIC ==( accessFlags & ACCESS_STATIC ))
		{
			theRes += " static ";
		}
		if (ACCESS_PUBLIC ==( accessFlags & ACCESS_PUBLIC ))
		{
			theRes += " public ";
		}
		if (ACCESS_PRIVATE ==( accessFlags & ACCESS_PRIVATE ))
		{
			theRes += " private ";
		}
		if (ACCESS_PROTECTED ==( accessFlags & ACCESS_PROTECTED ))
		{
			theRes += " protected ";
		}
		if (ACCESS_FINAL ==( accessFlags & ACCESS_FINAL ))
		{
			theRes += " final ";
		}
		if (ACCESS_SYNCHRONIZED ==( accessFlags & ACCESS_SYNCHRONIZED ))
		{
			theRes += " synchronized ";
		}
		if (ACCESS_SUPER ==( accessFlags & ACCESS_SUPER ))
		{
			theRes += " super ";
		}
		if (ACCESS_VOLATILE ==( accessFlags & ACCESS_VOLATILE ))
		{
			theRes += " volatile ";
		}
		if (ACCESS_TRANSIENT ==( accessFlags & ACCESS_TRANSIENT ))
		{
			theRes += " transient ";
		}
		if (ACCESS_NATIVE ==( accessFlags & ACCESS_NATIVE ))
		{
			theRes += " native ";
		}
		if (ACCESS_INTERFACE ==( accessFlags & ACCESS_INTERFACE ))
		{
			theRes += " interface ";
		}
		if (ACCESS_ABSTRACT ==( accessFlags & ACCESS_ABSTRACT ))
		{
			theRes += " abstract ";
		}
		if (ACCESS_STRICT ==( accessFlags & ACCESS_STRICT ))
		{
			theRes += " strict ";
		}
		return theRes;
	}

	
}
