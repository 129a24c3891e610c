/*
 * Defines the codes a dump reports for its operating system, subsystem, address-space architecture
 * and processor, with text tables to describe them. Concrete subclasses answer the abstract
 * queries about address spaces, architecture, system, processor and processor count. Metadata, C
 * typedefs and RAS data default to null here. isSupportedSource declared here accepts no source.
 */
package com.ibm.jvm.dump.format;

/**
 * The  <b>dvdump</b> object contains the actual dump, and associated information.
 * dvdump objects will exist for each dump opened within dumpviewer.
 * They will contain an array of address spaces.
 */

public abstract class DvDump
{

	//Static Constants for Operating System type

	public static final int SYSTEM_IS_UNKNOWN				= 0xFFFFFFFF;
	/**
	 * These codes equal their index in SYSTEM_DESCRIPTION, so AIX (2) reads "AIX".
	 * SYSTEM_IS_UNKNOWN is -1, which is not a valid index; index 0 holds the unknown text.
	 */
	public static final int SYSTEM_IS_WINDOWS				= 0x00000001;
	public static final int SYSTEM_IS_AIX					= 0x00000002;
	public static final int SYSTEM_IS_LINUX					= 0x00000003;
	public static final int SYSTEM_IS_OS390					= 0x00000004;

	public static final String SYSTEM_DESCRIPTION[] = {
			"!!!Unknown System!!!","Windows","AIX","Linux","OS390"};

	public static final int SUBSYS_IS_UNKNOWN				= 0xFFFFFFFF;
	public static final int SUBSYS_WINNT					= 0x00000001;
	public static final int SUBSYS_WIN2000					= 0x00000002;
	public static final int SUBSYS_WIN95					= 0x00000003;
	public static final int SUBSYS_WIN98					= 0x00000004;
	public static final int SUBSYS_WINME					= 0x00000005;
	public static final int SUBSYS_WINXP					= 0x00000006;

	public static final int SUBSYS_AIX51					= 0x00000007;
	public static final int SUBSYS_AIX52					= 0x00000008;

	public static final int SUBSYS_REDHAT					= 0x00000009;
	public static final int SUBSYS_SUSE						= 0x0000000A;

	public static final int SUBSYS_OS390					= 0x0000000B;


	/**
	 * Indexed directly by the SUBSYS_ code: 0xB (11) gives "OS 390", and 0 gives the unknown text.
	 */
	public static final String SUBSYS_DESCRIPTION[] = {
			"!!!Unknown SubSystem!!!","Windows NT","Windows 2000","Windows 95","Windows 98","Windows ME","Windows XP",
			"AIX 5.1","AIX 5.2","REDHAT","SUSE","OS 390"};

	//Address Space Architecture Constants

	public static final int ARCHITECTURE_IS_UNKNOWN			= 0xFFFFFFFF;
	/**
	 * Bits to be OR-ed: one for bitness and one for endianness.
	 */
	public static final int ARCHITECTURE_IS_32BIT			= 0x00000001;
	public static final int ARCHITECTURE_IS_64BIT			= 0x00000002;
	public static final int ARCHITECTURE_IS_BIGENDIAN       = 0x00000004;
	public static final int ARCHITECTURE_IS_LITTLEENDIAN    = 0x00000008;


	/**
	 * Indexed by the OR of the architecture bits. For example 0x1|0x8 = 9 gives "32 bit - Little
	 * Endian", 0x2|0x4 = 6 gives "64 bit - Big Endian", and 3 (both bitness bits) is reported as
	 * ambiguous. The eleven entries cover values 0 to 10.
	 */
	public static final String ARCHITECTURE_DESCRIPTION[] = {
			"Unknown or invalid Architecture","32 bit - Unknown endianess",
			"64 bit - Unknown endianess","Ambiguous architecture value",
			"Big Endian - Unknown bitness","32 bit - Big Endian",
			"64 bit - Big Endian","Big Endian - ambiguous bitness",
			"Little Endian - Unknown bitness","32 bit - Little Endian","64 bit - Little Endian"};

	//Processor Constants

	public static final int PROCESSOR_IS_UNKNOWN			= 0xFFFFFFFF;
	public static final int PROCESSOR_IS_INTEL				= 0x00000001;
	public static final int PROCESSOR_IS_PPC				= 0x00000002;


	/**
	 * Indexed by the PROCESSOR_ code, so PPC (2) gives "Motorola Power PC".
	 */
	public static final String PROCESSOR_DESCRIPTION[] = {
			"Unknown processor","Intel processor","Motorola Power PC"};

	public static final int PROC_SUBTYPE_UNKNOWN			= 0xFFFFFFFF;
	public static final int PROC_SUBTYPE_IS_PENTIUM			= 0x00000001;
	public static final int PROC_SUBTYPE_IS_PENTIUM2		= 0x00000002;
	public static final int PROC_SUBTYPE_IS_PENTIUM3		= 0x00000003;
	public static final int PROC_SUBTYPE_IS_PENTIUM4		= 0x00000004;

	/**
	 * Indexed by the PROC_SUBTYPE_ code, so 4 gives "Pentium IV".
	 */
	public static final String PROC_SUBTYPE_DESCRIPTION[] = {
			"Unknown processor subtype","Pentium","Pentium II","Pentium III","Pentium IV"};



	//Methods

	//Static Method. Test to see if dvdump should support
	//the specified input source

	public static Boolean isSupportedSource(String theSource)
	{
		// Returns a new Boolean holding false for every argument, null included.
		Boolean theAnswer = new Boolean(false);

		return theAnswer;
	}

	abstract public DvAddressSpace[] getAddressSpaces();

	abstract public DvAddressSpace getCurrentAddressSpace();

	/**
	 * Expected to use the ARCHITECTURE_ bits, which can index ARCHITECTURE_DESCRIPTION.
	 */
	abstract public int getArchitecture();

	abstract public int getSystemType();

	abstract public int getSubSystemType();

	abstract public int getProcessor();

	abstract public int getProcessorSubType();

	abstract public int getCurrentProcessor();

	abstract public int getProcessorCount();

	/**
	 * Returns null unless a subclass overrides it; the same holds for getCTypedefs and getRas.
	 */
	public byte[] getMetaData(){ return null; }

	public byte[] getCTypedefs(){ return null; }

	public DvRas getRas(){ return null; }
}
