/*
 * Wraps one cached value with its key and the usage figures the cache's comparators sort on:
 * creation time, access count and last access time, all stamped from the system clock. The access
 * count starts at 1 for a new entry.
 */
package com.caltelix.msg.cache;

public class CacheObject<E> {
	protected Object mObjKey;
	protected E mObject;
	private long mCreateTime;
	private long mAccessCount;
	private long mLastAccessTime;
	private int mObjectSize; // TODO:现在不支持

	CacheObject(Object objKey, E object) {
		mObjKey = objKey;
		mObject = object;
		mCreateTime = System.currentTimeMillis();
		mAccessCount = 1;
		mLastAccessTime = mCreateTime;
		mObjectSize = 0;
	}

	Object getObjectKey() {
		return mObjKey;
	}

	E getObject() {
		return mObject;
	}

	long getAccessCount() {
		return mAccessCount;
	}

	long getCreateTime() {
		return mCreateTime;
	}

	long getLastAccessTime() {
		return mLastAccessTime;
	}

	/**
	 * This changes the fields a sorted set orders by, so CommonCache takes the entry out of its
	 * TreeSet before calling this and puts it back after.
	 */
	void updateStatistics() {
		++mAccessCount;
		mLastAccessTime = System.currentTimeMillis();
	}

	public String toString() {
		return " objKey:" + mObjKey + " createTime:" + mCreateTime
				+ " lastAccess:" + mLastAccessTime + " accessCount:"
				+ mAccessCount + " size:" + mObjectSize + " object:" + mObject;
	}
}
