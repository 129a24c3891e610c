/*
 * Stand-in for the plug-in host's cache entry of serialised objects (the host is not served). The
 * cached file is a Java serialisation stream of the entry's etag (a String) then its Object[]; an
 * entry whose etag differs from the one asked for is stale and gives no objects.
 */
package com.ibm.java.diagnostics.core.cache.entry;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class SerialisedObjectCacheEntry {
	private final String etag;
	private final ClassLoader loader;
	private Object[] objects;

	public SerialisedObjectCacheEntry(String etag, ClassLoader loader) {
		this.etag = etag;
		this.loader = loader;
	}

	/** Reads a cached file; classes are resolved through this entry's class loader. */
	public void read(InputStream in) throws IOException {
		ObjectInputStream objectIn = new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				return Class.forName(desc.getName(), false, loader);
			}
		};
		try {
			if (etag.equals(objectIn.readObject())) {
				objects = (Object[]) objectIn.readObject();
			}
		} catch (ClassNotFoundException | ClassCastException e) {
			objects = null;
		}
	}

	/** The cached objects, or null when nothing current was cached. */
	public Object[] getObjects() {
		return objects;
	}
}
