/*
 * Ranks cache entries by last access time for CommonCache's TreeSet, so the first element is the
 * one evicted. compareKeys supplies the key order that this class and LFUComparator fall back on
 * when their main figure ties.
 */
package com.caltelix.msg.cache;

import java.util.Comparator;

/**
 * Orders entries least recently accessed first; ties are broken by key.
 */
public class LRUComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		CacheObject co1 = (CacheObject) o1;
		CacheObject co2 = (CacheObject) o2;
		long co1Id = 0;
		long co2Id = 0;
		if (co1.getObjectKey() instanceof Long
				&& co2.getObjectKey() instanceof Long) {
			co1Id = (Long) co1.getObjectKey();
			co2Id = (Long) co2.getObjectKey();
		}
		// Equal access times fall back to a key ordering so distinct entries stay distinct in a TreeSet.
		if (co1.getLastAccessTime() == co2.getLastAccessTime() && co1Id == co2Id)
			return compareKeys(co1.getObjectKey(), co2.getObjectKey());
		// This is reached only when the times differ or the Long keys differ; with equal times,
		// keys 5 and 9 give -1.
		return (co1.getLastAccessTime() < co2.getLastAccessTime() ? -1 : (co1.getLastAccessTime() == co2.getLastAccessTime() ? (co1Id < co2Id ? -1 : (co1Id == co2Id ? 0 : 1))
				: 1));
	}

	/**
	 * Gives 0 only for equal or identical keys, and null sorts first. Otherwise it tries natural
	 * order for same-class Comparables, then hash codes, then class names, then toString text.
	 */
	static int compareKeys(Object k1, Object k2) {
		if (k1 == k2 || (k1 != null && k1.equals(k2)))
			return 0;
		if (k1 == null || k2 == null)
			return k1 == null ? -1 : 1;
		if (k1 instanceof Comparable && k1.getClass() == k2.getClass())
			return ((Comparable) k1).compareTo(k2);
		int h1 = k1.hashCode();
		int h2 = k2.hashCode();
		if (h1 != h2)
			return h1 < h2 ? -1 : 1;
		int c = k1.getClass().getName().compareTo(k2.getClass().getName());
		return c != 0 ? c : k1.toString().compareTo(k2.toString());
	}
 
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		return obj instanceof LRUComparator;
	}
}
