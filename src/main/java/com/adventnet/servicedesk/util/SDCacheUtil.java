package com.adventnet.servicedesk.util;

import java.util.List;

/**
 * Cache entries of the help desk, each dropped when one of its tables changes.
 */
public class SDCacheUtil {
	private SDCacheUtil() {
	}

	public static void addToCache(String key, Object value, List tableNames) {
		CacheUtil.addToCache(key, value, tableNames);
	}
}
