package com.calvodex.servicedesk;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/** Adds a row of column, value pairs; its generated keys are filled in. */
public final class TestRows {
	private TestRows() {
	}

	public static Row add(String table, Object... columnsAndValues) throws Exception {
		DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row(table);
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		dataObject.addRow(row);
		ResourcesUtil.getInstance().add(dataObject);
		return row;
	}
}
