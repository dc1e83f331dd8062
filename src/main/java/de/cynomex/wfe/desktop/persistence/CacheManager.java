/*
 * Single key-value store for the whole process, reached through getInstance; the map is
 * thread-safe, so any thread may read or write it.
 */
package de.cynomex.wfe.desktop.persistence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide cache (e.g. portal login data)
 */
public class CacheManager {

	private static final CacheManager instance = new CacheManager();

	private final Map<String, Object> cache = new ConcurrentHashMap<>();

	public static CacheManager getInstance() {
		return instance;
	}

	public Object get(String key) {
		return cache.get(key);
	}

	public void put(String key, Object value) {
		// ConcurrentHashMap rejects null values, so storing null removes the key, and a later get
		// returns null.
		if (value == null) {
			cache.remove(key);
		} else {
			cache.put(key, value);
		}
	}
}
