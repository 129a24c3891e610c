package com.ibm.dtfj.sov.sdffReader;

/**
 * Names of the main manifest attributes of an SDFF archive, shared by its writer and
 * SdffArchiveInputStream.
 */
public class SdffArchive {
	/** Archive format version: SdffConstants.FORMAT_ARCHIVE_V1 or FORMAT_ARCHIVE_V2. */
	public static final String FORMAT_VERSION = "Sdff-Format-Version";
	/** Name of the SDFF header file, the first entry. */
	public static final String SDFF_HEADER_NAME = "Sdff-Header-Name";
	/** CRC-32 of the SDFF header file, in decimal. */
	public static final String SDFF_HEADER_CRC32 = "Sdff-Header-CRC32";
	/** Name of the original dump file, the second entry. */
	public static final String ORIGINAL_DUMP_NAME = "Original-Dump-Name";
	/** CRC-32 of the original dump file (V2: of its first HOW_MUCH_TO_CHECKSUM bytes), in decimal. */
	public static final String ORIGINAL_DUMP_CRC32 = "Original-Dump-CRC32";
}
