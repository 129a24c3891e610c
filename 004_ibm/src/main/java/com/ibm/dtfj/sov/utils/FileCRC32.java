package com.ibm.dtfj.sov.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * CRC-32 of a file, or of its first bytes.
 */
public class FileCRC32 extends CRC32 {

	public FileCRC32(File file) throws IOException {
		this(file, Long.MAX_VALUE);
	}

	public FileCRC32(File file, long howMuch) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[4096];
			int n;
			while (howMuch > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, howMuch))) > 0) {
				update(buffer, 0, n);
				howMuch -= n;
			}
		} finally {
			in.close();
		}
	}
}
