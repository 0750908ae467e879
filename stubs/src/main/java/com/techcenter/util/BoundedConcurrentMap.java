package com.techcenter.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in: a small working replacement for the bounded map that the sliding window extends.
 * No registry serves the original, and it is not this library's own code; it is written here
 * from its callers in SendController.
 *
 * At most {@code bound} entries are held: put blocks while the map is full and wakes when a
 * remove frees room. getMap() is a concurrent map, so callers may iterate it while removing.
 */
public class BoundedConcurrentMap<K, V> {
    private final int bound;

    private final ConcurrentHashMap<K, V> map = new ConcurrentHashMap<K, V>();

    public BoundedConcurrentMap(int bound) {
        this.bound = bound;
    }

    public synchronized V put(K key, V value) throws InterruptedException {
        while (map.size() >= bound) {
            wait();
        }
        return map.put(key, value);
    }

    public V get(K key) {
        return map.get(key);
    }

    public synchronized V remove(K key) {
        V value = map.remove(key);
        if (value != null) {
            notifyAll();
        }
        return value;
    }

    public Map<K, V> getMap() {
        return map;
    }
}
