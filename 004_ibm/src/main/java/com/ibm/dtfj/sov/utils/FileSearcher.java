package com.ibm.dtfj.sov.utils;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Finds byte patterns in a file.
 */
public class FileSearcher {
	/**
	 * Returns the first offset at or after from, on a multiple of step from it, where pattern
	 * starts and ends before to; -1 if there is none or the file cannot be read.
	 */
	public static long findNextInFile(RandomAccessFile raf, byte[] pattern, long from, long to, int step) {
		try {
			long end = Math.min(to, raf.length());
			byte[] buf = new byte[pattern.length];
			for (long at = from; at + pattern.length <= end; at += step) {
				raf.seek(at);
				raf.readFully(buf);
				if (java.util.Arrays.equals(buf, pattern)) {
					return at;
				}
			}
		} catch (IOException e) {
			// not found
		}
		return -1;
	}
}
