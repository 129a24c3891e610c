/* Stand-in for the plug-in host's result cache (the host is not served): one named cache; see CacheManager. */
package com.ibm.java.diagnostics.core.cache;

import com.ibm.java.diagnostics.core.cache.entry.SerialisedObjectCacheEntry;

public interface ICacheInstance {
	/** Fills entry from the cached file of this key; a missing file leaves entry empty. */
	void load(String key, SerialisedObjectCacheEntry entry);
}
