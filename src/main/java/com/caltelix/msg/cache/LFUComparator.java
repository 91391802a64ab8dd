package com.caltelix.msg.cache;

import java.util.Comparator;

/**
 * Orders entries least accessed first; ties use Long keys, else LRUComparator's key order.
 */
public class LFUComparator implements Comparator {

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
		// Equal access counts with non-Long keys are ordered by key, so distinct keys never
		// compare as 0.
		if (co1.getAccessCount() == co2.getAccessCount()
				&& !(co1.getObjectKey() instanceof Long && co2.getObjectKey() instanceof Long)) {
			return LRUComparator.compareKeys(co1.getObjectKey(), co2.getObjectKey());
		}
		return (co1.getAccessCount() < co2.getAccessCount() ? -1 : (co1
				.getAccessCount() == co2.getAccessCount() ? (co1Id < co2Id ? -1
				: (co1Id == co2Id ? 0 : 1))
				: 1));
	}

	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		return obj instanceof LFUComparator;
	}

}
