package com.ibm.dtfj.sov.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * A random access file over an extracted temporary file, which is deleted when the VM exits.
 */
public class TempRandomAccessFile extends RandomAccessFile {
	public TempRandomAccessFile(String path, String mode) throws FileNotFoundException {
		super(path, mode);
		new File(path).deleteOnExit();
	}
}
