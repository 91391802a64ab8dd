/*
 * Bounded cache that indexes each entry three ways: a Hashtable from key to entry, a TreeSet
 * ordered by the configured comparator whose first element is the next to evict, and a HashSet of
 * the bare values. put evicts from the front of the TreeSet until there is room and then calls
 * add, which keeps all three structures in step. get moves a hit to its new sorted position.
 * setCacheConfig has to run before put, get or remove, because those read the config and the
 * statistics object it creates.
 */
package com.caltelix.msg.cache;

import android.util.Log;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.TreeSet;

public class CommonCache<E> {
	private TreeSet<CacheObject<E>> mSortedSet = new TreeSet<CacheObject<E>>();
	private Hashtable<Object, CacheObject<E>> mCacheTable = new Hashtable<Object, CacheObject<E>>();
	private HashSet<E> mCacheValuesSet = new HashSet<E>();
	private CacheConfig mCacheConfig;// 缓存策略及模式等信息
	private CacheInfoImpl mCacheInfo;// 缓存统计信息

	public synchronized void put(Object objKey, E object) {
		if (objKey == null)
			throw new NullPointerException("objKey is null");
		if (object != null) {
			if (mSortedSet.size() > 0) {
				// With a max size of 3 and 3 entries, one pass removes the first entry and leaves
				// 2, and the new entry brings the count back to 3.
				if (mSortedSet.size() >= mCacheConfig.getMaxSize()) {
					while (mSortedSet.size() >= mCacheConfig.getMaxSize()) {
						if (mSortedSet.first() != null) {
							remove(mSortedSet.first().getObjectKey());
						}
					}
				}
			}
			CacheObject<E> cacheObject = new CacheObject<E>(objKey, object);
			add(cacheObject);
			mCacheInfo.incPut();
		}
	}

	public synchronized E get(Object objKey) {
		if (objKey == null)
			throw new NullPointerException("objKey is null");
		CacheObject<E> cacheObject = getCacheObject(objKey);
		Log.d("CommonCache", mCacheConfig.getCacheDesc() + " get key :" + objKey
				+ "  Object:" + cacheObject);
		Log.d("CommonCache",
				mCacheConfig.getCacheDesc() + " mSortedSet.size() :"
						+ mSortedSet.size());
		if (cacheObject != null) {
			// An entry found by key but absent from the sorted set returns null and counts neither
			// a hit nor a miss.
			if (mSortedSet.contains(cacheObject)) {
				// The entry is taken out before its statistics change because the TreeSet finds it
				// through the comparator; updating it in place would leave it at a stale position.
				mSortedSet.remove(cacheObject);
				cacheObject.updateStatistics();
				mSortedSet.add(cacheObject);
				mCacheInfo.incHits();
				return cacheObject.getObject();
			}
		} else {
			mCacheInfo.incMisses();
		}
		return null;
	}

	public synchronized void remove(Object objKey) {
		if (objKey == null)
			throw new NullPointerException("objKey is null");
		CacheObject<E> cacheObject = mCacheTable.remove(objKey);
		Log.d("CommonCache", mCacheConfig.getCacheDesc() + " remove key :"
				+ objKey + "  Object:" + cacheObject);
		if (cacheObject != null) {
			mCacheValuesSet.remove(cacheObject.getObject());
			mSortedSet.remove(cacheObject);
		}
		// This is counted even when the key was not present.
		mCacheInfo.incRemove();
	}

	/**
	 * A key already present replaces the entry in the table, the sorted set and the value set.
	 */
	public synchronized void add(CacheObject<E> cacheObject) {
		if (cacheObject != null) {
			CacheObject<E> old = mCacheTable.put(cacheObject.getObjectKey(), cacheObject);
			if (old != null) {
				mSortedSet.remove(old);
				mCacheValuesSet.remove(old.getObject());
			}
			mSortedSet.add(cacheObject);
			mCacheValuesSet.add(cacheObject.getObject());
			Log.d("CommonCache", mCacheConfig.getCacheDesc() + " put Object:"
					+ cacheObject);
			Log.d("CommonCache", mCacheConfig.getCacheDesc()
					+ " mSortedSet.first() :" + mSortedSet.first());
		}
	}

	// TODO:ConcurrentModificationException
	public HashSet<E> values() {
		// Returns the live backing set, not a copy.
		return mCacheValuesSet;
	}

	public int size() {
		return mSortedSet.size();
	}

	public synchronized void clear() {
		mCacheTable.clear();
		mCacheValuesSet.clear();
		mSortedSet.clear();
	}

	public synchronized void setCacheConfig(CacheConfig config) {
		if (config == null)
			throw new NullPointerException("config is null");
		mCacheConfig = config;
		mSortedSet = new TreeSet<CacheObject<E>>(
				mCacheConfig.getAlgorithmComparator());
		mCacheInfo = new CacheInfoImpl();
	}

	private CacheObject<E> getCacheObject(Object objKey) {
		return mCacheTable.get(objKey);
	}

	private class CacheInfoImpl {
		private long _hit;
		private long _miss;
		private long _put;
		private long _remove;

		synchronized void incHits() {
			_hit++;
		}

		synchronized void incMisses() {
			_miss++;
		}

		synchronized void incPut() {
			_put++;
		}

		synchronized void incRemove() {
			_remove++;
		}

		public String toString() {
			return mCacheConfig.getCacheDesc() + " hit:" + _hit + " miss:"
					+ _miss;
		}
	}
}
