/*
 * Stand-in for the plug-in host's result cache (the host is not served). The cache lives in the
 * directory named by the system property diagnostics.cache.dir: cache NAME is its sub-directory
 * NAME, and an entry is the file named by its key there. Without that directory the cache is off.
 */
package com.ibm.java.diagnostics.core.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CacheManager {
	public static final String CACHE_DIR_PROPERTY = "diagnostics.cache.dir";

	public static boolean isCacheEnabled(String name) {
		String dir = System.getProperty(CACHE_DIR_PROPERTY);
		return dir != null && new File(dir).isDirectory();
	}

	public static ICacheInstance getCache(String name) {
		final File dir = new File(System.getProperty(CACHE_DIR_PROPERTY), name);
		return (key, entry) -> {
			File file = new File(dir, key);
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					entry.read(in);
				} catch (IOException e) {
					// an unreadable entry is a cache miss
				}
			}
		};
	}
}
