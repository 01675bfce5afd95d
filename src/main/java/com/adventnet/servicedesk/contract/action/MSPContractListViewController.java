/*
 * Builds the contracts list query with account scoping. The account comes from the
 * persistentAccountId request parameter, or else from the session. The view is refused unless the
 * user has ViewContract and either no account or "0" is chosen, or the user is authorised for that
 * account. Each contract is joined to its account name, and rows are limited to the chosen account
 * or, for non-admins with none chosen, to all their accounts.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Map;
import java.util.logging.Logger;

/**
 * MSPContractListViewController.
 */
public class MSPContractListViewController extends ContractListViewController {
    private static Logger logger = Logger.getLogger("com.adventnet.mspdesk.billing.MSPContractListViewController");

    /**
     * default constructor.
     */
    public MSPContractListViewController() {
    }

    /**
     * Provides the select query for the contracts list view.
     * The Query is built based on the Contract(View Scope) role assigned to
     * the logged in Technician.
     * @param viewCtx ViewContext.
     * @return SelectQuery.
     */
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        // The request parameter wins over the value kept in the session.
        String accountId = viewCtx.getRequest().getParameter("persistentAccountId");
        if (accountId == null) {
            accountId = (String) viewCtx.getRequest().getSession().getAttribute("persistentAccountId");
        }
        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract") && (accountId == null || accountId.equals("0") || AccountUtil.getInstance().isUserAuthorizedForAccount(accountId))) {
            SelectQuery query = super.fetchAndCacheSelectQuery(viewCtx);
            // Requests marked fromAccTab=true do not overwrite the account saved in the session.
            if (viewCtx.getRequest().getParameter("fromAccTab") == null || !(viewCtx.getRequest().getParameter("fromAccTab").equals("true"))) {
                viewCtx.getRequest().getSession().setAttribute("persistentAccountId", accountId);
            }
            // The left join alone would keep contracts without an account row. The inner join to
            // SDOrganization that follows drops them, because their null ACCOUNTID matches no
            // ORG_ID.
            Join contractAccount = new Join("MaintenanceContract", "ContractAccountMapping", new String[] {"CONTRACTID"}, new String[] {"CONTRACTID"}, Join.LEFT_JOIN);
            query.addJoin(contractAccount);
            Table orgTable = new Table("SDOrganization","sdOrg");
			Join accountName=new Join(new Table("ContractAccountMapping"),orgTable,new String[]{"ACCOUNTID"},new String[]{"ORG_ID"},Join.INNER_JOIN);
	        query.addJoin(accountName);
	        // Exposes the organization name as the AccountName column.
	        query.addSelectColumn(Column.getColumn(orgTable.getTableAlias(), "NAME", "AccountName"));

            Criteria accountCriteria = null;
            // For example, accountId "12" gives ACCOUNTID = 12. Null or "0" falls to the non-admin
            // branch, and an SDAdmin with no account chosen gets no account filter.
            if ((accountId != null) && (!"0".equals(accountId))) {
                try {
                    accountCriteria = new Criteria(Column.getColumn("ContractAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                Map sites = MSPFactory.getAccountUtil().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
                Object[] keys = sites.keySet().toArray();
                accountCriteria = new Criteria(Column.getColumn("ContractAccountMapping", "ACCOUNTID"), keys, QueryConstants.IN);
            }
            if (accountCriteria != null) {
                Criteria oldCriteria = query.getCriteria();
                if (oldCriteria != null) {
                    // ANDing with the existing criteria keeps whatever filters the parent query
                    // already had.
                    accountCriteria = accountCriteria.and(oldCriteria);
                }
                query.setCriteria(accountCriteria);
            }
            return query;
        }
        else {
            // Reached when the role is missing or the user is not authorised for the requested
            // account.
            throw new ServiceDeskException("User is not authorized of this view");
        }
    }
}
