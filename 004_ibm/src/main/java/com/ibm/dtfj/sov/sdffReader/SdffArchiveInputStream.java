package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.sov.utils.FileCRC32;
import com.ibm.dtfj.sov.utils.Trace;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Input stream for an SDFF Archive.
 * <p>
 * The format of the SDFF archive is a Java JAR, with manifest. The manifest entries are described in SdffArchive.
 * Each SDFF archive will have an SDFF header created for it (the raw data for which is in the first jar entry).
 * The second jar entry is the original core file. The rest of the entries are the libraries, if any.
 * Note that any subdirectory information for such libraries is lost - we just extract a sequence of libraries
 * by name only. That does mean that there could be a name clash when all the library names are flattened into
 * a single directory.
 * <p>
 * <b>Sample usage of class:</b> <code>SdffArchiveInputStream sz = new SdffArchiveInputStream(sdffArchive);</code>
 * <p>
 * Here sdffArchive is a File.
 */

public class SdffArchiveInputStream {

	/**
	 * The JAR input stream within this Jar
	 */
	private JarInputStream jarIn;

	/**
	 * The name of the sdff header extracted from the Jar (no directory info)
	 */
	private String extractSdffHeaderName;

	/**
	 * The name of the original core file extracted from the Jar (no directory info)
	 */
	private String extractOriginalDumpName;

	/**
	 * The full directory and name of the sdff header extracted from the Jar
	 */
	private String extractSdffHeaderPath;

	/**
	 * The full directory and name of the original dump extracted from the Jar
	 */
	private String extractOriginalDumpPath;

	/**
	 * The expected checksum values in the manifest (set in constructor)
	 */

	private long sdffHeaderCrc32FromManifest;
	private long originalDumpCrc32FromManifest;

	/**
	 * The names of the sdff header and original dump files in the archive
	 * (set in constructor)
	 */
	private String sdffHeaderNameFromManifest;
	private String originalDumpNameFromManifest;

	/**
	 * The sdff format version. FORMAT_ARCHIVE_V1 indicates the first version
	 */
	private int newSdffFormatVersion;

	/**
	 * Constructor
	 * 
	 * @param SDFFFile - the file containing the SDFF Archive
	 * @throws IOException If there's an underlying i/o error
	 */
	public SdffArchiveInputStream(File SDFFFile) throws IOException {
		// Opens the archive, checks the manifest and the first two entries, then reopens the file
		// so that extractHeader starts again from the first entry. Every failure ends in an
		// exception, so a constructed instance always has both extract names set.
		Trace.writeToTrace("Entry to SdffArchiveInputStream constructor ("
				+ SDFFFile + ")");
		jarIn = null;

		/*
		 * Open the input sdff file as a Jar
		 */
		jarIn = new JarInputStream(new FileInputStream(SDFFFile));
		boolean checked = false;
		try {

		Trace.writeToTrace("SdffArchiveInputStream opened Jar, getting manifest ("
				+ SDFFFile + ")");
		/*
		 * Read the manifest, and check it's valid
		 */
		Manifest jarManifest = jarIn.getManifest();

		Trace.writeToTrace("SdffArchiveInputStream got manifest (" + SDFFFile
				+ ")");

		if (jarManifest == null) {
			throw new IOException(
					"File does not have a JAR manifest. This cannot be a valid SDFF file.");
		}

		Attributes jarManifestMainAttributes = jarManifest.getMainAttributes();

		// The manifest version must be exactly "1"; any other value rejects the file.
		String newSdffVersion = jarManifestMainAttributes
				.getValue(Attributes.Name.MANIFEST_VERSION);
		if (!newSdffVersion.equals("1")) {
			Trace.writeToTrace("SdffArchiveInputStream: sdff manifest version is "
					+ newSdffVersion + " but should be " + "1");
			throw new IOException("sdff manifest version is " + newSdffVersion
					+ " but should be " + "1");
		}
		Trace.writeToTrace("SdffArchiveInputStream manifest version OK for ("
				+ SDFFFile + ")");

		String newSdffVendor = jarManifestMainAttributes
				.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
		// The vendor must match this exact string, compared case-sensitively.
		if (!newSdffVendor.equals("IBM JTC (Hursley Park, UK)")) {
			Trace.writeToTrace("SdffArchiveInputStream:sdff manifest vendor is "
					+ newSdffVendor + " but should be "
					+ "IBM JTC (Hursley Park, UK)");
			throw new IOException("sdff manifest vendor is " + newSdffVendor
					+ " but should be " + "IBM JTC (Hursley Park, UK)");
		}
		Trace.writeToTrace("SdffArchiveInputStream manifest vendor OK for ("
				+ SDFFFile + ")");

		// This must be set before any SdffArchiveData is built, because that parser reads it to
		// decide whether a size token follows the checksum. A non-numeric value throws
		// NumberFormatException.
		newSdffFormatVersion = Integer
				.parseInt(jarManifestMainAttributes
						.getValue(SdffArchive.FORMAT_VERSION));
		if (newSdffFormatVersion != SdffConstants.FORMAT_ARCHIVE_V1
				&& newSdffFormatVersion != SdffConstants.FORMAT_ARCHIVE_V2) {
			Trace.writeToTrace("SdffArchiveInputStream:sdff format version is "
					+ newSdffFormatVersion + " but should be " + 1 + "or" + 2);
			throw new RuntimeException("sdff format version is "
					+ newSdffFormatVersion + " but should be " + 1 + "or" + 2);
		}

		Trace.writeToTrace("SdffArchiveInputStream format version OK for ("
				+ SDFFFile + ")");

		/*
		 * Get the information on the files in the manifest
		 */
		sdffHeaderNameFromManifest = jarManifestMainAttributes
				.getValue(SdffArchive.SDFF_HEADER_NAME);

		// The manifest CRCs are decimal longs and are later compared with the value computed in
		// checkExtractedFile.
		sdffHeaderCrc32FromManifest = Long.parseLong(jarManifestMainAttributes
				.getValue(SdffArchive.SDFF_HEADER_CRC32));

		originalDumpNameFromManifest = jarManifestMainAttributes
				.getValue(SdffArchive.ORIGINAL_DUMP_NAME);

		originalDumpCrc32FromManifest = Long.parseLong(jarManifestMainAttributes
				.getValue(SdffArchive.ORIGINAL_DUMP_CRC32));

		/*
		 * Get the first jar entry, which should be the sdffheader, and
		 * check that it is.
		 */
		JarEntry currentJarEntry;
		SdffArchiveData sda = null;
		// Anything thrown while reading the first entry, including runtime errors from parsing the
		// extra data, is rewrapped as an IOException with the original as its cause.
		try {

			Trace.writeToTrace("SdffArchiveInputStream getting SDFF header ("
					+ SDFFFile + ")");

			currentJarEntry = jarIn.getNextJarEntry();

			/*
			 * If there are no more jar entries the file is bad
			 */
			if (currentJarEntry == null) {
				throw new IOException("Missing a jar entry for sdff header.");
			}

			// Kept so that getDumpTimestamp can tell whether the dump entry has a time of its own.
			headerTimestamp = currentJarEntry.getTime();

			/*
			 * Get the 'extra data' from the entry, this tells us what
			 * the contents are
			 */
			byte[] extra = currentJarEntry.getExtra();

			if (extra == null) {
				throw new IOException(
						"Couldn't retrieve extra jar entry data for sdff header");
			}


			// Extra data is '/'-separated text: content type, CRC and, in format V2, size. For
			// example "SDFF Header/305419896/2048".
			sda = new SdffArchiveData(new String(extra));


			if (sda.contentType == null
					|| !sda.contentType.equals("SDFF Header")) {
				Trace.writeToTrace("SdffArchiveInputStream:Did not find an sdff header");
				throw new IOException("Did not find an sdff header");
			}

			/*
			 * Set the name of the sdffheader which will be extracted from this stream.
			 */
			File sdffHeader = new File(currentJarEntry.getName());
			// Only the base name is kept, so any directory prefix in the entry name is dropped
			// before the manifest comparison.
			extractSdffHeaderName = sdffHeader.getName();

		} catch (Throwable e) {

			Trace.writeToTrace("SdffArchiveInputStream didn't get header for ("
					+ SDFFFile + ")" + " expected content type '"
					+ "SDFF Header" + "'" + " but found '"
					+ (sda != null ? sda.contentType : "SDDArchiveData null")
					+ "'");

			IOException ioe = new IOException("Didn't get header for ("
					+ SDFFFile + ")");
			ioe.initCause(e);
			throw ioe;
		}

		// The raw base name is compared here, before normalize replaces any characters.
		if (!extractSdffHeaderName.equals(sdffHeaderNameFromManifest)) {
			Trace.writeToTrace("SdffArchiveInputStream - Sdff header name "
					+ extractSdffHeaderName + " differs from that in the "
					+ "manifest " + sdffHeaderNameFromManifest);
			throw new IOException("Corrupted Sdff Archive " + "- invalid sdff header name");
		}

		/*
		 * Normalize the name for use in the filesystem
		 */

		extractSdffHeaderName = normalize(extractSdffHeaderName);

		/*
		 * Get the second jar entry, which should be the original dump
		 * and check that it is.
		 */
		try {

			Trace.writeToTrace("SdffArchiveInputStream getting original dump ("
					+ SDFFFile + ")");

			currentJarEntry = jarIn.getNextJarEntry();

			dumpTimestamp = currentJarEntry.getTime();
			
			sda = new SdffArchiveData(new String(currentJarEntry.getExtra()));

			if (sda.contentType == null
					|| !sda.contentType.equals("Original Dump")) {
				Trace.writeToTrace("SdffArchiveInputStream:Did not find the original dump");
				throw new IOException("Did not find the original dump");
			}

			File originalDump = new File(currentJarEntry.getName());
			extractOriginalDumpName = originalDump.getName();

		} catch (Throwable e) {

			e.printStackTrace();
			Trace.writeToTrace("SdffArchiveInputStream didn't get original dump for ("
					+ SDFFFile + ")" + " expected content type '"
					+ "Original Dump" + "'" + " but found '"
					+ sda.contentType + "'");

			throw new IOException(e.toString());
		}

		if (!extractOriginalDumpName.equals(originalDumpNameFromManifest)) {
			Trace.writeToTrace("SdffArchiveInputStream - original dump name "
					+ extractOriginalDumpName + " differs from that in the "
					+ "manifest " + originalDumpNameFromManifest);
			throw new IOException("Corrupted Sdff Archive - invalid original dump name");
		}

		/*
		 * Normalize the name for use in the filesystem
		 */
		extractOriginalDumpName = normalize(extractOriginalDumpName);
		checked = true;
		} finally {
			if (!checked) {
				close();
			}
		}

		// The first two entries have already been consumed and a JarInputStream cannot rewind, so
		// the file is closed and opened again.
		close();

		/*
		 * Re-open input, so that we can use it for the extraction later
		 */
		jarIn = new JarInputStream(new FileInputStream(SDFFFile));

	}

	/*
	 * Replace bad filename characters with underscores
	 */
	private String normalize(String fileName) {
		// Each of ) ? < > \ / " : | becomes '_', so "core:1?.dmp" becomes "core_1_.dmp". The
		// argument itself is returned when nothing was replaced.
		StringBuffer normalizedName = new StringBuffer(fileName);
		char[] badChar = ")?<>\\/\":|".toCharArray();
		boolean swapped = false;
		for (int i = 0; i < normalizedName.length(); i++) {
			for (int j = 0; j < badChar.length; j++) {
				if (normalizedName.charAt(i) == badChar[j]) {
					normalizedName.setCharAt(i, '_');
					swapped = true;
					break;
				}
			}
		}

		if (swapped) {
			System.err.println("WARNING: filename \"" + fileName
					+ "\" contains bad characters and has been " + "transformed to \"" + normalizedName.toString() + "\"");
			return normalizedName.toString();

		}
		return fileName;
	}

	/**
	 * Extract a sdff header, optional dump and optional libs into a directory
	 * <ul>
	 * <li>Read in the sdffheader, checking the checksum</li>
	 * <li>read in the original dump, checking the checksum</li>
	 * <li>read in the libraries</li>
	 * </ul>
	 * 
	 * @throws IOException - if there is a checksum mismatch (possible other reasons).
	 */
	public SdffArchiveInputStream(String SDFFFile) throws IOException {
		this(new File(SDFFFile));
	}

	/**
	 * Extracts the header, and the dump when asked, into the current directory.
	 */
	public void extractHeader(boolean andDump) throws IOException {
		extractHeader(andDump, false, ".");
	}

	public void extractHeader(boolean andDump, boolean andLibs, String extractDir) throws IOException {


		/*
		 * Get the first jar entry, which is the sdffheader
		 */

		JarEntry currentJarEntry = jarIn.getNextJarEntry();
		// Entries are read in archive order from the reopened stream. A second call would carry on
		// from where the first stopped rather than from the header. The header is always
		// extracted, checked against the manifest CRC.
		SdffArchiveData sda = new SdffArchiveData(new String(currentJarEntry
				.getExtra()));

		/*
		 * Set up the path of the header within the extract directory
		 */

		extractSdffHeaderPath = extractDir + File.separator
				+ extractSdffHeaderName;


		/*
		 * Copy the entry, then check the checksum
		 */
		checkedExtractFile(extractSdffHeaderPath, sdffHeaderCrc32FromManifest,
				sda.size, true);


		/*
		 * Get the second jar entry, which is the original dump
		 */
		if (andDump) {
			// The dump entry is consumed here only when andDump is set. Otherwise the library loop
			// meets it and skips it, because its type is not "Library".
			currentJarEntry = jarIn.getNextJarEntry();
			sda = new SdffArchiveData(new String(currentJarEntry.getExtra()));

			extractOriginalDumpPath = extractDir + File.separator
					+ extractOriginalDumpName;

			/*
			 * Copy entry, then check it
			 */
			checkedExtractFile(extractOriginalDumpPath,
					originalDumpCrc32FromManifest, sda.size, true);

		}

		/*
		 * Get subsequent entries - they are all the libraries.
		 * Entries that are not libraries are skipped.
		 */
		if (andLibs) {
			Trace.writeToTrace("SdffArchiveInputStream: Extracting libraries to " + extractDir);
			// Library entries carry their own CRC and size in the extra data, not in the manifest.
			// getNextJarEntry skips any unread bytes of the previous entry, so skipped or
			// unextracted entries need no draining.
			while ((currentJarEntry = jarIn.getNextJarEntry()) != null) {

				sda = new SdffArchiveData(new String(currentJarEntry.getExtra()));

				// Only the base name is used, so entries cannot be written outside extractDir
				String libName = extractDir + File.separator + new File(currentJarEntry.getName()).getName();
				if (sda.contentType.equals("Library")) {
					checkedExtractFile(libName, sda.crc, sda.size, true);
				}
			}
		}
	}

	/*
	 * This class is used to inspect the extra data that is associated with
	 * each entry in the archive.
	 */
	private class SdffArchiveData {
		/**
		 * The 'contentType' of the file
		 */
		String contentType;
		/**
		 * The expected checksum of the file
		 */
		long crc;
		/**
		 * The expected size of the file
		 */
		long size;

		/**
		 * Constructor
		 * 
		 * @param extraData - the 'extra data' associated with the jar entry
		 */
		SdffArchiveData(String extraData) {
			StringTokenizer st = new StringTokenizer(extraData, "/");
			contentType = st.nextToken(); // Content type
			String crcAsString = st.nextToken(); // Checksum
			crc = Long.parseLong(crcAsString);
			// This reads the outer instance's format version, which the constructor sets before
			// any entry is parsed. A V1 entry has two tokens and its size stays 0. A V2 entry
			// needs three, and too few throw NoSuchElementException.
			if (getNewSdffFormatVersion() == 1) {
				size = 0;
			} else {
				String sizeAsString = st.nextToken(); // size as a string
				size = Long.parseLong(sizeAsString);

			}

		}

	}

	/**
	 * Used both as the read buffer length and as the output stream's buffer size.
	 */
	static int BUFFER_SIZE = 32768;

	/*
	 * Extract the file from the inputstream, then check that the checksum matches
	 */
	private void checkedExtractFile(String fileName, long expectedChecksum,
			long expectedSize, boolean force)
			throws IOException {

		Trace.writeToTrace("SdffArchiveInputStream.checkedExtractFile "
				+ " File is " + fileName + " expectedChecksum is "
				+ expectedChecksum + " (0x"
				+ Long.toHexString(expectedChecksum) + ")" + " expectedSize is " + expectedSize);

		// An existing file that already passes the checks is kept and its entry is left unread. A
		// failing file is overwritten only when force is set; otherwise an IOException is raised.
		// Every call in this class passes true.
		File extractFile = new File(fileName);

		if (!extractFile.exists()) {

			doExtract(extractFile, expectedChecksum, expectedSize);

		} else {

			try {

				checkExtractedFile(extractFile, expectedChecksum, expectedSize);

				Trace.writeToTrace(extractFile.getPath()
						+ " already exists with " + "correct checksum and size - "
						+ "will not extract");

			} catch (IOException e) {
				if (force) {
					Trace.writeToTrace(extractFile.getPath()
							+ " already exists but with the wrong "
							+ "checksum or size - "
							+ "as force is set, will extract over it"

					);
					doExtract(extractFile, expectedChecksum, expectedSize);
				} else {
					Trace.writeToTrace(extractFile.getPath()
							+ " already exists but with the wrong "
							+ "checksum or size - "
							+ "cannot extract without force option"

					);

					throw new IOException(extractFile.getPath()
							+ " already exists but with the wrong "
							+ "checksum or size - "
							+ "cannot extract without force option");
				}
			}
		}
	}

	/*
	 * Extract a file
	 */
	private void doExtract(File extractFile, long expectedChecksum, long expectedSize) throws IOException {


		byte[] buf = new byte[BUFFER_SIZE];

		/*
		 * Create the file
		 */
		BufferedOutputStream os = null;

		// FileOutputStream truncates an existing file.
		os = new BufferedOutputStream(new FileOutputStream(extractFile), buf.length);
		/*
		 * Copy the entry until the expected size has been reached
		 */
		int len;
		long currentSize = 0;

		try {			
			// Copying stops when the entry ends (read returns -1) or at the first read after
			// expectedSize bytes have been written; a size of 0 (format V1) sets no limit. The
			// last buffer written may take the count past expectedSize.
			while ((len = jarIn.read(buf, 0, buf.length)) != -1) {
				if (expectedSize != 0 && currentSize >= expectedSize) {
					break;
				}
				os.write(buf, 0, len);
				currentSize += len;
			}
		} catch (IOException e) {
			Trace.writeToTrace("SdffArchiveInputStream.doExtract: "  + e);
			e.printStackTrace();

		}

		try {
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		} 

		// This runs after close, so all buffered data is on disk when the file is read back.
		checkExtractedFile(extractFile, expectedChecksum, expectedSize);

	}

	private void checkExtractedFile(File extractFile, long expectedChecksum, long expectedSize)
			throws IOException {

		long theChecksum;
		/*
		 * In V1 format the whole file is checksummed. Otherwise the size is
		 * checked and only the first SdffConstants.HOW_MUCH_TO_CHECKSUM bytes
		 * are checksummed.
		 */
		if(newSdffFormatVersion == SdffConstants.FORMAT_ARCHIVE_V1) {
			// In V1 the CRC covers every byte of the file.
			FileCRC32 tmpCksum = new FileCRC32(extractFile);		
			theChecksum = tmpCksum.getValue();
		} else {
			// In V2 a 10,000,000-byte dump must be exactly that long, and only its first 4096
			// bytes go into the CRC. The length check is what catches truncation beyond that
			// point.
			if(extractFile.length() != expectedSize) {
				Trace.writeToTrace("SdffArchiveInputStream.doExtract: " 
						+ "Length for "
						+ extractFile.getName()
						+ " is "
						+ extractFile.length()
						+ " but was expected to be " + expectedSize );
				throw new IOException("SdffArchiveInputStream.doExtract: " 
						+ "Length for "
						+ extractFile.getName()
						+ " is "
						+ extractFile.length()
						+ " but was expected to be " + expectedSize );
				
			}
			FileCRC32 tmpCksum = new FileCRC32(extractFile, SdffConstants.HOW_MUCH_TO_CHECKSUM);		
			theChecksum = tmpCksum.getValue();
		}

		/*
		 * Check that it matches the expected checksum
		 */
		if (theChecksum != expectedChecksum) {
			Trace.writeToTrace("SdffArchiveInputStream.doExtract: " 
					+ "Checksum for "
					+ extractFile.getName()
					+ " is calculated as "
					+ theChecksum
					+ " but was expected to be " + expectedChecksum );
			throw new IOException("SdffArchiveInputStream.doExtract: " 
					+ "Checksum for "
					+ extractFile.getName()
					+ " is calculated as "
					+ theChecksum
					+ " but was expected to be " + expectedChecksum );
		}
	}

	/**
	 * Close the input stream
	 */
	public void close() {
		try {
			jarIn.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return Returns the extractSdffHeaderName.
	 */
	public String getExtractSdffHeaderName() {
		return extractSdffHeaderName;
	}

	/** 
	 * @return Returns the extractOriginalDumpName.
	 */
	public String getExtractOriginalDumpName() {
		return extractOriginalDumpName;
	}

	/** 
	 * @return Returns the extractSdffHeaderPath.
	 */
	public String getExtractSdffHeaderPath() {
		return extractSdffHeaderPath;
	}

	/** 
	 * @return Returns the extractOriginalDumpPath.
	 */
	public String getExtractOriginalDumpPath() {
		return extractOriginalDumpPath;
	}

	/**
	 * @return sdff format version
	 */
	int getNewSdffFormatVersion() {
		return newSdffFormatVersion;
	}
	
	
	/*
	 * Creation time of original dump
	 */
	private long dumpTimestamp = -1;
	
	/*
	 * Creation time of header
	 */
	private long headerTimestamp = -1;
	
	/**
	 * Return the dump creation timestamp
	 * @return the dump timestamp or -1 if not available
	 */
	long getDumpTimestamp() {
		// ZipEntry.getTime gives -1 when an entry has no time, so -1 can also be returned that
		// way.
		if(headerTimestamp != dumpTimestamp) {
			return dumpTimestamp;
		} else {
			/*
			 * Same time as the header, so the dump's own date is not known
			 */
			return -1;
		}
	}
}
