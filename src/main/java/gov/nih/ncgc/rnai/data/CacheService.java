package gov.nih.ncgc.rnai.data;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

/**
 * Named in-memory caches of the process, kept by ehcache's shared CacheManager, so every
 * CacheService sees the same entries.
 */
public class CacheService {
    private final CacheManager manager = CacheManager.create();

    /**
     * The cache of that name, made with the default settings when it does not exist yet.
     */
    public Cache getCache(String name) {
        manager.addCacheIfAbsent(name);
        return manager.getCache(name);
    }

    /**
     * The value stored under key, or null when there is none.
     */
    public Object getCacheValue(Cache cache, Object key) {
        Element e = cache.get(key);
        return e == null ? null : e.getObjectValue();
    }
}
