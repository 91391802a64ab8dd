package com.caltelix.msg.cache;

import java.util.Comparator;

/**
 * A CommonCache's settings: its size bound, a name for the log, and the eviction order (one of
 * FIFOComparator, LFUComparator, LRUComparator: the first entry is evicted first).
 */
public class CacheConfig {
	/**
	 * All fields are final, so a config never changes after construction.
	 */
	private final String mCacheDesc;
	private final int mMaxSize;
	/**
	 * Raw Comparator, so the entry type is not checked here.
	 */
	private final Comparator mAlgorithmComparator;

	public CacheConfig(String cacheDesc, int maxSize, Comparator algorithmComparator) {
		mCacheDesc = cacheDesc;
		mMaxSize = maxSize;
		mAlgorithmComparator = algorithmComparator;
	}

	public int getMaxSize() {
		return mMaxSize;
	}

	public String getCacheDesc() {
		return mCacheDesc;
	}

	public Comparator getAlgorithmComparator() {
		return mAlgorithmComparator;
	}
}
