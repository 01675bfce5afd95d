package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;

/**
 * Runs a query and hands its open result to a transformer, closing it afterwards.
 */
public class SDQueryExecutor {
	private SDQueryExecutor() {
	}

	public interface SDDataSetTransformer<T> {
		T transform(DataSet data);
	}

	public static <T> T execQuery(SelectQuery query, SDDataSetTransformer<T> transformer) throws Exception {
		try (Connection connection = RelationalAPI.getInstance().getConnection(); DataSet data = RelationalAPI.getInstance().executeQuery(query, connection)) {
			return transformer.transform(data);
		}
	}
}
