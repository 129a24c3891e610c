/*
 * Base type for a loaded dump. It fixes integer codes for the operating system, OS release,
 * architecture, processor and Intel processor model, each paired with a description array for
 * reports. Reading address spaces and platform values is left to subclasses. The hooks for
 * metadata, C typedefs and the DvRas object return null unless a subclass overrides them, and
 * getSuffix returns "1" by default.
 */
package com.ibm.jvm.dump.format;

public abstract class DvDump {
  
  //==================================
  // Systems description (used for reporting).
  //==================================
  public final static int SYSTEM_IS_UNKNOWN               = -1;
  public final static int SYSTEM_IS_WINDOWS               = 1;
  public final static int SYSTEM_IS_AIX                   = 2;
  public final static int SYSTEM_IS_LINUX                 = 3;
  public final static int SYSTEM_IS_OS390                 = 4;

  // Default is Unknown.
  public final static String[] SYSTEM_DESCRIPTION = {
    "!!!Unknown System!!!",                             // (-1 index offset)
    "Windows",
    "AIX",
    "Linux",
    "OS390",
  };
  
  
  //=======================================
  // Subsystem types (windows, aix etc..)
  //=======================================
  public final static int SUBSYS_IS_UNKNOWN  = -1;
  public final static int SUBSYS_WINNT       = 1;
  public final static int SUBSYS_WIN2000     = 2;
  public final static int SUBSYS_WIN95       = 3;
  public final static int SUBSYS_WIN98       = 4;
  public final static int SUBSYS_WINME       = 5;
  public final static int SUBSYS_WINXP       = 6;
  public final static int SUBSYS_AIX51       = 7;
  public final static int SUBSYS_AIX52       = 8;
  public final static int SUBSYS_REDHAT      = 9;
  public final static int SUBSYS_SUSE        = 10;
  public final static int SUBSYS_OS390       = 11;
  public final static int SUBSYS_AIX433      = 12;
  public final static int SUBSYS_AIX53       = 13;

  /**
   * Fourteen entries cover indexes 0 to 13, and each SUBSYS code from 1 to 13 is its own index.
   * For example SUBSYS_AIX433 (12) gives "AIX 4.3.3 or above", although the codes are not in
   * release order.
   */
  public final static String[] SUBSYS_DESCRIPTION = { 
    "!!!Unknown SubSystem!!!",                        // (-1 index offset)
    "Windows NT",
    "Windows 2000",
    "Windows 95",
    "Windows 98",
    "Windows ME",
    "Windows XP",
    "AIX 5.1",
    "AIX 5.2",
    "REDHAT",
    "SUSE",
    "OS 390",
    "AIX 4.3.3 or above",
    "AIX 5.3",
  };
  
  
  //========================
  // Architecture bit-flags.
  //========================
  public final static int ARCHITECTURE_IS_UNKNOWN          = -1;
  public final static int ARCHITECTURE_IS_32BIT            = 1;
  public final static int ARCHITECTURE_IS_64BIT            = 2;
  public final static int ARCHITECTURE_IS_BIGENDIAN        = 4;             // most sig byte first
  public final static int ARCHITECTURE_IS_LITTLEENDIAN     = 8;             // least sig byte first

  // Default is Unknown.
  public final static String[] ARCHITECTURE_DESCRIPTION = {
    "Unknown or invalid Architecture",                  // Unknown or invalid (lots of possible combinations of Big/Little/32/64)
    "32 bit - Unknown endianess",                       // 32
    "64 bit - Unknown endianess",                       // 64
    "Ambiguous architecture value",                     // 64+32  
    "Big Endian - Unknown bitness",                     // Big Endian
    "32 bit - Big Endian",                              // 32+Big
    "64 bit - Big Endian",                              // 64+Big
    "Big Endian - ambiguous bitness",                   // 64+32+Big
    "Little Endian - Unknown bitness",                  // Little Endian
    "32 bit - Little Endian",                           // 32+Little
    "64 bit - Little Endian"                            // 64+Little
  };
  
  
  //=====================
  // Processor constants
  //=====================
  public final static int PROCESSOR_IS_UNKNOWN  = -1;
  public final static int PROCESSOR_IS_INTEL    = 1;
  public final static int PROCESSOR_IS_PPC      = 2;

  // Default is Unknown.
  public final static String[] PROCESSOR_DESCRIPTION = { 
    "Unknown processor",                                // (-1 index offset)
    "Intel processor",
    "Motorola Power PC",
  };
  
  
  //========================
  // Intel Sub-types
  //========================
  public final static int PROC_SUBTYPE_UNKNOWN          = -1;
  public final static int PROC_SUBTYPE_IS_PENTIUM       = 1;
  public final static int PROC_SUBTYPE_IS_PENTIUM2      = 2;
  public final static int PROC_SUBTYPE_IS_PENTIUM3      = 3;
  public final static int PROC_SUBTYPE_IS_PENTIUM4      = 4;

  /**
   * Codes 1 to 4 index directly, so PROC_SUBTYPE_IS_PENTIUM3 (3) gives "Pentium III".
   */
  public final static String[] PROC_SUBTYPE_DESCRIPTION   = { 
    "Unknown processor subtype",                        // (-1 index offset)
    "Pentium",
    "Pentium II",
    "Pentium III",
    "Pentium IV",
  };

  /**
   * Returns false for any source. Because the method is static, a subclass hides it rather than
   * overriding it, so a subclass's own answer is reached only through that subclass's name.
   */
  public static Boolean isSupportedSource(String theDumpSource) {
    return new Boolean(false);
  }
  
  public abstract DvAddressSpace[] getAddressSpaces();
  public abstract DvAddressSpace getCurrentAddressSpace();
  public abstract int getArchitecture();
  public abstract int getSystemType();
  public abstract int getSubSystemType();
  public abstract int getProcessor();
  public abstract int getProcessorSubType();
  public abstract int getCurrentProcessor();
  public abstract int getProcessorCount();
  public byte[] getMetaData(){ return null;}
  public byte[] getCTypedefs(){ return null;}
  public DvRas getRas() {return null;}
  
  public String getSuffix() { return new String("1");};
}
