package com.adventnet.servicedesk.asset.util;

import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

/**
 * The common attachments of the accounts, kept in the cache per account.
 */
public class MSPAssetAttachmentUtil {
	private static final String CACHE_KEY = "ACCOUNT_ATTACHMENTS";
	private static final List<String> TABLES = Arrays.asList("AccountAttachments", "Attachment");
	private static final MSPAssetAttachmentUtil UTIL = new MSPAssetAttachmentUtil();

	private MSPAssetAttachmentUtil() {
	}

	public static MSPAssetAttachmentUtil getInstance() {
		return UTIL;
	}

	/** The account's attachments (shared with the cache: not to be changed). */
	public JSONArray getAccountAttachments(Long accountId) throws Exception {
		JSONArray attachments = (JSONArray) CacheUtil.getFromCache(CACHE_KEY, accountId, TABLES, false);
		if (attachments == null) {
			NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo("/" + Entity.getByName("account").getPluralName() + "/" + accountId + "/attachments");
			attachments = navigationInfo.getEntity().getHandler().list(navigationInfo, null);
			CacheUtil.addToCache(CACHE_KEY, accountId, attachments, TABLES);
		}
		return attachments;
	}

	/** Drops the cached attachments of every account. */
	public void deleteAccountAttachmentCache() {
		CacheUtil.removeFromCache(CACHE_KEY);
	}
}
