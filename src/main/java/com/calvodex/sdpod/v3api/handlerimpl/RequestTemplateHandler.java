/*
 * Restricts request templates by account. Authorization requires both the inherited check and
 * RequestTemplateUtil's template check. getAll stores the list info in a thread-local and computes
 * the scope criteria. getSelectQuery merges that scope into every query it builds, so the last
 * getAll's scope stays on this handler instance and applies later too. toBean adds the
 * associated_accounts of each template, while add and update rewrite the mapping rows from the
 * input's associated_accounts.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.RequestTemplateUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request templates, each for all accounts (all_accounts) or for its associated_accounts
 * ([{"id"}]). Lists hold those of the user's accounts, a template is read only through one of its
 * accounts, and GET .../request_templates/accounts[/{id}] is the account choice of a template form.
 */
public class RequestTemplateHandler extends EntityHandler {
	private static final String MAPPING = "RequestTemplateAccountMapping";
	private final RequestTemplateUtil util = RequestTemplateUtil.getInstance();
	/**
	 * Set by getAll and read by getSelectQuery; null until getAll has run on this instance.
	 */
	private Criteria scope;

	public RequestTemplateHandler(Entity entity) {
		super(entity);
	}

	protected boolean isAuthorized(AuthInfo info, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
		// With an id but no loaded bean, a bean holding only the id is built so the template check
		// knows which template is meant. The template check runs only if the inherited one passes.
		if (bean == null && apiRequest.entityId != null) {
			bean = new EntityBeanObject();
			bean.setId(apiRequest.entityId);
		}
		return super.isAuthorized(info, bean, apiRequest) && util.isAuthorizedForTemplate(info, bean, apiRequest);
	}

	protected APIResult invokeConvenienceOperation(APIRequest apiRequest) throws Exception {
		if ("accounts".equals(apiRequest.convenienceOperationName) && apiRequest.operation == EntityOperation.GET_ALL) {
			// Authorized as a GET on the template entity with no bean. A non-numeric optional id
			// makes Long.valueOf throw NumberFormatException.
			if (!util.isAuthorizedForTemplate(new AuthInfo(entity, EntityOperation.GET), null, apiRequest)) {
				throw new SDPAPIException("sdp.api.not.allowed", 4002, null);
			}
			String id = apiRequest.convenienceOperationParam;
			return new APIResult("accounts", util.getTemplateAccountJSON(id == null ? null : Long.valueOf(id)));
		}
		return super.invokeConvenienceOperation(apiRequest);
	}

	protected JSONArray getAll(APIRequest apiRequest) throws Exception {
		// Order matters: the thread-local list info is set before the scope is computed, and both
		// happen before super.getAll builds its query through getSelectQuery.
		util.setListInfoAccountInThreadLocal(apiRequest.getListInfo());
		scope = util.hideEntitiesWithoutAccountConfigured(util.mergeTemplateScopeCriteria(null));
		return super.getAll(apiRequest);
	}

	protected SelectQueryImpl getSelectQuery(NavigationInfo navigationInfo, Criteria criteria) {
		return super.getSelectQuery(navigationInfo, APIFrameworkUtil.mergeCriteria(criteria, scope));
	}

	protected EntityBeanObject toBean(DataObject dataObject, Row row) throws Exception {
		EntityBeanObject bean = super.toBean(dataObject, row);
		JSONArray accounts = new JSONArray();
		for (Long accountId : util.getAccountsForTemplate(bean.getId())) {
			// An account id of -1 from the mapping is left out; each other id becomes a reference
			// to an account record.
			if (accountId != -1L) {
				accounts.put(reference(Entity.getByName("account"), accountId));
			}
		}
		bean.put("associated_accounts", accounts);
		return bean;
	}

	protected void beforeAdd(APIRequest apiRequest, DataObject dataObject, Row row) throws Exception {
		// The mapping rows take the new template row's TEMPLATEID and join the same DataObject as
		// the template.
		setAccounts(apiRequest, dataObject, row.get("TEMPLATEID"));
	}

	public EntityBeanObject update(APIRequest apiRequest, EntityBeanObject input) throws Exception {
		// The inherited update runs first. The existing mapping rows are then loaded, rewritten,
		// stored through ResourcesUtil, and the bean is re-read so the response shows the new
		// associated_accounts.
		super.update(apiRequest, input);
		DataObject mappings = DataAccessUtil.getInstance().get(MAPPING, new Criteria(Column.getColumn(MAPPING, "TEMPLATEID"), apiRequest.entityId, QueryConstants.EQUAL));
		setAccounts(apiRequest, mappings, apiRequest.entityId);
		ResourcesUtil.getInstance().update(mappings);
		return getBean(apiRequest.navigationInfo);
	}

	/** The template's mapping rows become the given associated_accounts (when given); all_accounts drops them. */
	private void setAccounts(APIRequest apiRequest, DataObject dataObject, Object templateId) throws Exception {
		// getJSONObject throws when the input has no object under the entity name. When
		// associated_accounts is absent, the rows are kept but handleTempAccMappingInAddOrEdit
		// still runs.
		JSONArray accounts = apiRequest.inputData.getInputJSON().getJSONObject(entity.getName()).optJSONArray("associated_accounts");
		if (accounts != null) {
			// This is a replacement, not a merge. For example, with stored accounts 3 and 5 and
			// input [{"id":5},7], the resulting rows are 5 and 7.
			dataObject.deleteRows(MAPPING, null);
			for (Object account : accounts) {
				// Each entry may be an object with an id or a bare id.
				Object id = account instanceof JSONObject ? ((JSONObject) account).opt("id") : account;
				// Each id must have 1 to 18 digits and match an AccountDefinition ORG_ID;
				// otherwise the whole call fails with 4001 naming associated_accounts.
				if (id == null || !String.valueOf(id).matches("\\d{1,18}") || DBUtilities.getInstance().getResultObject("AccountDefinition",
						new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), Long.valueOf(String.valueOf(id)), QueryConstants.EQUAL), "ORG_ID") == null) {
					throw new SDPAPIException("sdp.api.invalid.value", 4001, "associated_accounts");
				}
				Row mapping = new Row(MAPPING);
				mapping.set("TEMPLATEID", templateId);
				mapping.set("ACCOUNTID", Long.valueOf(String.valueOf(id)));
				dataObject.addRow(mapping);
			}
		}
		util.handleTempAccMappingInAddOrEdit(apiRequest, dataObject);
	}
}
