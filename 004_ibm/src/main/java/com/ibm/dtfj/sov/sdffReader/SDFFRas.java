/*
 * Reads a Ras section from the dump file at a given offset. It reads the section length, then the
 * optional trailing metadata, which it prints, and then four longs 32 bytes in that fill the
 * inherited Ras fields.
 */
package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.sov.java.Ras;
import com.ibm.dtfj.sov.utils.Trace;

import java.io.IOException;
import java.io.RandomAccessFile;

public class SDFFRas extends Ras {

	byte metadata[];
	public SDFFRas(long offset, RandomAccessFile sdffHeaderFile) throws IOException {
		Trace.writeToTrace("Entry to SDFFRas:loadFromFile...");
		long offset_in_file = offset;
		sdffHeaderFile.seek(offset_in_file);
		long length = sdffHeaderFile.readLong();
		sdffHeaderFile.skipBytes(8);
		// the last word of the section holds the size of the metadata that precedes it
		sdffHeaderFile.seek(offset_in_file + length - 8);
		long metadata_offset = sdffHeaderFile.readLong();
		// A size of -1 means there is no metadata. Any other size must fit before the last word;
		// for example, a length of 96 allows at most 88 bytes.
		if(-1 != metadata_offset){
			if(metadata_offset < 0 || metadata_offset > length - 8 || metadata_offset > Integer.MAX_VALUE) {
				throw new IOException("Metadata size " + metadata_offset + " exceeds the Ras section");
			}
			metadata = new byte[(int) metadata_offset];
			sdffHeaderFile.seek(offset_in_file + length - 8 - metadata_offset);
			sdffHeaderFile.read(metadata);
			String s = new String( metadata);
			System.out.println("jstackmd:" + s);
		}
		
		// The four values sit at a fixed position 32 bytes into the section, whether or not there
		// is metadata.
		sdffHeaderFile.seek(offset_in_file+32);
		hpiRas = sdffHeaderFile.readLong();
		jvmRas = sdffHeaderFile.readLong();
		typedefs = sdffHeaderFile.readLong();
		typedefsLen = sdffHeaderFile.readLong();		
		Trace.writeToTrace("Exit from SDFFRas constructor");
	}
}
