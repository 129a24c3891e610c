package com.ibm.dtfj.sov.utils;

import java.io.File;

/**
 * A file of the given name in the temporary directory, deleted when the VM exits.
 */
public class TempFile extends File {
	public TempFile(String name) {
		super(TempResource.tempDirPath, name);
		deleteOnExit();
	}
}
