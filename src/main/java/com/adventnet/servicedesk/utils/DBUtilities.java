/*
 * Reads one column from the rows a criteria selects, through DataAccessUtil, either as a single
 * value or as a Vector of every value, from one shared instance.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Vector;

/**
 * Single-column lookups.
 */
public class DBUtilities {
	private static DBUtilities util = new DBUtilities();

	private DBUtilities() {
	}

	public static DBUtilities getInstance() {
		return util;
	}

	/** The column of the first matching row, or null. */
	public Object getResultObject(String tableName, Criteria criteria, String columnName) throws Exception {
		DataObject dataObject = DataAccessUtil.getInstance().get(tableName, criteria);
		// With no matching row this gives null, which is passed on instead of reading a column.
		Row row = dataObject.getRow(tableName);
		return row == null ? null : row.get(columnName);
	}

	/** The column of every matching row. */
	public Vector getResultVector(String tableName, Criteria criteria, String columnName) throws Exception {
		Vector values = new Vector();
		Iterator rows = DataAccessUtil.getInstance().get(tableName, criteria).getRows(tableName);
		while (rows.hasNext()) {
			// Values keep the rows' order and may include nulls or duplicates, and no match gives
			// an empty Vector, not null.
			values.add(((Row) rows.next()).get(columnName));
		}
		return values;
	}
}
