package com.caltelix.msg.cache;

import java.util.Comparator;

/**
 * Orders entries oldest created first; ties fall back to Long keys, or to the keys' natural order
 * when both are Comparable of the same class.
 */
public class FIFOComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		CacheObject co1 = (CacheObject) o1;
		CacheObject co2 = (CacheObject) o2;

		long co1Id = 0;
		long co2Id = 0;
		if (co1.getObjectKey() instanceof Long
				&& co2.getObjectKey() instanceof Long) {
			co1Id = (Long) (co1.getObjectKey());
			co2Id = (Long) (co2.getObjectKey());
		} else if (co1.getCreateTime() == co2.getCreateTime()
				&& co1.getObjectKey() instanceof Comparable
				&& co2.getObjectKey() instanceof Comparable
				&& co1.getObjectKey().getClass() == co2.getObjectKey().getClass()) {
			return ((Comparable) co1.getObjectKey()).compareTo(co2.getObjectKey());
		}

		// Equal creation times with keys that are neither Long nor mutually Comparable compare
		// as 0, so a TreeSet treats the two entries as one.
		return (co1.getCreateTime() < co2.getCreateTime() ? -1 : (co1.getCreateTime() == co2.getCreateTime() ? (co1Id < co2Id ? -1 : (co1Id == co2Id ? 0 : 1)) : 1));
	}

	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		return obj instanceof FIFOComparator;
	}
}
