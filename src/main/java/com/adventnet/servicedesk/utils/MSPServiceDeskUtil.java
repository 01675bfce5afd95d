/*
 * Keeps one RecentItems row per user, item type and item id, stamped with its last access time:
 * the row is read by all three keys, created when missing or restamped when present, then written
 * back in one update.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * MSP parts of the help desk: the items a user opened recently.
 */
public class MSPServiceDeskUtil {
	private static MSPServiceDeskUtil util;

	protected MSPServiceDeskUtil() {
	}

	public static synchronized MSPServiceDeskUtil getInstance() {
		if (util == null) {
			util = new MSPServiceDeskUtil();
		}
		return util;
	}

	/** Puts the item at the top of the user's recent items (the latest access time). */
	public void updateRecentItemsList(Long itemId, String itemType, Long userId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("RecentItems", "USERID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("RecentItems", "ITEMTYPE"), itemType, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("RecentItems", "ITEMID"), itemId, QueryConstants.EQUAL));
		// A lookup that finds nothing still yields a DataObject, so the new row is added to it and
		// the same update call at the end saves both cases.
		DataObject items = DataAccessUtil.getInstance().get("RecentItems", criteria);
		Row row = items.getRow("RecentItems");
		if (row == null) {
			row = new Row("RecentItems");
			row.set("USERID", userId);
			row.set("ITEMTYPE", itemType);
			row.set("ITEMID", itemId);
			// Milliseconds since the epoch, so the most recent access has the largest value.
			row.set("ACCESSEDTIME", System.currentTimeMillis());
			items.addRow(row);
		} else {
			row.set("ACCESSEDTIME", System.currentTimeMillis());
			items.updateRow(row);
		}
		ResourcesUtil.getInstance().update(items);
	}
}
