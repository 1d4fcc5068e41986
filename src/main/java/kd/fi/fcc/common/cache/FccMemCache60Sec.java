/*
 * A cache in this process whose entries are gone 60 seconds after they were put.
 */
package kd.fi.fcc.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FccMemCache60Sec {

    private static final long TTL_MILLIS = 60_000L;

    /**
     * 缓存值及其过期时刻
     */
    private static final Map<Object, Object[]> CACHE = new ConcurrentHashMap<>();

    private FccMemCache60Sec() {
    }

    /**
     * 取缓存值; 不存在或已过期时返回 null
     */
    public static Object get(Object key) {
        Object[] entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() >= (Long) entry[1]) {
            CACHE.remove(key, entry);
            return null;
        }
        return entry[0];
    }

    public static void put(Object key, Object value) {
        CACHE.put(key, new Object[] { value, System.currentTimeMillis() + TTL_MILLIS });
    }
}
