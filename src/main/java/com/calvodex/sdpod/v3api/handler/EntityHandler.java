/*
 * Serves API calls on one configured entity. process checks the path and the user's rights, then
 * sends the call to a convenience operation or to get, getAll, add, update or delete. Reads select
 * the entity's table, left-joined with its side tables and restricted to the parent record of the
 * path. Each row becomes an EntityBeanObject whose relationships are {"id", "name"} references.
 * Writes convert input to column values, validate, and save through ResourcesUtil. After a write,
 * history rows are added for the record itself and for its nearest ancestor that keeps history.
 * The handler's only state is its entity.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.validator.util.MSPV3ValidationFWUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the calls on one entity from its configuration: reads, lists, adds, updates and deletes
 * its records (scoped to the parent record of the path), runs the configured validation rules,
 * keeps its history (its own changes, and those of its children's records) and answers the
 * "history" convenience operation. Handlers of particular entities extend it.
 */
public class EntityHandler {
	/**
	 * The entity whose configuration drives every query and check here; set once in the
	 * constructor.
	 */
	protected final Entity entity;

	public EntityHandler(Entity entity) {
		this.entity = entity;
	}

	/**
	 * Checks run in this order: parent in the path, authorization, convenience operation, then the
	 * allowed operation and the id shape. Each refusal is an SDPAPIException, which the servlet
	 * turns into an HTTP status.
	 */
	public APIResult process(APIRequest apiRequest) throws Exception {
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		// An entity configured with parents must be reached under one. A top-level path to it is
		// answered as not found (4007).
		if (entity.hasParents() && navigationInfo.getParentEntity() == null) {
			throw new SDPAPIException("sdp.api.invalid.url", 4007, null);
		}
		// skipAuthorization lets internal calls pass. The check is made on the entity and
		// operation alone, with no record loaded, hence the null bean.
		if (!apiRequest.skipAuthorization && !isAuthorized(new AuthInfo(entity, apiRequest.operation), null, apiRequest)) {
			throw new SDPAPIException("sdp.api.not.allowed", 4002, null);
		}
		// Convenience operations are dispatched before the allowed-operations list and the id rule
		// apply.
		if (apiRequest.convenienceOperationName != null) {
			return invokeConvenienceOperation(apiRequest);
		}
		// ADD and GET_ALL must come without an id, and GET, UPDATE and DELETE with one. For
		// example, a POST to a record's path or a DELETE without an id gives 4005.
		if (!entity.isOperationAllowed(apiRequest.operation)
				|| (apiRequest.entityId == null) != (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.GET_ALL)) {
			throw new SDPAPIException("sdp.api.unsupported.operation", 4005, null);
		}
		switch (apiRequest.operation) {
			case GET:
				return new APIResult(entity.getName(), get(apiRequest));
			case GET_ALL:
				return new APIResult(entity.getPluralName(), getAll(apiRequest));
			case ADD:
				return new APIResult(entity.getName(), add(apiRequest, inputBean(apiRequest)));
			case UPDATE:
				return new APIResult(entity.getName(), update(apiRequest, inputBean(apiRequest)));
			// Only DELETE reaches this branch. The reply has no data, just a success message
			// carrying the deleted id.
			default:
				APIResult result = new APIResult(entity.getName(), null);
				result.addMessage(2000, delete(apiRequest), null, apiRequest.entityId, false);
				return result;
		}
	}

	/** Technicians may do every operation, other users may read. */
	protected boolean isAuthorized(AuthInfo info, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
		// Reads are open to any user. For example, a PUT by a non-technician is refused with 4002,
		// but a GET by the same user passes.
		return info.originalEntityOperation == EntityOperation.GET || info.originalEntityOperation == EntityOperation.GET_ALL
				|| ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId);
	}

	protected APIResult invokeConvenienceOperation(APIRequest apiRequest) throws Exception {
		// Only a GET on one record of an entity with a history configuration is served here;
		// subclasses may override to add other operations.
		if ("history".equals(apiRequest.convenienceOperationName) && apiRequest.operation == EntityOperation.GET
				&& apiRequest.entityId != null && entity.getHistoryConfig() != null) {
			return new APIResult("history", getHistory(apiRequest));
		}
		throw new SDPAPIException("sdp.api.unsupported.operation", 4005, null);
	}

	private EntityBeanObject inputBean(APIRequest apiRequest) throws SDPAPIException {
		// The input is keyed by the entity name, e.g. {"note": {...}}. If it is missing, 4012
		// names the entity as the field.
		JSONObject input = apiRequest.inputData.getInputJSON().optJSONObject(entity.getName());
		if (input == null) {
			throw new SDPAPIException("sdp.api.input.missing", 4012, entity.getName());
		}
		return new EntityBeanObject(input);
	}

	// Reading

	private Set<String> sideTables() {
		// The set keeps each side table once, in field order, so each one is joined only once.
		Set<String> tables = new LinkedHashSet<String>();
		for (Field field : entity.getFields()) {
			if (field.isInSideTable()) {
				tables.add(field.getTableName());
			}
		}
		return tables;
	}

	/** The entity's records under the path's parent record that match the criteria, with their side tables. */
	protected SelectQueryImpl getSelectQuery(NavigationInfo navigationInfo, Criteria criteria) {
		String table = entity.getTableName();
		String[] id = {entity.getIdColumn()};
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		for (String sideTable : sideTables()) {
			// A left join keeps records that have no side-table row; their side fields read as
			// null. Both tables join on the same id column name.
			query.addJoin(new Join(table, sideTable, id, id, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn(sideTable, "*"));
		}
		// The link is null when the path has no parent, and then the query is not restricted.
		JSONObject link = entity.getParentLink(navigationInfo.getParentEntity());
		if (link != null) {
			// A link without "table" means the parent column lives in the entity's own table.
			String linkTable = link.optString("table", table);
			if (!linkTable.equals(table)) {
				// The inner join keeps only records that have a link row.
				query.addJoin(new Join(table, linkTable, id, id, Join.INNER_JOIN));
			}
			// The parent filter is merged with the caller's criteria. A record id that belongs to
			// another parent therefore matches nothing.
			criteria = APIFrameworkUtil.mergeCriteria(criteria,
					new Criteria(Column.getColumn(linkTable, link.getString("column")), navigationInfo.getParentId(), QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		// Sorting by id ascending keeps paged lists in a stable order.
		query.addSortColumn(new SortColumn(Column.getColumn(table, entity.getIdColumn()), true));
		return query;
	}

	/** The record of the path, with its side-table rows; refused when it is not under the parent record. */
	protected DataObject fetch(NavigationInfo navigationInfo) throws Exception {
		Criteria byId = new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), navigationInfo.getEntityId(), QueryConstants.EQUAL);
		DataObject dataObject = DataAccessUtil.getInstance().get(getSelectQuery(navigationInfo, byId));
		// An id that is missing and an id under another parent both end here as 4007.
		if (!dataObject.containsTable(entity.getTableName())) {
			throw new SDPAPIException("sdp.api.resource.notfound", 4007, null);
		}
		return dataObject;
	}

	public EntityBeanObject getBean(NavigationInfo navigationInfo) throws Exception {
		DataObject dataObject = fetch(navigationInfo);
		return toBean(dataObject, dataObject.getRow(entity.getTableName()));
	}

	/** The records under the path's parent record, in the range of the list_info. */
	public JSONArray list(NavigationInfo navigationInfo, ListInfo listInfo) throws Exception {
		SelectQueryImpl query = getSelectQuery(navigationInfo, null);
		if (listInfo != null) {
			// Without list_info values, ListInfo's defaults give a range starting at 1 with 100
			// rows.
			query.setRange(new Range(listInfo.getStartIndex(), listInfo.getRowCount()));
		}
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		JSONArray beans = new JSONArray();
		// Only the main table's rows are iterated; columnValue finds their side-table values.
		for (Iterator rows = dataObject.getRows(entity.getTableName()); rows.hasNext();) {
			beans.put(toBean(dataObject, (Row) rows.next()));
		}
		return beans;
	}

	protected EntityBeanObject get(APIRequest apiRequest) throws Exception {
		return getBean(apiRequest.navigationInfo);
	}

	protected JSONArray getAll(APIRequest apiRequest) throws Exception {
		return list(apiRequest.navigationInfo, apiRequest.getListInfo());
	}

	protected EntityBeanObject toBean(DataObject dataObject, Row row) throws Exception {
		EntityBeanObject bean = new EntityBeanObject();
		// Every bean carries "id", and every configured field is present; empty ones hold
		// JSONObject.NULL.
		Object id = row.get(entity.getIdColumn());
		bean.put("id", id);
		for (Field field : entity.getFields()) {
			Object value = columnValue(dataObject, row, field);
			// A stored relationship id is replaced by the referenced record's {"id", "name"}.
			if (value != null && field.isRelationship()) {
				value = reference(field.getRelatedEntity(), value);
			}
			bean.put(field.getName(), value == null ? JSONObject.NULL : value);
		}
		return bean;
	}

	/** A field's value in a record of its entity read with its side tables. */
	private static Object columnValue(DataObject dataObject, Row row, Field field) {
		// Fields of the main table are read straight from the row; with no row the value is null.
		if (row == null || !field.isInSideTable()) {
			return row == null ? null : row.get(field.getColumn());
		}
		String idColumn = field.getEntity().getIdColumn();
		// The side row is matched on the same id column name in the side table. A record without
		// one (kept by the left join) gives null.
		Criteria ofRecord = new Criteria(Column.getColumn(field.getTableName(), idColumn), row.get(idColumn), QueryConstants.EQUAL);
		Row sideRow = dataObject.getRow(field.getTableName(), ofRecord);
		return sideRow == null ? null : sideRow.get(field.getColumn());
	}

	/** {"id", "name"} of a record of another entity. */
	public static JSONObject reference(Entity related, Object id) throws Exception {
		JSONObject reference = new JSONObject().put("id", id);
		// The name is only looked up when the related entity has a name column; putOpt leaves
		// "name" out when it is null.
		if (related.getNameColumn() != null) {
			reference.putOpt("name", DBUtilities.getInstance().getResultObject(related.getTableName(),
					new Criteria(Column.getColumn(related.getTableName(), related.getIdColumn()), id, QueryConstants.EQUAL), related.getNameColumn()));
		}
		return reference;
	}

	// Writing

	/** The column value of an input value; a relationship takes the id of an existing record. */
	protected Object toColumnValue(Field field, Object value) throws Exception {
		// Both Java null and JSON null clear the column.
		if (value == null || JSONObject.NULL.equals(value)) {
			return null;
		}
		if (field.isRelationship()) {
			// A relationship accepts a bare id or an object with "id". For example, 42, "42" and
			// {"id": "42"} all give 42L.
			Object id = value instanceof JSONObject ? ((JSONObject) value).opt("id") : value;
			Entity related = field.getRelatedEntity();
			// The id must be 1 to 18 digits, so it fits a long, and must exist in the related
			// table. Otherwise the field fails with 4001. For example, "abc" or a 19-digit id is
			// refused without a query.
			if (id == null || !String.valueOf(id).matches("\\d{1,18}") || DBUtilities.getInstance().getResultObject(related.getTableName(),
					new Criteria(Column.getColumn(related.getTableName(), related.getIdColumn()), id, QueryConstants.EQUAL), related.getIdColumn()) == null) {
				throw new SDPAPIException("sdp.api.invalid.value", 4001, field.getName());
			}
			return Long.valueOf(String.valueOf(id));
		}
		try {
			// Other values are converted to the column's SQL type; a value that does not convert
			// fails the field with 4001.
			return RelationalAPI.convert(value, RelationalAPI.getInstance().getTableInfo(field.getTableName()).getColumnType(field.getColumn()));
		} catch (SQLException e) {
			throw new SDPAPIException("sdp.api.invalid.value", 4001, field.getName());
		}
	}

	/** The input with relationships as {"id"} objects, as validation rules read it. */
	private EntityBeanObject normalized(EntityBeanObject base, EntityBeanObject input) throws Exception {
		// A copy of base is made, so base is left unchanged. Input keys that are not configured
		// fields are ignored.
		EntityBeanObject bean = new EntityBeanObject(base);
		for (String key : input.keySet()) {
			Field field = entity.getField(key);
			if (field != null) {
				Object value = toColumnValue(field, input.get(key));
				// Relationships become {"id": n} and cleared values become JSONObject.NULL, in the
				// shape toBean gives.
				bean.put(key, value != null && field.isRelationship() ? new JSONObject().put("id", value) : value == null ? JSONObject.NULL : value);
			}
		}
		return bean;
	}

	private void setValues(DataObject dataObject, Row row, EntityBeanObject input) throws Exception {
		// One row per side table is kept for this call, so several fields of one side table write
		// the same row.
		Map<String, Row> sideRows = new LinkedHashMap<String, Row>();
		for (String key : input.keySet()) {
			Field field = entity.getField(key);
			if (field == null) {
				// Keys that are not fields, such as "id", are never written.
				continue;
			}
			Object value = toColumnValue(field, input.get(key));
			Row target = row;
			if (field.isInSideTable()) {
				target = sideRows.get(field.getTableName());
				if (target == null) {
					// An update reuses the fetched side row. When there is none, as on an add, a
					// new row keyed by the main row's id is added.
					target = dataObject.getRow(field.getTableName());
					if (target == null) {
						target = new Row(field.getTableName());
						target.set(entity.getIdColumn(), row.get(entity.getIdColumn()));
						dataObject.addRow(target);
					}
					sideRows.put(field.getTableName(), target);
				}
			}
			target.set(field.getColumn(), value);
			// Each changed row is marked updated right after its value is set.
			dataObject.updateRow(target);
		}
	}

	public EntityBeanObject add(APIRequest apiRequest, EntityBeanObject input) throws Exception {
		// Mandatory fields are checked on the input alone; a missing key or an explicit null gives
		// 4012 naming that field.
		for (String mandatory : entity.getMandatoryFields()) {
			if (input.opt(mandatory) == null || JSONObject.NULL.equals(input.opt(mandatory))) {
				throw new SDPAPIException("sdp.api.field.mandatory", 4012, mandatory);
			}
		}
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row(entity.getTableName());
		dataObject.addRow(row);
		setValues(dataObject, row, input);
		JSONObject link = entity.getParentLink(navigationInfo.getParentEntity());
		// A link-table parent gets a new link row; otherwise the parent id goes into the link
		// column of the entity's own row.
		if (link != null && link.has("table")) {
			Row linkRow = new Row(link.getString("table"));
			linkRow.set(entity.getIdColumn(), row.get(entity.getIdColumn()));
			linkRow.set(link.getString("column"), navigationInfo.getParentId());
			dataObject.addRow(linkRow);
		} else if (link != null) {
			row.set(link.getString("column"), navigationInfo.getParentId());
		}
		// beforeAdd runs once the input and the parent link are set, but before validation and
		// saving.
		beforeAdd(apiRequest, dataObject, row);
		if (!apiRequest.skipValidation) {
			// Validation gets the input laid over an empty record, and diffs against no old
			// record. Every given field therefore counts as changed from null.
			MSPV3ValidationFWUtil.getInstance().validate(apiRequest, normalized(new EntityBeanObject(), input), diffMap(diffValues(entity, input, null)));
		}
		ResourcesUtil.getInstance().add(dataObject);
		// The id is read after the add, from the row that was saved.
		Long id = (Long) row.get(entity.getIdColumn());
		if (!apiRequest.skipHistory && entity.getHistoryConfig() != null) {
			// A created record gets a CREATE entry with no diff rows.
			addHistory(apiRequest, id, "CREATE", new ArrayList<FieldDiff>());
		}
		// The nearest ancestor with history records the add, with the input fields as values
		// changed from null.
		recordChildHistory(apiRequest, EntityOperation.ADD, new EntityBeanObject(input), null);
		// The record is read back, so the reply shows the stored values with references and
		// side-table fields.
		return getBean(navigationInfo.forRecord(id));
	}

	/** Fills in what the application sets on a new record; the rows are not yet written. */
	protected void beforeAdd(APIRequest apiRequest, DataObject dataObject, Row row) throws Exception {
	}

	public EntityBeanObject update(APIRequest apiRequest, EntityBeanObject input) throws Exception {
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		// The old record is read before anything changes. It gives the diffs and the validation
		// base, and it gives 4007 when the record is not under the parent.
		DataObject old = fetch(navigationInfo);
		// Removing "id" keeps it out of the diffs, since diffValues compares "id" when it is
		// present.
		input.remove("id");
		List<FieldDiff> diffs = diffValues(entity, input, old);
		if (!apiRequest.skipValidation) {
			// Validation sees the stored record with the input laid over it, plus the diffs by
			// field name.
			EntityBeanObject current = normalized(toBean(old, old.getRow(entity.getTableName())), input);
			MSPV3ValidationFWUtil.getInstance().validate(apiRequest, current, diffMap(diffs));
		}
		// A second fetch gives the DataObject to write, so old keeps the values from before the
		// change for the child history.
		DataObject dataObject = fetch(navigationInfo);
		setValues(dataObject, dataObject.getRow(entity.getTableName()), input);
		ResourcesUtil.getInstance().update(dataObject);
		// An update that changes nothing is still saved, but adds no EDIT entry.
		if (!apiRequest.skipHistory && entity.getHistoryConfig() != null && !diffs.isEmpty()) {
			addHistory(apiRequest, apiRequest.entityId, "EDIT", diffs);
		}
		recordChildHistory(apiRequest, EntityOperation.UPDATE, new EntityBeanObject(input), old);
		return getBean(navigationInfo);
	}

	/** Deletes the record (its side, link and history rows go with it); returns the reply's message. */
	public String delete(APIRequest apiRequest) throws Exception {
		// The fetch comes first, so a record outside the parent gives 4007. Its values also become
		// the "deleted" values in the ancestor's history.
		DataObject old = fetch(apiRequest.navigationInfo);
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), apiRequest.entityId, QueryConstants.EQUAL));
		// With no input, diffValues lists every field that held a value, each changed to null.
		recordChildHistory(apiRequest, EntityOperation.DELETE, null, old);
		return SDPAPIUtil.getI18NString("sdp.api.deleted");
	}

	// History

	private static Map<String, FieldDiff> diffMap(List<FieldDiff> diffs) {
		// Diffs are keyed by field name; a later diff with the same name replaces an earlier one.
		Map<String, FieldDiff> map = new LinkedHashMap<String, FieldDiff>();
		for (FieldDiff diff : diffs) {
			map.put(diff.getFieldName(), diff);
		}
		return map;
	}

	/**
	 * A reference is reduced to its id, so {"id": 5, "name": "x"} and 5 both give "5".
	 */
	private static String text(Object value) {
		if (value instanceof JSONObject) {
			value = ((JSONObject) value).opt("id");
		}
		return value == null || JSONObject.NULL.equals(value) ? null : value.toString();
	}

	/** The value in the Java type of the field's column (as read back), or as given when it does not fit. */
	private static Object typed(Field field, Object value) {
		try {
			// Input is converted to the column's type before comparing, so a number sent as a
			// string is compared as the number read back. A value that does not convert is
			// compared as given.
			return RelationalAPI.convert(JSONObject.NULL.equals(value) ? null : value,
					RelationalAPI.getInstance().getTableInfo(field.getTableName()).getColumnType(field.getColumn()));
		} catch (SQLException e) {
			return value;
		}
	}

	/**
	 * The changed fields of a record of the entity: each input field (and "id" when given) against
	 * the record's row in the DataObject (none: an added record). With no input (a deleted record),
	 * every field that held a value.
	 */
	private static List<FieldDiff> diffValues(Entity changed, EntityBeanObject input, DataObject old) {
		List<FieldDiff> diffs = new ArrayList<FieldDiff>();
		// No DataObject means an add; row stays null and every previous value is null.
		Row row = old == null ? null : old.getRow(changed.getTableName());
		if (input == null) {
			for (Field field : changed.getFields()) {
				String previous = text(row == null ? null : columnValue(old, row, field));
				if (previous != null) {
					diffs.add(new FieldDiff(field.getName(), previous, null));
				}
			}
			return diffs;
		}
		for (String key : input.keySet()) {
			Field field = changed.getField(key);
			// "id" is compared even though it is not a field; its previous value comes from the id
			// column.
			if (field == null && !"id".equals(key)) {
				continue;
			}
			// The previous value is null for an add, the id column for "id", and the stored field
			// value otherwise.
			String previous = text(row == null ? null : field == null ? row.get(changed.getIdColumn()) : columnValue(old, row, field));
			// Relationships and "id" are compared as given (text takes a reference's id); other
			// fields are compared after typed conversion.
			String current = text(field == null || field.isRelationship() ? input.get(key) : typed(field, input.get(key)));
			// The comparison is on text, so 5 and "5" are equal. On an add, a given value shows as
			// null -> value, while a null input value records nothing.
			if (!Objects.equals(previous, current)) {
				diffs.add(new FieldDiff(key, previous, current));
			}
		}
		return diffs;
	}

	/** The field diffs of a child record's add (no DataObject), edit or delete (no input). */
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws Exception {
		// Subclasses may override this to change the diffs a parent records for its child's
		// operations.
		return diffValues(entityObj, partialObj, childDO);
	}

	/** Records the operation of this path's record in the history of its nearest ancestor that keeps one. */
	private void recordChildHistory(APIRequest apiRequest, EntityOperation operation, EntityBeanObject partial, DataObject old) throws Exception {
		if (apiRequest.skipHistory) {
			return;
		}
		// The walk starts at the immediate parent. Only the first ancestor with a history
		// configuration gets an entry; ancestors above it get none.
		for (NavigationInfo up = apiRequest.navigationInfo.getParentNavigation(); up != null; up = up.getParentNavigation()) {
			if (up.getEntity().getHistoryConfig() != null) {
				// The ancestor's own handler is built by reflection and records the entry against
				// the ancestor's record id from the path.
				up.getEntity().getHandler().addChildHistory(apiRequest, up.getEntityId(), entity, operation, partial, old);
				return;
			}
		}
	}

	/** Adds "<child entity>_add|edit|delete" to the history of the record. */
	public void addChildHistory(APIRequest apiRequest, Long entityId, Entity child, EntityOperation operation, EntityBeanObject partial, DataObject childDO) throws Exception {
		// For example, an UPDATE of a "note" child is stored as "note_edit", and an ADD as
		// "note_add".
		addHistory(apiRequest, entityId, child.getName() + "_" + operation.getHistoryName(), getHistoryDiffValuesForChildOperation(child, partial, childDO));
	}

	protected void addHistory(APIRequest apiRequest, Long entityId, String operation, List<FieldDiff> diffs) throws Exception {
		JSONObject config = entity.getHistoryConfig();
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row history = new Row(config.getString("table"));
		history.set(config.getString("column"), entityId);
		history.set("OPERATION", operation);
		history.set("OPERATIONOWNERID", apiRequest.userId);
		// The operation time is stored in milliseconds since the epoch.
		history.set("OPERATIONTIME", System.currentTimeMillis());
		dataObject.addRow(history);
		for (FieldDiff diff : diffs) {
			Row diffRow = new Row(config.getString("diff"));
			// Each diff row points at its history row through HISTORYID.
			diffRow.set("HISTORYID", history.get("HISTORYID"));
			diffRow.set("COLUMNNAME", diff.getFieldName());
			// Values are stored as text, with references reduced to their id.
			diffRow.set("PREV_VALUE", text(diff.getPreviousValue()));
			diffRow.set("CURRENT_VALUE", text(diff.getCurrentValue()));
			dataObject.addRow(diffRow);
		}
		// The entry and its diff rows are saved together in one add.
		ResourcesUtil.getInstance().add(dataObject);
	}

	/** The record's history, oldest first, filtered by the list_info's operations and show_only. */
	protected JSONArray getHistory(APIRequest apiRequest) throws Exception {
		// The record is fetched first, so an unknown id or one under another parent gives 4007
		// before any history is read.
		fetch(apiRequest.navigationInfo);
		JSONObject config = entity.getHistoryConfig();
		String table = config.getString("table");
		String diffTable = config.getString("diff");
		Criteria criteria = new Criteria(Column.getColumn(table, config.getString("column")), apiRequest.entityId, QueryConstants.EQUAL);
		JSONObject listInfo = apiRequest.getListInfo().getListInfo();
		JSONArray operations = listInfo.optJSONArray("operations", new JSONArray());
		JSONArray showOnly = listInfo.optJSONArray("show_only", new JSONArray());
		// The filter applies only when operations or show_only holds at least one value.
		// ProjectHistoryUtil maps these lists to the stored operation names matched with IN.
		if (!operations.isEmpty() || !showOnly.isEmpty()) {
			JSONArray shown = ProjectHistoryUtil.getInstance().getFilterOperations(entity.getName(), operations, showOnly);
			criteria = criteria.and(new Criteria(Column.getColumn(table, "OPERATION"), shown.toList().toArray(), QueryConstants.IN));
		}
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable(table));
		// A left join keeps entries that have no diff rows, such as CREATE.
		query.addJoin(new Join(table, diffTable, new String[] {"HISTORYID"}, new String[] {"HISTORYID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn(table, "*"));
		query.addSelectColumn(Column.getColumn(diffTable, "*"));
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn(table, "OPERATIONTIME"), true));
		// HISTORYID breaks ties between entries made in the same millisecond.
		query.addSortColumn(new SortColumn(Column.getColumn(table, "HISTORYID"), true));
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		// One DataObject holds both the history rows and their diff rows. A null partialFields
		// keeps every diff.
		return getHistoryJSON(dataObject, table, diffTable, dataObject, apiRequest.entityId, null);
	}

	/** The history entries of the rows: {"id", "operation", "diff", ...}; partialFields, when given, limit the diff. */
	protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
		JSONArray history = new JSONArray();
		for (Iterator rows = dob.getRows(historyTable); rows.hasNext();) {
			Row row = (Row) rows.next();
			Object historyId = row.get("HISTORYID");
			String operation = transformOperationName((String) row.get("OPERATION"), historyDiffDO);
			JSONArray diff = new JSONArray();
			// Only the diff rows of this entry are read, matched by HISTORYID.
			for (Iterator diffRows = historyDiffDO.getRows(hisdiff, new Criteria(Column.getColumn(hisdiff, "HISTORYID"), historyId, QueryConstants.EQUAL)); diffRows.hasNext();) {
				Row diffRow = (Row) diffRows.next();
				String column = (String) diffRow.get("COLUMNNAME");
				// When partialFields is given, diff rows of any other column are skipped.
				if (partialFields != null && partialFields.stream().noneMatch(field -> field.getName().equals(column))) {
					continue;
				}
				Object entry = transformHistoryDiffRow(diffRow, operation, column, diffRow.get("PREV_VALUE"), diffRow.get("CURRENT_VALUE"), false);
				// A null from transformHistoryDiffRow leaves that diff out of the entry.
				if (entry != null) {
					diff.put(entry);
				}
			}
			history.put(transformHistoryJson(new JSONObject().put("id", historyId).put("operation", operation).put("diff", diff), row));
		}
		return history;
	}

	/** The API name of a stored operation (e.g. CREATE: create). */
	protected String transformOperationName(String operationName, DataObject historyDiffDO) {
		// For example, CREATE becomes "create" and "note_edit" stays as it is.
		return operationName.toLowerCase();
	}

	/** Adds the display name of the operation, who made it and when. */
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
		String operation = historyJson.getString("operation");
		// The message key is "sdp.api.history." plus the operation; the operation name itself is
		// the fallback text.
		historyJson.put("display_operation_name", SDPAPIUtil.getI18NString("sdp.api.history." + operation, operation));
		Object owner = rowData.get("OPERATIONOWNERID");
		// The owner is shown as a reference to a "user" record, with its id and name when one is
		// configured.
		historyJson.put("by", owner == null ? JSONObject.NULL : reference(Entity.getByName("user"), owner));
		// The stored time is returned as a string under "value".
		historyJson.put("time", new JSONObject().put("value", String.valueOf(rowData.get("OPERATIONTIME"))));
		return historyJson;
	}

	/** One diff entry {"field": {"name", "display_name"}, "prev_value", "current_value"}; null leaves it out. */
	protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
		// The fallback display name capitalizes the first letter and turns underscores into
		// spaces, e.g. "due_by_time" becomes "Due by time".
		String displayName = fieldOrColumnName.substring(0, 1).toUpperCase() + fieldOrColumnName.substring(1).replace('_', ' ');
		JSONObject field = new JSONObject().put("name", fieldOrColumnName)
				.put("display_name", SDPAPIUtil.getI18NString("sdp.api.field." + fieldOrColumnName, displayName));
		// A value flagged as encrypted is masked as "******"; a null value stays JSON null either
		// way.
		return new JSONObject().put("field", field)
				.put("prev_value", previousValue == null ? JSONObject.NULL : isEncrypted ? "******" : previousValue)
				.put("current_value", currentValue == null ? JSONObject.NULL : isEncrypted ? "******" : currentValue);
	}
}
