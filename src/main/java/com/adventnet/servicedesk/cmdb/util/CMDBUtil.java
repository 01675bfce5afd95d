package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddRelationshipForWSForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import java.util.Enumeration;
import javax.servlet.http.HttpServletRequest;

/**
 * The configuration management database: CI types, CIs and their relationships.
 */
public class CMDBUtil {
	protected CMDBUtil() throws Exception {
	}

	/** The MSP edition's CMDB utility. */
	public static CMDBUtil getInstance() throws Exception {
		return MSPCMDBUtil.getInstance();
	}

	/** Every CI type, with its parent (CITypeHierarchy) and built-in name (InternalCIType). */
	public DataObject getAllCITypes() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("CIType"));
		query.addJoin(new Join("CIType", "CITypeHierarchy", new String[] {"TYPEID"}, new String[] {"TYPEID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("CIType", "InternalCIType", new String[] {"TYPEID"}, new String[] {"TYPEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("CIType", "*"));
		query.addSelectColumn(Column.getColumn("CITypeHierarchy", "*"));
		query.addSelectColumn(Column.getColumn("InternalCIType", "*"));
		return DataAccessUtil.getInstance().get(query);
	}

	/** The CIType row of a type and the Attributes rows of its fields, cached until they change. */
	public DataObject getCITypeAttrDOFromCache(Long ciTypeId) throws Exception {
		DataObject attributes = (DataObject) CacheUtil.getFromCache("CITYPEATTRIBUTES_" + ciTypeId);
		if (attributes == null) {
			SelectQuery query = new SelectQueryImpl(Table.getTable("CIType"));
			query.addJoin(new Join("CIType", "CITypeAttribute", new String[] {"TYPEID"}, new String[] {"TYPEID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("CITypeAttribute", "Attributes", new String[] {"ATTRIBUTEID"}, new String[] {"ATTRIBUTEID"}, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn("CIType", "*"));
			query.addSelectColumn(Column.getColumn("Attributes", "*"));
			query.setCriteria(new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, QueryConstants.EQUAL));
			attributes = DataAccessUtil.getInstance().get(query);
			CacheUtil.addToCache("CITYPEATTRIBUTES_" + ciTypeId, attributes, Arrays.asList("CIType", "CITypeAttribute", "Attributes"));
		}
		return attributes;
	}

	/** The type of that name (case-insensitive), or null. */
	public Long getCITypeId(String typeName) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("CIType",
				new Criteria(Column.getColumn("CIType", "TYPENAME"), typeName, QueryConstants.EQUAL, false), "TYPEID");
	}

	/** The type of the CI, or null. */
	public Long getCITypeId(Long ciId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL), "CITYPEID");
	}

	public static String getCITypeName(Long typeId) throws Exception {
		return (String) DBUtilities.getInstance().getResultObject("CIType",
				new Criteria(Column.getColumn("CIType", "TYPEID"), typeId, QueryConstants.EQUAL), "TYPENAME");
	}

	/** The current name of a built-in type, which an administrator may have renamed. */
	public String getEditedCIType(String builtInName) throws Exception {
		Long typeId = (Long) DBUtilities.getInstance().getResultObject("InternalCIType",
				new Criteria(Column.getColumn("InternalCIType", "TYPENAME"), builtInName, QueryConstants.EQUAL, false), "TYPEID");
		return typeId == null ? builtInName : getCITypeName(typeId);
	}

	/** The data type (String, DateTime, ...) of the attribute stored in the column. */
	public String getDataTypeIdFromAttributes(String columnName) throws Exception {
		return (String) DBUtilities.getInstance().getResultObject("Attributes",
				new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), columnName, QueryConstants.EQUAL, false), "DATATYPE");
	}

	/** The users whose CIs these are. */
	public String[] getUserIdList(String[] ciIds) throws Exception {
		List values = DBUtilities.getInstance().getResultVector("SDUser", new Criteria(Column.getColumn("SDUser", "CIID"), ciIds, QueryConstants.IN), "USERID");
		String[] userIds = new String[values.size()];
		for (int i = 0; i < userIds.length; i++) {
			userIds[i] = values.get(i).toString();
		}
		return userIds;
	}

	/** The CI of an asset (workstation), or null. */
	public Long getCIIDForResourceId(Long resourceId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("Resources",
				new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL), "CIID");
	}

	/**
	 * Relates the form's CI to each selected CI, with the RELATIONSHIPTEXT of the form's
	 * attributes, and records each relationship with its reverse.
	 */
	public DataObject addRelationshipForCI(AddRelationshipForWSForm form) throws Exception {
		HashMap attributes = form.getAllAttrDataHash();
		String text = attributes == null || attributes.get("RELATIONSHIPTEXT") == null ? "Connected to" : attributes.get("RELATIONSHIPTEXT").toString();
		DataObject relationships = ResourcesUtil.getInstance().constructDataObject();
		for (String otherCI : form.getCheckbox()) {
			Row relationship = new Row("CIRelationships");
			relationship.set("CIID", Long.valueOf(form.getciId()));
			relationship.set("CIID2", Long.valueOf(otherCI));
			relationship.set("RELATIONSHIPTEXT", text);
			Row reverse = new Row("CIRelationships");
			reverse.set("CIID", Long.valueOf(otherCI));
			reverse.set("CIID2", Long.valueOf(form.getciId()));
			reverse.set("RELATIONSHIPTEXT", text);
			Row hierarchy = new Row("CIRelationshipsHierarchy");
			hierarchy.set("CIRELATIONSHIPID", relationship.get("CIRELATIONSHIPID"));
			hierarchy.set("CIRELATIONSHIPID2", reverse.get("CIRELATIONSHIPID"));
			relationships.addRow(relationship);
			relationships.addRow(reverse);
			relationships.addRow(hierarchy);
		}
		return ResourcesUtil.getInstance().add(relationships);
	}

	/** Deletes the relationships (with their reverses), after the site check below. */
	public void deleteRelationships(long[] ciRelationshipIds) throws Exception {
		updateCISiteIfNeeded(ciRelationshipIds);
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CIRelationships", "CIRELATIONSHIPID"), ciRelationshipIds, QueryConstants.IN));
	}

	/** A user that loses its department relationship no longer has a site. */
	protected void updateCISiteIfNeeded(long[] ciRelationshipIds) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("CIRelationships", "CIRELATIONSHIPID"), ciRelationshipIds, QueryConstants.IN)
				.and(new Criteria(Column.getColumn("CIRelationships", "RELATIONSHIPTEXT"), "USER_DEPARTMENT", QueryConstants.EQUAL));
		Object[] userCIs = DBUtilities.getInstance().getResultVector("CIRelationships", criteria, "CIID").toArray();
		UpdateQueryImpl query = new UpdateQueryImpl("CI");
		query.setCriteria(new Criteria(Column.getColumn("CI", "CIID"), userCIs, QueryConstants.IN));
		query.setUpdateColumn("SITEID", null);
		ResourcesUtil.getInstance().update(query);
	}

	/** A CI without a site is open to everyone; one in a site to the users of the site's account. */
	public boolean isUserAllowedForCI(Long userId, Long ciId) throws Exception {
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
			return true;
		}
		Long accountId = AccountUtil.getInstance().getAccountForSite(AssetUtil.getInstance().getSiteId(ciId));
		return accountId == null || AccountUtil.getInstance().getUserAccounts(userId).contains(accountId);
	}

	/** The CI types left out of type lists. */
	public List<Long> getCITypesExcludedToHide() throws Exception {
		return new ArrayList<Long>();
	}

	/**
	 * The CIs a user may pick, by name containing the search text, at most dropdownLength of them:
	 * key "Other CIs" maps CI id to name, ordered by name. Hidden types are left out.
	 */
	public Map<String, Object> getAllCIsForSelect(Long userId, String searchText, Integer dropdownLength, String selectedElementIds) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("CI"));
		query.addSelectColumn(Column.getColumn("CI", "*"));
		Criteria criteria = new Criteria(Column.getColumn("CI", "CITYPEID"), getCITypesExcludedToHide().toArray(), QueryConstants.NOT_IN);
		if (searchText != null && !searchText.isEmpty()) {
			criteria = criteria.and(new Criteria(Column.getColumn("CI", "CINAME"), searchText, QueryConstants.CONTAINS, false));
		}
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("CI", "CINAME"), true));
		if (dropdownLength != null && dropdownLength > 0) {
			query.setRange(new Range(1, dropdownLength));
		}
		LinkedHashMap<Long, String> cis = new LinkedHashMap<Long, String>();
		for (Iterator rows = DataAccessUtil.getInstance().get(query).getRows("CI"); rows.hasNext();) {
			Row row = (Row) rows.next();
			if (isUserAllowedForCI(userId, (Long) row.get("CIID"))) {
				cis.put((Long) row.get("CIID"), (String) row.get("CINAME"));
			}
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Other CIs", cis);
		return result;
	}

	/** The user whose CI this is, or null. */
	public Object getUserId(Long ciId) throws Exception {
		return DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "CIID"), ciId, QueryConstants.EQUAL), "USERID");
	}

	/** The CI's relationships (those of the text only, when one is given) with the related CIs. */
	public DataObject getRelationshipDO(Long ciId, String relationshipText) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("CIRelationships"));
		query.addJoin(new Join("CIRelationships", "CI", new String[] {"CIID2"}, new String[] {"CIID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("CIRelationships", "*"));
		query.addSelectColumn(Column.getColumn("CI", "*"));
		Criteria criteria = new Criteria(Column.getColumn("CIRelationships", "CIID"), ciId, QueryConstants.EQUAL);
		if (relationshipText != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("CIRelationships", "RELATIONSHIPTEXT"), relationshipText, QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(query);
	}

	/** The name of the type. */
	public String getCIType(Long ciTypeId) throws Exception {
		return getCITypeName(ciTypeId);
	}

	/** The type name of the CI of that name, or null. */
	public String getCITypeName(String ciName) throws Exception {
		Long typeId = (Long) DBUtilities.getInstance().getResultObject("CI", new Criteria(Column.getColumn("CI", "CINAME"), ciName, QueryConstants.EQUAL), "CITYPEID");
		return typeId == null ? null : getCITypeName(typeId);
	}

	/** The CI's name as lists show it. */
	public String getCINameToDisplay(Long ciId) throws Exception {
		return (String) DBUtilities.getInstance().getResultObject("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL), "CINAME");
	}

	/** The attributes of the CI instance (InstanceAttributes rows). */
	public DataObject getInstanceAttributes(Long ciId) throws Exception {
		return DataAccessUtil.getInstance().get("InstanceAttributes", new Criteria(Column.getColumn("InstanceAttributes", "CIID"), ciId, QueryConstants.EQUAL));
	}

	/** Records an operation on the CI in its history. */
	public void addCIHistory(Long ciId, String operation, String description) throws Exception {
		DataObject history = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("CIHistory");
		row.set("CIID", ciId);
		row.set("OPERATION", operation);
		row.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
		row.set("OPERATIONTIME", System.currentTimeMillis());
		row.set("DESCRIPTION", description);
		history.addRow(row);
		ResourcesUtil.getInstance().add(history);
	}

	/** The CI attribute values posted with the request (parameters named CI_<table>_<column>), or null when none was. */
	public HashMap getCIAttributeValuesAsHashMap(HttpServletRequest request) throws Exception {
		HashMap values = new HashMap();
		for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			if (name.startsWith("CI_")) {
				values.put(name, request.getParameter(name));
			}
		}
		return values.isEmpty() ? null : values;
	}

	/**
	 * The form's CI with its posted CI-table attributes (CI_CI_<column>), name, type, description and,
	 * when given, site: a new CI when the form has no id. Written at once when persist is set;
	 * otherwise the caller writes the returned DataObject.
	 */
	public DataObject updateCIDetails(AddCIForm form, Long siteId, boolean persist) throws Exception {
		DataObject ci;
		Row row;
		if (form.getCiId() == null) {
			ci = ResourcesUtil.getInstance().constructDataObject();
			row = new Row("CI");
			ci.addRow(row);
		} else {
			ci = DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), Long.valueOf(form.getCiId()), QueryConstants.EQUAL));
			row = ci.getRow("CI");
			ci.updateRow(row);
		}
		if (form.getAllCIDataHash() != null) {
			for (Object key : form.getAllCIDataHash().keySet()) {
				if (key.toString().startsWith("CI_CI_")) {
					row.set(key.toString().substring(6), form.getAllCIDataHash().get(key));
				}
			}
		}
		row.set("CINAME", form.getCiName());
		row.set("CITYPEID", Long.valueOf(form.getCiTypeId()));
		row.set("DESCRIPTION", form.getCiDescription());
		if (siteId != null) {
			row.set("SITEID", siteId);
		}
		return persist ? ResourcesUtil.getInstance().update(ci) : ci;
	}
}
