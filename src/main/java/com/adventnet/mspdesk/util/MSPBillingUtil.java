package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Map;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.workorder.form.MarkRequestForBillingForm;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.form.AssociateContractForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.transaction.UserTransaction;

/**
 * Billing of requests against the accounts' contracts.
 */
public class MSPBillingUtil {
	private static MSPBillingUtil util;

	protected MSPBillingUtil() {
	}

	public static synchronized MSPBillingUtil getInstance() {
		if (util == null) {
			util = new MSPBillingUtil();
		}
		return util;
	}

	/** WorklogBillingStatus.BILLINGSTATUS of a charge not yet billed, and of one billed. */
	public static final Integer NOT_BILLED = 1;
	public static final Integer BILLED = 2;

	/** WorklogBillingStatus.BILLEDTHROUGH of a charge billed through the "Contract" or marked billed "Manual"ly. */
	public Integer getworklogBillingMode(String mode) {
		return "Contract".equals(mode) ? 1 : "Manual".equals(mode) ? 2 : null;
	}

	private Object contractValue(Long contractId, String column) throws Exception {
		return DBUtilities.getInstance().getResultObject("AccountContract",
				new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL), column);
	}

	/** Adds the billing status (not billed) of a new worklog to the rows that add it. */
	public void addBillingStatus(DataObject worklog, Object chargeId) {
		Row status = new Row("WorklogBillingStatus");
		status.set("CHARGEID", chargeId);
		status.set("BILLINGSTATUS", NOT_BILLED);
		worklog.addRow(status);
	}

	/** The account of the billing contract. */
	public Long getAccountIdFromContId(Long contractId) throws Exception {
		return (Long) contractValue(contractId, "ACCOUNTID");
	}

	/** Whether the contract bills the charges of requests not yet closed. */
	public boolean billUnclosed(Long contractId) throws Exception {
		return Boolean.TRUE.equals(contractValue(contractId, "BILLUNCLOSED"));
	}

	/** The service plan of the billing contract, or null. */
	public ServicePlanDetails getServicePlanForContract(Long contractId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountContract"));
		query.addJoin(new Join("AccountContract", "ServicePlan", new String[] {"SERVICEPLANID"}, new String[] {"SERVICEPLANID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ServicePlan", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL));
		return new ServicePlanDetails((String) DataAccessUtil.getInstance().get(query).getFirstValue("ServicePlan", "PLANTYPE"));
	}

	/** Whether the current user may see the charges (technician and total) of worklogs: admins and billing managers. */
	public boolean isAllowedToViewTotalCost() throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		return sdUtil.isUserContainsRole("SDAdmin") || sdUtil.isUserContainsRole("AddBillingContract");
	}

	/** The contracts running now (FROMDATE to TODATE, ms), id to name. */
	public Map getActiveContractNamesHash() throws Exception {
		long now = System.currentTimeMillis();
		Criteria criteria = new Criteria(Column.getColumn("MaintenanceContract", "FROMDATE"), now, QueryConstants.LESS_EQUAL)
				.and(new Criteria(Column.getColumn("MaintenanceContract", "TODATE"), now, QueryConstants.GREATER_EQUAL));
		return ServiceDeskUtil.getInstance().getAsHashtable(DataAccessUtil.getInstance().get("MaintenanceContract", criteria),
				"MaintenanceContract", "CONTRACTID", "CONTRACTNAME");
	}

	/** The billing contract of the request (WorkOrderToContract), 0 when it has none. */
	public Long getContractId(Long woId) throws Exception {
		Object contractId = DBUtilities.getInstance().getResultObject("WorkOrderToContract", workOrderCriteria(woId), "CONTRACTID");
		return contractId == null ? Long.valueOf(0L) : (Long) contractId;
	}

	public Object getContractNameFromContractId(Long contractId) throws Exception {
		return DBUtilities.getInstance().getResultObject("AccountContract",
				new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL), "CONTRACTNAME");
	}

	public Boolean isRequestInContract(Long woId) throws Exception {
		return getContractId(woId) != 0L;
	}

	/** Whether the request has been billed. */
	public boolean isWorkOrderBilled(Long woId) throws Exception {
		return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("WorkOrderToContract", workOrderCriteria(woId), "ISBILLED"));
	}

	public void markRequestAsBilled(Long woId) throws Exception {
		setWorkOrderBillingValue(woId, "ISBILLED", Boolean.TRUE);
	}

	public void markRequestAsUnBilled(Long woId) throws Exception {
		setWorkOrderBillingValue(woId, "ISBILLED", Boolean.FALSE);
	}

	/** Whether the contract of a request may be changed in the request (AssociateContract/AllowContractChangeInRequest). */
	public boolean allowBillingContractChangeInRequest() throws Exception {
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("AssociateContract", "AllowContractChangeInRequest");
	}

	/** The account's contracts in force today (no dates means always), as AccountContract rows. */
	public DataObject getActiveContractDO(Long accountId) throws Exception {
		Long now = System.currentTimeMillis();
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountContract"));
		query.addSelectColumn(Column.getColumn("AccountContract", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), accountId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AccountContract", "FROMDATE"), null, QueryConstants.EQUAL)
						.or(new Criteria(Column.getColumn("AccountContract", "FROMDATE"), now, QueryConstants.LESS_EQUAL)))
				.and(new Criteria(Column.getColumn("AccountContract", "TODATE"), null, QueryConstants.EQUAL)
						.or(new Criteria(Column.getColumn("AccountContract", "TODATE"), now, QueryConstants.GREATER_EQUAL))));
		query.addSortColumn(new SortColumn(Column.getColumn("AccountContract", "CONTRACTNAME"), true));
		return DataAccessUtil.getInstance().get(query);
	}

	/** Whether worklogs of request tasks are billed too (Worklog/AllowTaskWorklogBilling). */
	public boolean canAllowTaskWorklogBilling(Long woId, Long taskId) throws Exception {
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Worklog", "AllowTaskWorklogBilling");
	}

	/** The worklogs (ChargesTable joined to WorkOrderToCharge) of the request; its tasks keep no worklogs of their own here. */
	public SelectQueryImpl getQueryForWorkLogsOfWorkOrder(Long woId, boolean includeTaskWorklogs) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ChargesTable"));
		query.addJoin(new Join("ChargesTable", "WorkOrderToCharge", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ChargesTable", "*"));
		query.setCriteria(new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), woId, QueryConstants.EQUAL));
		return query;
	}

	/** The service plan of the request's contract. */
	public ServicePlanDetails getServicePlanDetails(Long woId) throws Exception {
		return getServicePlanForContract(getContractId(woId));
	}

	/** Marks the request billable ("on" in allWorklogs: its worklogs too) and records REQBILL in its history. */
	public void billRequest(MarkRequestForBillingForm form, Long userId) throws Exception {
		setRequestBillable(form, userId, true);
	}

	public void unbillRequest(MarkRequestForBillingForm form, Long userId) throws Exception {
		setRequestBillable(form, userId, false);
	}

	private void setRequestBillable(MarkRequestForBillingForm form, Long userId, boolean billable) throws Exception {
		Long woId = Long.valueOf(form.getWorkOrderID());
		Object previous = DBUtilities.getInstance().getResultObject("WorkOrderToContract", workOrderCriteria(woId), "ISBILLABLE");
		setWorkOrderBillingValue(woId, "ISBILLABLE", billable);
		if ("on".equals(form.getAllWorklogs())) {
			setWorklogsBillable(woId, billable);
		}
		addBillingHistory(woId, billable ? "REQBILL" : "REQNONBILL", userId, form.getDesc(), "ISBILLABLE", previous == null ? Boolean.TRUE : previous, billable);
	}

	/**
	 * Associates the request with the form's contract (0 removes it), which must be an active contract
	 * of the request's account. By the form's flags ("true" or "on") the given worklogs move to the
	 * contract, are marked non-billable, and the request is marked non-billable. History is recorded
	 * unless skipHistory is set.
	 */
	public void associateContract(Long woId, AssociateContractForm form, DataObject chargesDO, boolean skipHistory) throws Exception {
		Long contractId = form.getContractId();
		Long previous = getContractId(woId);
		if (contractId != 0L && getActiveContractDO(MSPDeskUtil.getInstance().getWOAccountId(woId)).getRow("AccountContract",
				new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL)) == null) {
			throw new ServiceDeskException("Contract " + contractId + " is not an active contract of the account of request " + woId);
		}
		List<Long> chargeIds = new ArrayList<Long>();
		for (Iterator rows = chargesDO.getRows("ChargesTable"); rows.hasNext();) {
			chargeIds.add((Long) ((Row) rows.next()).get("CHARGEID"));
		}
		UserTransaction transaction = ResourcesUtil.getInstance().getUserTransaction();
		transaction.begin();
		try {
			setWorkOrderBillingValue(woId, "CONTRACTID", contractId == 0L ? null : contractId);
			if (isSet(form.getConvertWorklogs()) && !chargeIds.isEmpty()) {
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WorklogToContract", "CHARGEID"), chargeIds.toArray(), QueryConstants.IN));
				DataObject worklogContracts = DataAccessUtil.getInstance().constructDataObject();
				for (Long chargeId : contractId == 0L ? new ArrayList<Long>() : chargeIds) {
					Row row = new Row("WorklogToContract");
					row.set("CHARGEID", chargeId);
					row.set("CONTRACTID", contractId);
					worklogContracts.addRow(row);
				}
				ResourcesUtil.getInstance().add(worklogContracts);
			}
			if (isSet(form.getNonBillable())) {
				setWorklogsBillable(woId, false);
			}
			if (isSet(form.getMarkRequestAsNonBillable())) {
				setWorkOrderBillingValue(woId, "ISBILLABLE", Boolean.FALSE);
			}
			if (!skipHistory && !contractId.equals(previous)) {
				addBillingHistory(woId, contractId == 0L ? "Contract Disassociated" : "Contract Associated", ServiceDeskUtil.getInstance().getUserId(),
						null, "CONTRACTID", previous == 0L ? null : previous, contractId == 0L ? null : contractId);
			}
			transaction.commit();
		} catch (Exception e) {
			transaction.rollback();
			throw e;
		}
	}

	private static boolean isSet(String flag) {
		return "true".equalsIgnoreCase(flag) || "on".equalsIgnoreCase(flag);
	}

	private static Criteria workOrderCriteria(Long woId) {
		return new Criteria(Column.getColumn("WorkOrderToContract", "WORKORDERID"), woId, QueryConstants.EQUAL);
	}

	/** Sets a column of the request's WorkOrderToContract row, adding the row when missing. */
	private void setWorkOrderBillingValue(Long woId, String column, Object value) throws Exception {
		DataObject billing = DataAccessUtil.getInstance().get("WorkOrderToContract", workOrderCriteria(woId));
		Row row = billing.getRow("WorkOrderToContract");
		if (row == null) {
			row = new Row("WorkOrderToContract");
			row.set("WORKORDERID", woId);
			row.set(column, value);
			billing.addRow(row);
		} else {
			row.set(column, value);
			billing.updateRow(row);
		}
		ResourcesUtil.getInstance().update(billing);
	}

	private void setWorklogsBillable(Long woId, boolean billable) throws Exception {
		Object[] chargeIds = DBUtilities.getInstance().getResultVector("WorkOrderToCharge",
				new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), woId, QueryConstants.EQUAL), "CHARGEID").toArray();
		UpdateQueryImpl update = new UpdateQueryImpl("ChargesTable");
		update.setUpdateColumn("ISBILLABLE", billable);
		update.setCriteria(new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), chargeIds, QueryConstants.IN));
		ResourcesUtil.getInstance().update(update);
	}

	/** A WorkOrderHistory entry with the change of one column. */
	private void addBillingHistory(Long woId, String operation, Long userId, String description, String column, Object previous, Object current) throws Exception {
		DataObject history = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("WorkOrderHistory");
		row.set("WORKORDERID", woId);
		row.set("OPERATION", operation);
		row.set("OPERATIONOWNERID", userId);
		row.set("OPERATIONTIME", System.currentTimeMillis());
		row.set("DESCRIPTION", description);
		history.addRow(row);
		Row diff = new Row("WorkOrderHistoryDiff");
		diff.set("HISTORYID", row.get("HISTORYID"));
		diff.set("COLUMNNAME", column);
		diff.set("PREV_VALUE", previous == null ? null : previous.toString());
		diff.set("CURRENT_VALUE", current == null ? null : current.toString());
		history.addRow(diff);
		ResourcesUtil.getInstance().add(history);
	}
}
