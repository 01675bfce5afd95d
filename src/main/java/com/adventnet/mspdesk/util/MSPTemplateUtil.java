/*
 * Builds the account-scoping data for one kind of template. It reads which accounts a template is
 * tied to, caches that list per template id, and turns it into picker JSON, query criteria, access
 * checks and input validation. All of these methods read the table and column names held in the
 * protected fields, so those names must be set before any query runs. A template marked for all
 * accounts is represented by a list holding only -1. Most methods start from
 * getAccountsForTemplate and then remove or test for that -1.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPTemplateUtil {

	private static final Logger LOGGER = Logger.getLogger(MSPTemplateUtil.class.getName());
	/**
	 * The fields without an initial value are used as table names, column names, the cache key and
	 * the entity name in every query and check, so they must be assigned before use.
	 */
	protected String cacheKey;
	protected String templateTable;
	protected String mappingTable;
	protected String templateTableIdColumn;
	protected String mappingTableIdColumn;
	protected String accountIdColumn;
	protected String allAccountsFieldName;
	protected String allAccountsColumn = "ALL_ACCOUNTS";
	protected String associatedAccountsFieldName = "associated_accounts";
	protected String entityName;
	protected String validationErrorMessage = "common.calendar.invalidinputvalue";
	
	
	public JSONObject getTemplateAccountJSON(Long tempID){
		return getTemplateAccountJSON(tempID, null);
	}
	
	
	/**
	 * Without a template id, or with id 0, the account list is empty, so every account the user
	 * can see goes to available_accounts. If defaultAccountId is also given, that account is
	 * placed in associated_accounts instead.
	 */
	public JSONObject getTemplateAccountJSON(Long tempID, Long defaultAccountId){
		JSONObject tempAccJSON = null;
		try {
			tempAccJSON = new JSONObject();
			JSONArray available_accs = new JSONArray();
			JSONArray associated_accs = new JSONArray();
			Long loggedInUserID = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
			Map allAccountsMap = AccountUtil.getInstance().getAllAccounts(loggedInUserID);
			Iterator accountIter = allAccountsMap.keySet().iterator();
			List accList = (tempID != null && !tempID.equals(0L)) ? getAccountsForTemplate(tempID) : new ArrayList();

			/* If all_accounts is selected, -1 will be an associated account. Do not include that in JSON as not required 
			 * in Join Table representation */
			Boolean checkAll = (Boolean)accList.remove(new Long(-1L));
			
			// An all-accounts template and a template with no mapped accounts get the same lists;
			// only the checkall flag in the result tells them apart.
			if (checkAll || accList.isEmpty())	{
			    if (defaultAccountId != null) {
			        //The default account is listed as associated and left out of the available accounts
			        String accName = (String) allAccountsMap.get(defaultAccountId);
			        associated_accs.put(new JSONObject().put("id", defaultAccountId).put("name", accName));
			        allAccountsMap.remove(defaultAccountId);
			        // The iterator is rebuilt after the removal so that the loop below sees the
			        // map without the default account.
			        accountIter = allAccountsMap.keySet().iterator();
			    }
			    while(accountIter.hasNext()) {
			        Long accId = (Long)accountIter.next(); 
			        String accName = (String)allAccountsMap.get(accId);
			        JSONObject accJSON = new JSONObject();
			        accJSON.put("id", accId); accJSON.put("name", accName);
			        available_accs.put(accJSON);
			    }
			}
			else {
				// Each visible account goes to exactly one of the two arrays. For example, with
				// template accounts [7] and visible accounts {5, 7}, account 7 is associated and
				// account 5 is available.
				while(accountIter.hasNext()) {
					Long accId = (Long)accountIter.next(); 
					String accName = (String)allAccountsMap.get(accId);
					JSONObject accJSON = new JSONObject();
					accJSON.put("id", accId); accJSON.put("name", accName);
					if (accList.contains(accId)) {
						associated_accs.put(accJSON);
					} else {
						available_accs.put(accJSON);
					}
				}
			}

			tempAccJSON.put("available_accounts", available_accs);
			tempAccJSON.put("associated_accounts", associated_accs);
			tempAccJSON.put("checkall", checkAll);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in getting accounts JSON for template {0}", tempID);
			LOGGER.log(Level.INFO, "Stack Trace: ", e);
		}

		return tempAccJSON;
	}

	/**
	 * Results are cached per template id under cacheKey. On a miss, one left-joined query reads
	 * the template row, its mapping rows and the organization rows, sorted by organization name.
	 */
	public ArrayList<Long> getAccountsForTemplate(Long tempID) throws Exception{
		ArrayList<Long> templateAccounts = null;
		try {
			templateAccounts = (ArrayList<Long>) CacheUtil.getFromLRUCache(cacheKey, tempID);
			if (templateAccounts == null) {
				
				templateAccounts = new ArrayList<Long>();
				SelectQueryImpl sql = new SelectQueryImpl(new Table(templateTable));
				sql.addJoin(new Join(templateTable, mappingTable, new String[] {templateTableIdColumn},new String[] {mappingTableIdColumn}, Join.LEFT_JOIN));
				sql.addSelectColumn(Column.getColumn(templateTable, "*"));
				sql.addSelectColumn(Column.getColumn(mappingTable, "*"));
				
				sql.addJoin(new Join(mappingTable, "SDOrganization", new String[] { accountIdColumn }, new String[] { "ORG_ID" }, Join.LEFT_JOIN));
				sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
				sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
				sql.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
				sql.setCriteria(new Criteria(new Column(templateTable, templateTableIdColumn), tempID, QueryConstants.EQUAL));
				DataObject dob = DataAccessUtil.getInstance().get(sql);

				LOGGER.log(Level.INFO, "Account DO for template {0} is {1}", new Object[]{ tempID, dob});
				// A true all-accounts column overrides any mapping rows: the list becomes just
				// [-1].
				boolean isAllAccountTemplate = (Boolean) dob.getFirstValue(templateTable, allAccountsColumn);
				if (isAllAccountTemplate) {
					templateAccounts.add(-1L);
				} else {
					if (dob.containsTable(mappingTable)) {
						Iterator iter = dob.getRows(mappingTable);
						while (iter.hasNext()) {
							Row tempAccRow = (Row) iter.next();
							Long accountId = (Long) tempAccRow.get(accountIdColumn);
							templateAccounts.add(accountId);
						}
					}
				}
				List tables = getTableList();
				// The list is stored together with the template and mapping table names from
				// getTableList.
				CacheUtil.addToLRUCache(cacheKey, tempID, templateAccounts, tables);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in getting accounts for template {0}", tempID);
			LOGGER.log(Level.INFO, "Stack Trace: ", e);
		}

		// A shallow copy is returned because callers remove -1 from the list, and editing it in
		// place would change the cached entry.
		return (ArrayList<Long>) templateAccounts.clone();
	}
	
	protected List<String> getTableList(){
		List tables = new ArrayList();
		tables.add(templateTable);
		tables.add(mappingTable);
		return tables;
	}
	
	public void setListInfoAccountInThreadLocal(ListInfo input){
		/* Whatever the reason may be, if listInfo object has account_id attribute configured,
		 *  reset thread-local account with that account id */
		Long listInfoAccountId = input.getListInfo().optLong("account_id");
		// optLong yields 0 when account_id is absent, so 0 means "not configured" and leaves the
		// thread-local account unchanged.
		if (!(listInfoAccountId.equals(0L)) && !(listInfoAccountId.equals(AccountThreadLocal.getAccountId()))) {
			AccountThreadLocal.setAccountId(listInfoAccountId);
		}
	}
	
	public Criteria mergeTemplateScopeCriteria(Criteria origCri, Object[] accArray) throws Exception {
		return APIFrameworkUtil.mergeCriteria(origCri, getTemplateScopeCriteria(accArray));
	}
	
	public Criteria mergeTemplateScopeCriteria(Criteria origCri) throws Exception{
		return APIFrameworkUtil.mergeCriteria(origCri, getTemplateScopeCriteria());
	}
	
	/**
	 * When account scoping is off, the thread-local account is the only filter, and no account
	 * gives null (no criteria). When scoping is on, the user's accounts bound the result. For
	 * example, with user accounts [5, 7], thread-local 7 scopes to {7}, while thread-local 9 falls
	 * back to {5, 7}.
	 */
	public Criteria getTemplateScopeCriteria() throws Exception{
		Long chosen = AccountThreadLocal.getAccountId();
		if(!MSPDeskUtil.getInstance().isAccountScopingNeededForV3API(true)){
			return chosen == null || chosen == 0L ? null : getTemplateScopeCriteria(new Object[] {chosen});
		}
		Long loggedInUserID = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		ArrayList accounts = AccountUtil.getInstance().getUserAccounts(loggedInUserID);
		return getTemplateScopeCriteria(accounts.contains(chosen) ? new Object[] {chosen} : accounts.toArray());
	}
	
	/**
	 * Matches all-accounts templates, OR templates whose id appears in a subquery of template ids
	 * mapped to any of the given accounts. With null accountIds, only all-accounts templates
	 * match.
	 */
	public Criteria getTemplateScopeCriteria(Object[] accountIds) throws Exception{
		
		Criteria scopeCri = new Criteria(Column.getColumn(templateTable, allAccountsColumn), true, QueryConstants.EQUAL);
		
		if(accountIds != null){
			SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable(templateTable));
			subQuery.addSelectColumn(Column.getColumn(templateTable, templateTableIdColumn));
			
			subQuery.addJoin(new Join(templateTable, mappingTable, new String[] {templateTableIdColumn},  new String[] {mappingTableIdColumn}, Join.LEFT_JOIN));
			subQuery.setCriteria(new Criteria(Column.getColumn(mappingTable, accountIdColumn), accountIds, QueryConstants.IN));
			
			scopeCri = scopeCri.or(new Criteria(Column.getColumn(templateTable, templateTableIdColumn), new DerivedColumn(templateTableIdColumn, subQuery), QueryConstants.IN));
		}
		
		return scopeCri;
	}

	/**
	 * A template for all accounts is always visible. A technician needs at least one of their
	 * accounts among the template's accounts. Any other user needs their requester account to be
	 * in that list.
	 */
	public boolean isUserAuthorizedToViewTemplate(Long tempID) throws Exception {
		if(!MSPDeskUtil.getInstance().isAccountScopingNeededForV3API(false)) {
			return true;
		}
		List<Long> tempAccounts = getAccountsForTemplate(tempID);
		int accountsLen = tempAccounts.size();
		/* If all_accounts is true, then this list will contain -1 alone */
		Boolean allAccountsTemp = tempAccounts.remove(new Long(-1L));
		if (allAccountsTemp) {
			return true;
		}

		Long loggedInUserID = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		if (ServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserID)) {
			ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts();
			// accountsLen was taken before removing -1, but that removal only succeeds on an
			// all-accounts template, which has already returned true, so the bound matches the
			// list here.
			for(int itr=0; itr<accountsLen; itr++){
				if(userAccounts.contains(tempAccounts.get(itr))){
					return true;
				}
			}
			return false;
		}
		return tempAccounts.contains(AccountUtil.getInstance().getRequesterAccount(loggedInUserID));
	}
	
	/**
	 * When the input marks the template as for all accounts, every mapping row is removed from the
	 * data object, so no explicit account mappings are saved alongside the flag.
	 */
	public DataObject handleTempAccMappingInAddOrEdit(APIRequest apiRequest, DataObject dObj) throws DataAccessException {
		JSONObject inputData = apiRequest.inputData.getInputJSON(); 
		if (inputData != null && inputData.has(this.entityName)) {
			JSONObject releaseTempData = inputData.getJSONObject(this.entityName);
			Boolean isAllAccounts = releaseTempData.optBoolean(allAccountsFieldName);
			if (isAllAccounts && dObj.containsTable(mappingTable)) {
				dObj.deleteRows(mappingTable, (Criteria) null);
			}
		}

		return dObj;
	}
	
	/**
	 * Only GET operations are checked; every other operation is allowed here. The id comes from
	 * the bean, or from the convenience operation parameter when the original entity is this
	 * template entity.
	 */
	public boolean isAuthorizedForTemplate(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		EntityOperation oper = info.originalEntityOperation;
		if (EntityOperation.GET.equals(oper)) {
			Long templateId = (eob != null) ? eob.getId() : null;
			if (templateId == null) {
				if (info.originalEntity.getName().equals(this.entityName)) {
					String tempStr = apiRequest.convenienceOperationParam;
					templateId = (tempStr == null) ? null :  Long.valueOf(tempStr);
				}
			}
			if (templateId != null) {
				return isUserAuthorizedToViewTemplate(templateId);
			}
		}

		return true;
	}
	
	public boolean isTemplateValidForAccount(Long templateId, Long accountId) throws Exception {
		List<Long> templateAccounts = getAccountsForTemplate(templateId);
		return (templateAccounts.contains(-1L) || templateAccounts.contains(accountId));
	}

	/**
	 * A null or JSON-null template skips validation. A template given without an id is resolved
	 * through the allowed-value lookup, and that id is written back into the bean. Error 4001,
	 * naming the relationship field, is raised when the template is neither for all accounts nor
	 * tied to accountID.
	 */
	public void validateAccountAndTemplate(Long accountID, EntityBeanObject templateJSON, Entity entity) throws Exception {
		if(templateJSON == null || JSONObject.NULL.equals(templateJSON)){
			return;
		}
		Field templateField = EntityFields.getRelationshipField(entity, Entity.getByName(entityName));
		Long templateID = templateJSON.getId();
		if(templateID == null){
			templateID = APIFrameworkUtil.checkAllowedValueAndGetId(entity, templateField, APIContext.getAPIRequest().entityId, templateJSON, null);
			templateJSON.setId(templateID);
		}
		List<Long> tempAccsList = getAccountsForTemplate(templateID);
		if(!tempAccsList.remove(-1L) && !tempAccsList.contains(accountID)){
			throw new SDPAPIException(validationErrorMessage, 4001, templateField.getName());
		}
	}
	
	/**
	 * For users who can view all accounts, this excludes templates that have the all-accounts
	 * column false and no mapping row, meaning templates with no account configured at all. The
	 * subquery is built before the hook below may narrow it.
	 */
	public Criteria hideEntitiesWithoutAccountConfigured(Criteria criteria) {
		if (MSPDeskUtil.getInstance().canUserViewAllAccountsInAPIContext()) {
			SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable(templateTable));
			subQuery.addSelectColumn(Column.getColumn(templateTable, templateTableIdColumn));
			
			Join join = new Join(templateTable, mappingTable, new String[] {templateTableIdColumn},  new String[] {mappingTableIdColumn}, Join.LEFT_JOIN);
			subQuery.addJoin(join);
			Criteria scopeCri = new Criteria(Column.getColumn(templateTable, allAccountsColumn), false, QueryConstants.EQUAL);
			scopeCri = scopeCri.and(new Criteria(Column.getColumn(mappingTable, mappingTableIdColumn), null, QueryConstants.EQUAL));
			subQuery.setCriteria(scopeCri);
			
			modifySubQueryForAGConfiguredEntities(subQuery);
			
			 criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn(templateTable, templateTableIdColumn), new DerivedColumn(templateTableIdColumn, subQuery), QueryConstants.NOT_IN));
		}
		return criteria;
	}
	
	protected void modifySubQueryForAGConfiguredEntities(SelectQueryImpl subQuery) {
		// Does nothing here; subclasses may narrow the subquery.
	}
}
