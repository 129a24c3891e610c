package com.ibm.dtfj.sov.utils;

/**
 * Where the dump readers put the files they extract or generate.
 */
public class TempResource {
	public static final String tempDirPath = System.getProperty("java.io.tmpdir");
}
