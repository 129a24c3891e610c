package com.ibm.jvm.dump;

/**
 *
 * Abstract representation of a dump
 *
 */
public abstract class DvDump {

    /** Not a supported dump subtype */
    public static final int SYSTEM_IS_UNKNOWN     = -1;
    /** Windows dump subtype */
    public static final int SYSTEM_IS_WINDOWS     =  1;
    /** AIX dump subtype */
    public static final int SYSTEM_IS_AIX         =  2;
    /** Linux dump subtype */
    public static final int SYSTEM_IS_LINUX       =  3;
    /** OS390 dump subtype */
    public static final int SYSTEM_IS_OS390=  4;

    /**
     * Indexed by SYSTEM_IS_* value: 1 gives "Windows" and 4 gives "OS390". SYSTEM_IS_UNKNOWN is
     * -1, which is not a valid index, so callers must map it to 0 themselves.
     */
    public static final String SYSTEM_DESCRIPTION[] = new String[] {
        "!!!Unknown System!!!",           // position 0
        "Windows"                ,     // position 1
        "AIX", 
        "Linux",
        "OS390"
    };
    
    public static final int SUBSYS_IS_UNKNOWN      = -1;
    public static final int SUBSYS_WINNT           =  1;
    public static final int SUBSYS_WIN2000         =  2;
    public static final int SUBSYS_WIN95           =  3;
    public static final int SUBSYS_WIN98           =  4;
    public static final int SUBSYS_WINME           =  5;
    public static final int SUBSYS_WINXP           =  6;
    public static final int SUBSYS_AIX51           =  7;
    public static final int SUBSYS_AIX52           =  8;
    public static final int SUBSYS_REDHAT          =  9;
    public static final int SUBSYS_SUSE            = 10;
    public static final int SUBSYS_OS390           =  11;
    
    /**
     * Indexed by SUBSYS_* value, 1 to 11. Entry 0 holds the unknown text because SUBSYS_IS_UNKNOWN
     * (-1) cannot be used as an index.
     */
    public static final String SUBSYS_DESCRIPTION[] = new String[] {
        "!!!Unknown SubSystem!!!",          // position 0
        "Windows NT"                ,     // position 1
        "Windows 2000", 
        "Windows 95",
        "Windows 98",
        "Windows ME",
        "Windows XP",
        "AIX 5.1",                        // position 7
        "AIX 5.2",
        "REDHAT",
        "SUSE",
        "OS 390"
    };
        
    public static final int ARCHITECTURE_IS_UNKNOWN   = -1;
    public static final int ARCHITECTURE_IS_32BIT      =  1;
    public static final int ARCHITECTURE_IS_64BIT      =  2;
    public static final int ARCHITECTURE_IS_BIGENDIAN  =  4;
    public static final int ARCHITECTURE_IS_LITTLEENDIAN  =  8;
    
    /**
     * Indexed by the OR of ARCHITECTURE_IS_* bits. 32BIT|BIGENDIAN = 5 gives "32 bit - Big
     * Endian", and 64BIT|LITTLEENDIAN = 10 gives "64 bit - Little Endian". Both bitness bits give
     * 3, "Ambiguous". Values above 10, such as both endian bits (12), are out of range.
     */
    public static final String ARCHITECTURE_DESCRIPTION[] = new String[] {
        "Unknown or invalid Architecture",    // position 0
        "32 bit - Unknown endianess",         // position 1
        "64 bit - Unknown endianess" ,        // position 2
        "Ambiguous architecture value",       // position 3
        "Big Endian - Unknown bitness",       // position 4
        "32 bit - Big Endian",                // position 5
        "64 bit - Big Endian",                // position 6
        "Big Endian - ambiguous bitness",     // position 7
        "Little Endian - Unknown bitness",    // position 8   
        "32 bit - Little Endian",             // position 9
        "64 bit - Little Endian"              // position 10
    };
    
    public static final int PROCESSOR_IS_UNKNOWN   = -1;
    public static final int PROCESSOR_IS_INTEL     =  1;
    public static final int PROCESSOR_IS_PPC       =  2;
    
    /**
     * Indexed by PROCESSOR_IS_* value, 1 or 2. Entry 0 stands in for PROCESSOR_IS_UNKNOWN (-1).
     */
    public static final String PROCESSOR_DESCRIPTION[] = new String[] {
        "Unknown processor",    // position 0
        "Intel processor",      // position 1
        "Motorola Power PC"     // position 2
    };
    
    public static final int PROC_SUBTYPE_UNKNOWN   =    -1;
    public static final int PROC_SUBTYPE_IS_PENTIUM  =   1;
    public static final int PROC_SUBTYPE_IS_PENTIUM2 =   2;
    public static final int PROC_SUBTYPE_IS_PENTIUM3 =   3;
    public static final int PROC_SUBTYPE_IS_PENTIUM4 =   4;
    /**
     * Indexed by PROC_SUBTYPE_IS_* value, 1 to 4. Entry 0 stands in for PROC_SUBTYPE_UNKNOWN (-1).
     */
    public static final String PROC_SUBTYPE_DESCRIPTION[] = new String[] {
            "Unknown processor subtype",    // position 0
            "Pentium",      // position 1
            "Pentium II",     // position 2
            "Pentium III",
            "Pentium IV"
        };
    /**
     * Query the plugin to determine whether this produces files of a
     * class that our plugin can at least attempt to
     * open for display.
     *
     * @param filename, the name of the file/dump we're asked to
     * work out whether we can try to recognize.
     * @return true if we will try work with it
     */
    public static Boolean isSupportedSource(String filename) {
    	// Always false. Because this is static it cannot be overridden; a subclass's own
    	// isSupportedSource hides it, and the class named in the call decides which one runs. A
    	// new Boolean is created on each call, so compare results with equals or booleanValue, not
    	// ==.
    	return new Boolean(false);
    }

    /**
     * Get the address spaces defined for this dump.
     *
     * @return array of DvAddressSpace containing addressSpace definitions
     */
    public abstract DvAddressSpace[] getAddressSpaces();

    /**
     * Get the current address space defined for this dump.
     *
     * @return one DvAddressSpace containing currentAddressSpace definitions
     */
    public abstract DvAddressSpace getCurrentAddressSpace();


    /**
     * Get the architecture of the dump
     *
     * @return an int containing the architecture, should be one of the defined values
     */
    public abstract int getArchitecture();

    /**
     * Get the system type to which the dump pertains
     *
     * @return an int containing the system, should be one of the defined values
     */
    public abstract int getSystemType();

    /**
     * Get the subsystem type to which the dump pertains
     *
     * @return an int containing the subsystem, should be one of the defined values
     */
    public abstract int getSubSystemType();

    /**
     * Get the processor type to which the dump pertains
     *
     * @return an int containing the processor, should be one of the defined values
     */
    public abstract int getProcessor();

    /**
     * Get the processor subtype to which the dump pertains
     *
     * @return an int representing the subtype, should be one of the defined values
     */
    public abstract int getProcessorSubType();

    /**
     * Get the current processor for this dump
     * 
     * @return int containing current processor. 
     */
    public abstract int getCurrentProcessor();
    
    /**
     * Get the number of processors
     * 
     * @return Number of processors
     */
    public abstract int getProcessorCount();
    
    
    byte[] getMetaData() {
        // By default there is no metadata and null is returned.
        return null;
    }
}
