package com.adventnet.servicedesk.util;

import com.adventnet.mspdesk.cache.util.MSPCacheUtil;

import java.util.List;

/**
 * Cache entries tied to tables, optionally split by a sub key (the LRU forms behave the same).
 * Each entry is dropped when one of its tables changes.
 */
public class CacheUtil {
	private CacheUtil() {
	}

	public static Object getFromCache(String key) {
		return MSPCacheUtil.getFromCache(key);
	}

	public static void addToCache(String key, Object value, List tableNames) {
		MSPCacheUtil.addToCache(key, value, tableNames);
	}

	public static Object getFromCache(String key, Object subKey, List tableNames, boolean isCloneNeeded) {
		return MSPCacheUtil.getFromCache(key + "#" + subKey);
	}

	public static void addToCache(String key, Object subKey, Object value, List tableNames) {
		MSPCacheUtil.addToCache(key + "#" + subKey, value, tableNames);
	}

	public static Object getFromLRUCache(String key, Object subKey) {
		return MSPCacheUtil.getFromCache(key + "#" + subKey);
	}

	public static void addToLRUCache(String key, Object subKey, Object value, List tableNames) {
		MSPCacheUtil.addToCache(key + "#" + subKey, value, tableNames);
	}

	/** Drops the entry of the key and those of all its sub keys. */
	public static void removeFromCache(String key) {
		MSPCacheUtil.removeFromCache(key);
	}
}
