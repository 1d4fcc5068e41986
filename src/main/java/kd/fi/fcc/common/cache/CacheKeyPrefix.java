/*
 * Prefixes that keep the cache keys of different kinds of data apart.
 */
package kd.fi.fcc.common.cache;

public enum CacheKeyPrefix {
    /**
     * 结账方案
     */
    CHECKOUT_PLAN
}
