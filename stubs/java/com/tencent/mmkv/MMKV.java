/*
 * Stand-in for MMKV: the served library needs Android's native library, which cannot load on this
 * machine. A key-value store per id, kept in memory.
 */
package com.tencent.mmkv;

import java.util.HashMap;
import java.util.Map;

public class MMKV {

    private static final Map<String, MMKV> STORES = new HashMap<>();
    private final Map<String, String> values = new HashMap<>();

    /**
     * The mode is ignored, as nothing is written to disk here.
     */
    public static synchronized MMKV mmkvWithID(String id, int mode) {
        return STORES.computeIfAbsent(id, key -> new MMKV());
    }

    public synchronized void clearAll() {
        values.clear();
    }

    // Stores a string value.
    public synchronized boolean encode(String key, String value) {
        values.put(key, value);
        return true;
    }
}
