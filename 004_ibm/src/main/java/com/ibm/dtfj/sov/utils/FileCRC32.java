/*
 * Computes the CRC-32 of a file while it is being constructed. The whole file is read, or only its
 * first max bytes, and the value is then kept for getValue.
 */
package com.ibm.dtfj.sov.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * CRC-32 of a file's contents, or of its first max bytes.
 */
public class FileCRC32 {
	private final CRC32 crc = new CRC32();

	public FileCRC32(File file) throws IOException {
		this(file, Long.MAX_VALUE);
	}

	public FileCRC32(File file, long max) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[8192];
			long left = max;
			int n;
			// Reads at most 8192 bytes or the remaining count, so max 100 stops after 100 bytes.
			// The loop ends early at end of file.
			while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
				crc.update(buf, 0, n);
				left -= n;
			}
		}
	}

	public long getValue() {
		return crc.getValue();
	}
}
