package com.ibm.jvm.dump;

/**
 * A class that is used to define a set of eyecatchers used to identify
 * SDFF sections.
 */

public class SdffConstants {

    /** Index to section type: SDFF Head */
    public static int SEGMENT_SdffHead = 0;

    /** Index to section type: DUMP PARTITION HEADER */
    public static int SEGMENT_Sdffprth = 1;

    /** Index to section type: MEMORY MAP */
    public static int SEGMENT_Sdffmmap = 2;

    /** Index to section type: MEMORY */
    public static int SEGMENT_Sdffmem    = 3;

    /** Eyecatcher: SDFF Head eyecatcher */
    public static String SEGMENT_Eye_SdffHead =  "SDFFHEAD";

    /** Eyecatcher: DUMP PARTITION HEADER */
    public static String SEGMENT_Eye_SdffPrth =  "SDFFPRTH";

    /** Eyecatcher: MEMORY MAP header */
    public static String SEGMENT_Eye_SdffMmem =  "SDFFMMAP";

    /** Eyecatcher: MEMORY */
    public static String SEGMENT_Eye_SdffMem  =  "SDFFMEM ";

    /** Eyecatcher: METADATA */
    public static String SEGMENT_Eye_SdffMeta  = "METADATA";

    /** Eyecatcher: ADDRESS SPACE */
    public static String SEGMENT_Eye_SdffAs    = "ADDRSPC ";

    /** Eyecatcher: PROCESS */
    public static String SEGMENT_Eye_SdffProc  = "PROCESS ";

    /** Eyecatcher: THREAD */
    public static String SEGMENT_Eye_SdffThread = "THREAD  ";

    /** Eyecatcher: ENVDATA */
    public static String SEGMENT_Eye_SdffEnvData = "ENVDATA ";

    /** Eyecatcher: LOADED MODULES */
    public static String SEGMENT_Eye_SdffLoaded = "LOADED  ";

    /** Eyecatcher: JSTACKTR (single stack frame) section */
    public static String SEGMENT_Eye_SdffJstackTr = "JSTACKTR";

    /** Eyecatcher: REGISTER section */
    public static String SEGMENT_Eye_SdffRegister = "REGISTER";

    /** Version 1.0.0 */
    public static int VERSION1_0_0         = 100;

};
