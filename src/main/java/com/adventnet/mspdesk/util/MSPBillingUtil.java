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
		Row plan = DataAccessUtil.getInstance().get(query).getRow("ServicePlan");
		return plan == null ? null : new ServicePlanDetails((String) plan.get("PLANTYPE"));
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
}
