/*
 * A local cache key made of a prefix and its parts; two keys built from the same prefix and equal
 * parts are equal and hash alike.
 */
package kd.fi.fcc.common.cache;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class FccLocalCacheKey {

    private final CacheKeyPrefix prefix;

    private final List<Object> parts;

    private FccLocalCacheKey(CacheKeyPrefix prefix, Object... parts) {
        this.prefix = prefix;
        this.parts = Arrays.asList(parts);
    }

    public static FccLocalCacheKey getCacheKey(CacheKeyPrefix prefix, Object... parts) {
        return new FccLocalCacheKey(prefix, parts);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FccLocalCacheKey)) {
            return false;
        }
        FccLocalCacheKey other = (FccLocalCacheKey) o;
        return prefix == other.prefix && parts.equals(other.parts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prefix, parts);
    }
}
