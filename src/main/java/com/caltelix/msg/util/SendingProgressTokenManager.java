/*
 * Keeps one process-wide map from any key to a long token; every access locks the class, and get
 * returns -1 for a key without a token.
 */
package com.caltelix.msg.util;

import java.util.HashMap;

public class SendingProgressTokenManager {
    // Token pool
    private static final HashMap<Object, Long> TOKEN_POOL =
        new HashMap<Object, Long>();

    public static synchronized long get(Object key) {
        Long token = TOKEN_POOL.get(key);
        return token != null ? (long)token : -1;
    }

    public static synchronized void put(Object key, long token) {
        TOKEN_POOL.put(key, token);
    }

    public static synchronized void remove(Object key) {
        TOKEN_POOL.remove(key);
    }
}
