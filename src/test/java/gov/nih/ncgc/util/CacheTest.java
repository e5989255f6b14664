/*
 * Fills the cache to MAX_SIZE, reads one entry and adds one more to check which entry is dropped.
 */
package gov.nih.ncgc.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class CacheTest {
    @Test public void dropsTheLeastRecentlyUsedEntryWhenFull () {
        Cache<Integer, String> cache = new Cache<>();
        for (int i = 0; i < Cache.MAX_SIZE; ++i)
            cache.put(i, "v" + i);
        // Reading key 0 makes it the most recent, so the next put drops key 1, the oldest
        // untouched entry.
        cache.get(0);
        cache.put(-1, "new");
        assertEquals("v0", cache.get(0));
        assertNull(cache.get(1));
        assertEquals("new", cache.get(-1));
        cache.clear();
        assertNull(cache.get(0));
    }
}
