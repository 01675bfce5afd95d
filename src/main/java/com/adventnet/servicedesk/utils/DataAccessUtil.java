/*
 * Thin wrapper over DataAccess static calls for reads, empty DataObject creation and criteria
 * deletes, with a protected constructor so ResourcesUtil can extend it with writes.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * Reads and deletes through the persistence layer.
 */
public class DataAccessUtil {
	private static DataAccessUtil util = new DataAccessUtil();

	protected DataAccessUtil() {
	}

	public static DataAccessUtil getInstance() {
		return util;
	}

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		return DataAccess.get(tableName, criteria);
	}

	public DataObject get(SelectQuery query) throws DataAccessException {
		return DataAccess.get(query);
	}

	public DataObject constructDataObject() {
		return DataAccess.constructDataObject();
	}

	/**
	 * Returns the number DataAccess reports for the delete, and a broad criteria removes every row
	 * it matches.
	 */
	public int delete(Criteria criteria) throws DataAccessException {
		return DataAccess.delete(criteria);
	}
}
