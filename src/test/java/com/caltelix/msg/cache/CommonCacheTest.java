/*
 * Checks CommonCache with room for 2 entries and a FIFOComparator: a key put twice stays one
 * entry, and a new key then evicts the oldest one.
 */
package com.caltelix.msg.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.caltelix.msg.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class CommonCacheTest {
    @Test(timeout = 5000)
    public void aKeyPutAgainIsOneEntryAndEvictionGoesOn() {
        CommonCache<String> cache = new CommonCache<String>();
        cache.setCacheConfig(new CacheConfig("test", 2, new FIFOComparator()));
        cache.put(1L, "one");
        cache.put(1L, "one again");
        cache.put(2L, "two");
        assertEquals(2, cache.size());

        // Keys 1 and 2 fill the cache, so adding 3 drops key 1, which was put first, and keeps 3.
        cache.put(3L, "three");
        assertEquals(2, cache.size());
        assertNull(cache.get(1L));
        assertEquals("three", cache.get(3L));
    }
}
