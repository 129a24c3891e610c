/*
 * Two kinds of constants are kept here. The first is the section identity that SdffStd writes and
 * checks: a type number plus an 8-byte eye-catcher. The second is the file format numbers and
 * checksum limit that SdffArchiveInputStream uses to check an archive. The segment numbers and the
 * first five eye-catchers are linked by index through SdffStd. Renumbering or reordering them
 * changes which eye-catcher a section type gets.
 */
package com.ibm.dtfj.sov.sdffReader;

/**
 * Miscellaneous constants
 */
public class SdffConstants {
	/**
	 * Segment type numbers 0 to 4 are used directly as indexes into SdffStd's eye-catcher table,
	 * in this order, so each number must match the position of its eye-catcher there.
	 */
	public static int SEGMENT_SdffHead = 0;
	public static int SEGMENT_Sdffprth = 1;
	public static int SEGMENT_Sdffmmap = 2;
	public static int SEGMENT_Sdffmem = 3;
	public static int SEGMENT_SdffRas = 4;

	/**
	 * Every eye-catcher is exactly 8 bytes, the same size as SdffStd.sectionEye, so one fills that
	 * field with no padding.
	 */
	public static byte sdffhead[] = { 'S', 'D', 'F', 'F', 'H', 'E', 'A', 'D' };
	public static byte sdffprth[] = { 'S', 'D', 'F', 'F', 'P', 'R', 'T', 'H' };
	public static byte sdffmmem[] = { 'S', 'D', 'F', 'F', 'M', 'M', 'A', 'P' };
	public static byte sdffmem[] = { 'S', 'D', 'F', 'F', 'M', 'E', 'M', ' ' };
	public static byte sdffmeta[] = { 'S', 'D', 'F', 'F', 'M', 'A', 'T', 'A' };
	public static byte sdffas[] = { 'A', 'D', 'D', 'R', 'S', 'P', 'C', ' ' };
	public static byte sdffproc[] = { 'P', 'R', 'O', 'C', 'E', 'S', 'S', ' ' };
	public static byte sdffthread[] = { 'T', 'H', 'R', 'E', 'A', 'D', ' ', ' ' };
	public static byte sdffenv[] = { 'E', 'N', 'V', 'D', 'A', 'T', 'A', ' ' };
	public static byte sdffloaded[] = { 'L', 'O', 'A', 'D', 'E', 'D', ' ', ' ' };
	public static byte sdffjstack[] = { 'J', 'S', 'T', 'A', 'C', 'K', 'T', 'R' };
	public static byte sdffnstack[] = { 'N', 'S', 'T', 'A', 'C', 'K', 'T', 'R' };
	public static byte sdffregister[] = { 'R', 'E', 'G', 'I', 'S', 'T', 'E', 'R' };
	public static byte sdffras[] = { 'S', 'D', 'F', 'F', 'R', 'A', 'S', ' ' };

	/**
	 * The strings are built from the byte arrays and compared with new String(sectionEye) in
	 * SdffStd.checkMatch.
	 */
	public static String SEGMENT_Eye_SdffHead = new String(sdffhead);
	public static String SEGMENT_Eye_SdffPrth = new String(sdffprth);
	public static String SEGMENT_Eye_SdffMmem = new String(sdffmmem);
	public static String SEGMENT_Eye_SdffMem = new String(sdffmem);
	public static String SEGMENT_Eye_SdffMeta = new String(sdffmeta);
	public static String SEGMENT_Eye_SdffAs = new String(sdffas);
	public static String SEGMENT_Eye_SdffProc = new String(sdffproc);
	public static String SEGMENT_Eye_SdffThread = new String(sdffthread);
	public static String SEGMENT_Eye_SdffEnvData = new String(sdffenv);
	public static String SEGMENT_Eye_SdffLoaded = new String(sdffloaded);
	public static String SEGMENT_Eye_SdffJstackTr = new String(sdffjstack);
	public static String SEGMENT_Eye_SdffNstackTr = new String(sdffnstack);
	public static String SEGMENT_Eye_SdffRegister = new String(sdffregister);
	public static String SEGMENT_Eye_SdffRas = new String(sdffras);

	public static int VERSION1_0_0 = 100;

	/*
	 * Files are written in one of these formats:
	 * 
	 * Original format - single flat file.
	 */
	public final static int FORMAT_CLASSIC = 0;

	/*
	 * Jar file containing SDFF header data, original dump and (possibly)
	 * libraries first version
	 */
	public final static int FORMAT_ARCHIVE_V1 = 1;

	/*
	 * Subsequent archive version
	 */
	
	public final static int FORMAT_ARCHIVE_V2 = 2;

	/**
	 * The array is indexed by format number, so it needs one entry for each value from
	 * FORMAT_FIRST through FORMAT_LAST. Index 2 is the V2 archive.
	 */
	public static String[] FORMAT_DESCRIPTION = {
			"Original format - single flat file",
			"Jar file containing SDFF header data, original dump and (possibly) libraries",
			"Jar file containing SDFF header data, original dump and (possibly) libraries."
			+ " second version"
	};
	
	/**
	 * First and last allowed format
	 */
	public final static int FORMAT_FIRST = FORMAT_CLASSIC;
	/**
	 * The archive reader itself accepts only FORMAT_ARCHIVE_V1 and FORMAT_ARCHIVE_V2. In V1 the
	 * CRC covers the whole extracted file. In V2 the size is checked and then only the first
	 * HOW_MUCH_TO_CHECKSUM (4096) bytes are checksummed.
	 */
	public final static int FORMAT_LAST = FORMAT_ARCHIVE_V2;

	/**
	 * While checksumming the original dump, only checksum the first HOW_MUCH_TO_CHECKSUM bytes of it in order to reduce I/O.
	 */
	
	public final static int HOW_MUCH_TO_CHECKSUM = 4096; 
		
}
