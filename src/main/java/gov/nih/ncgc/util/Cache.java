package gov.nih.ncgc.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map bounded to MAX_SIZE entries that drops the least recently used entry when it is full.
 * get and put both count as a use. Safe for use from several threads.
 */
public class Cache<K,V> {
    public static final int MAX_SIZE = 100;

    private Map<K,V> map = new LinkedHashMap<K,V> (16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry (Map.Entry<K,V> eldest) {
            return size() > MAX_SIZE;
        }
    };

    public Cache () {
    }

    public synchronized V get (Object key) {
        return map.get(key);
    }

    public synchronized V put (K key, V value) {
        return map.put(key, value);
    }

    public synchronized void clear () {
        map.clear();
    }
}
