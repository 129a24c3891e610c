/*
 * Holds the fixed 32-byte header that starts an SDFF section: length, type, eye-catcher and
 * version. A header is either built from a type and version for writing through printSdff, or
 * parsed from raw bytes. checkMatch then confirms that the parsed type agrees with the
 * eye-catcher.
 */
package com.ibm.dtfj.sov.sdffReader;

import java.io.ByteArrayInputStream;
import java.io.DataOutput;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Standard header of an SDFF section
 */
public class SdffStd {
	public long sectionLen;
	public long sectionType;
	public byte sectionEye[] = new byte[8];
	public long sectionVer;

	/**
	 * Get the length of this "structure"
	 */
	public static long getSize() {
		// Four 8-byte fields: two longs, the 8-byte eye-catcher and one more long, so 8 + 8 + 8 +
		// 8 = 32.
		return 32;
	}

	public SdffStd(final long type, final long ver) {
		String SEGMENT_EYECATCHER[] = {
				com.ibm.dtfj.sov.sdffReader.SdffConstants.SEGMENT_Eye_SdffHead,
				com.ibm.dtfj.sov.sdffReader.SdffConstants.SEGMENT_Eye_SdffPrth,
				com.ibm.dtfj.sov.sdffReader.SdffConstants.SEGMENT_Eye_SdffMmem,
				com.ibm.dtfj.sov.sdffReader.SdffConstants.SEGMENT_Eye_SdffMem,
				com.ibm.dtfj.sov.sdffReader.SdffConstants.SEGMENT_Eye_SdffRas };

		sectionType = type;

		// A type outside 0 to 4 throws ArrayIndexOutOfBoundsException. sectionLen stays 0 here.
		sectionEye = SEGMENT_EYECATCHER[(int) type].getBytes();

		sectionVer = ver;
	}

	/**
	 * Reads big-endian in field order. An array shorter than 32 bytes ends in EOFException.
	 */
	public SdffStd(final byte b[]) throws IOException {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(b);
		DataInputStream dataStream = new DataInputStream(byteStream);

		sectionLen = dataStream.readLong();
		sectionType = dataStream.readLong();
		dataStream.readFully(sectionEye);
		sectionVer = dataStream.readLong();
	}

	/**
	 * Writes the header in the order the byte[] constructor reads it. The length is written as it
	 * stands; writers fill it in once the section is complete.
	 */
	public void printSdff(DataOutput out) throws IOException {
		out.writeLong(sectionLen);
		out.writeLong(sectionType);
		out.write(sectionEye);
		out.writeLong(sectionVer);
	}

	/**
	 * Only the five segment eye-catchers pass. Any other eye-catcher, or a type that disagrees
	 * with its eye-catcher, returns false.
	 */
	public boolean checkMatch() {
		boolean matched = true;

		String eye = new String(sectionEye);
		if (eye.equals(com.ibm.dtfj.sov.sdffReader.SdffConstants.SEGMENT_Eye_SdffHead)) {
			// The long type is cast to int before comparing, so only its low 32 bits count.
			if ( (int) sectionType != com.ibm.dtfj.sov.sdffReader.SdffConstants.SEGMENT_SdffHead) {
				matched = false;
			}
		} else if (eye.equals(com.ibm.dtfj.sov.sdffReader.SdffConstants.SEGMENT_Eye_SdffPrth)) {
			if ( (int) sectionType != com.ibm.dtfj.sov.sdffReader.SdffConstants.SEGMENT_Sdffprth) {
				matched = false;
			}
		} else if (eye.equals(com.ibm.dtfj.sov.sdffReader.SdffConstants.SEGMENT_Eye_SdffMmem)) {
			if ( (int) sectionType != com.ibm.dtfj.sov.sdffReader.SdffConstants.SEGMENT_Sdffmmap) {
				matched = false;
			}
		} else if (eye.equals(com.ibm.dtfj.sov.sdffReader.SdffConstants.SEGMENT_Eye_SdffMem)) {
			if ( (int) sectionType != com.ibm.dtfj.sov.sdffReader.SdffConstants.SEGMENT_Sdffmem) {
				matched = false;
			}
		} else if (eye.equals(com.ibm.dtfj.sov.sdffReader.SdffConstants.SEGMENT_Eye_SdffRas)) {
			if ( (int) sectionType != com.ibm.dtfj.sov.sdffReader.SdffConstants.SEGMENT_SdffRas) {
				matched = false;
			}
		} else {
			matched = false;
		}
		return matched;
	}
}
