package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Helpers of the handlers: criteria and the values of relationship fields.
 */
public class APIFrameworkUtil {
	private APIFrameworkUtil() {
	}

	/** Both criteria (AND); either may be null. */
	public static Criteria mergeCriteria(Criteria criteria, Criteria other) {
		return criteria == null ? other : criteria.and(other);
	}

	/**
	 * The id of the record that the value of a relationship field names, by its id or else by its
	 * name, among the related records that also match the criteria (when given). entityId is the
	 * record being changed (null on add). Refuses a value that names no such record.
	 */
	public static Long checkAllowedValueAndGetId(Entity entity, Field field, Long entityId, EntityBeanObject value, Criteria criteria) throws Exception {
		Entity related = field.getRelatedEntity();
		Criteria allowed = null;
		if (value.getId() != null) {
			allowed = new Criteria(Column.getColumn(related.getTableName(), related.getIdColumn()), value.getId(), QueryConstants.EQUAL);
		} else if (related.getNameColumn() != null && value.has("name")) {
			allowed = new Criteria(Column.getColumn(related.getTableName(), related.getNameColumn()), value.getString("name"), QueryConstants.EQUAL, false);
		}
		Object id = allowed == null ? null
				: DBUtilities.getInstance().getResultObject(related.getTableName(), mergeCriteria(allowed, criteria), related.getIdColumn());
		if (id == null) {
			throw new SDPAPIException("sdp.api.invalid.value", 4001, field.getName());
		}
		return (Long) id;
	}
}
