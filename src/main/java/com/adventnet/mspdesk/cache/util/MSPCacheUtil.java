package com.adventnet.mspdesk.cache.util;

import com.adventnet.persistence.DataAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Application-wide cache. Each entry names the tables it was built from and is dropped as soon as
 * a write changes one of them.
 */
public class MSPCacheUtil {
	private static final Map<String, Object> CACHE = new ConcurrentHashMap<String, Object>();
	private static final Map<String, List<String>> TABLES = new ConcurrentHashMap<String, List<String>>();

	static {
		DataAccess.addTableListener(MSPCacheUtil::tableChanged);
	}

	private MSPCacheUtil() {
	}

	public static Object getFromCache(String key) {
		return CACHE.get(key);
	}

	/** The tables and the flag only describe the entry; a changed table has already dropped it. */
	public static Object getFromCache(String key, List<String> tableNames, boolean isCloneNeeded) {
		return CACHE.get(key);
	}

	public static void addToCache(String key, Object value, List tableNames) {
		if (value == null) {
			return;
		}
		TABLES.put(key, new ArrayList<String>(tableNames));
		CACHE.put(key, value);
	}

	private static void tableChanged(String tableName) {
		for (Map.Entry<String, List<String>> entry : TABLES.entrySet()) {
			for (String table : entry.getValue()) {
				if (table.equalsIgnoreCase(tableName)) {
					CACHE.remove(entry.getKey());
					TABLES.remove(entry.getKey());
					break;
				}
			}
		}
	}

	/** Drops the entry of the key and the entries of its sub keys ("key#sub"). */
	public static void removeFromCache(String key) {
		for (String cached : CACHE.keySet()) {
			if (cached.equals(key) || cached.startsWith(key + "#")) {
				CACHE.remove(cached);
				TABLES.remove(cached);
			}
		}
	}
}
