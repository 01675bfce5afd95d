/*
 * Attaches a billing contract to a work order in two passes that share one entry point, and both
 * passes first check access to the work order and the contract permissions. When the form carries
 * no contract id, a selection page is built: the form gets its defaults from global configuration,
 * and the account's active contracts are sorted into hourly and fixed-charge lists. When the form
 * carries a contract id, the request must be a POST. The work order's charge rows are then passed
 * to the billing utility to associate the contract, a success or failure message goes into the
 * session, and the user returns to the work order view.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.AssociateContractForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AssociateContractAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        AssociateContractForm f = (AssociateContractForm) form;
        String woIdStr = request.getParameter("woId");
        SDResourceBundle bnd = new SDResourceBundle(request);
        // The woId parameter must be numeric; new Long throws NumberFormatException otherwise,
        // before any access check runs.
        boolean canAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(new Long(woIdStr));

        if (!canAccess) {
            request.setAttribute("ErrorMsg", bnd.getString("sdp.requests.updaterequest.autherror"));
            return mapping.findForward("AuthError");
        } else if (!MSPBillingUtil.getInstance().allowBillingContractChangeInRequest() || !MSPDeskUtil.getInstance().hasPermissionToAssociateContract()) {
            return mapping.findForward("AuthError");
        }
        String resultMessage = null;
        Long woId = new Long(woIdStr);
        Long accid = MSPDeskUtil.getInstance().getWOAccountId(woId);
        DataObject activeContDo = MSPBillingUtil.getInstance().getActiveContractDO(accid);
        DataObject chargesDO = ResourcesUtil.getInstance().constructDataObject();
        boolean includeTaskWorklogs = MSPBillingUtil.getInstance().canAllowTaskWorklogBilling(null, null);
        // The work-log query includes task work logs when that is allowed, and the
        // WorkOrderToCharge columns are added to it. The fetched data object serves both passes:
        // the display pass checks it for emptiness, and the save pass hands it to
        // associateContract.
        SelectQueryImpl sq = MSPBillingUtil.getInstance().getQueryForWorkLogsOfWorkOrder(woId, includeTaskWorklogs);
        sq.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));
        chargesDO = DataAccessUtil.getInstance().get(sq);

        // A missing contract id marks the first, display-only pass.
        if (f.getContractId() == null) {
            f.setWoId(woIdStr);
            f.setConvertWorklogs(GlobalConfigUtil.getInstance().getGlobalConfigValue("ConvertAllWorklogs", "AssociateContract"));
            f.setNonBillable(GlobalConfigUtil.getInstance().getGlobalConfigValue("MarkExistingWorklogsNonBillable", "AssociateContract"));
            f.setMarkRequestAsNonBillable(GlobalConfigUtil.getInstance().getGlobalConfigValue("MarkRequestNonBillable", "AssociateContract"));
            Long woContractId = MSPBillingUtil.getInstance().getContractId(woId);

            Iterator itr = activeContDo.getRows("AccountContract");
            HashMap<Long, String> contractMap = new HashMap<>();
            ArrayList<Long> chargePerHourContractIds = new ArrayList<>();
            ArrayList<Long> fixedTypeContractIds = new ArrayList<>();

            while (itr.hasNext()) {
                Row activeContRow = (Row) itr.next();
                Long contractId = (Long) activeContRow.get("CONTRACTID");
                String contractName = (String) activeContRow.get("CONTRACTNAME");
                String planType = MSPBillingUtil.getInstance().getServicePlanForContract(contractId).getPlanType();

                // Only "Charge Per Hour" and "Fixed Charge" plans are sorted out; a contract of
                // any other plan type still goes into contractMap, and so into the contract list,
                // but into neither type list.
                if ("Charge Per Hour".equals(planType)) {
                    chargePerHourContractIds.add(contractId);
                } else if ("Fixed Charge".equals(planType)) {
                    fixedTypeContractIds.add(contractId);
                }
                contractMap.put(contractId, contractName);
            }

            // Flags the page when the work order has no work-log charge rows.
            if (chargesDO.isEmpty()) {
                request.setAttribute("noWorkLogs", true);
            }

            request.setAttribute("fixedChargeContractsList", fixedTypeContractIds);
            request.setAttribute("hourlyContractsList", chargePerHourContractIds);
            request.setAttribute("currentContractId", woContractId);
            request.setAttribute("contractList",ServiceDeskUtil.getAsArrayListWithDefault(contractMap, null));
            return mapping.findForward("contractList");
        }
        // The second pass changes billing data, so only POST is accepted; a GET carrying a
        // contract id gets the auth error page.
        if (!"POST".equalsIgnoreCase(request.getMethod())) {
            return mapping.findForward("AuthError");
        }
        try {
            // When the user may not edit the billable flag of work logs, the submitted
            // non-billable choice is replaced with the global default, so the form cannot override
            // it.
            if (!MSPDeskUtil.getInstance().canModifyIsBillableWorkLogField()) {
                f.setNonBillable(GlobalConfigUtil.getInstance().getGlobalConfigValue("MarkExistingWorklogsNonBillable", "AssociateContract"));
            }
            MSPBillingUtil.getInstance().associateContract(woId, f, chargesDO, false);
            request.setAttribute("status", "success");
            resultMessage = bnd.getString("msp.contract.associate.contract.success");
            HdServiceDeskUtil.addSuccessMessageToSession(request, resultMessage);
        } catch (Exception e) {
            e.printStackTrace();
            request.setAttribute("status", "failed");
            resultMessage = bnd.getString("msp.contract.associate.contract.failure");
            HdServiceDeskUtil.addFailureMessageToSession(request, resultMessage, Boolean.FALSE);
        }
        // Both outcomes end on the view page of the same work order, built from the numeric woId.
        String path = "/WorkOrder.do?woMode=viewWO&woID=" + woId;
        return new ActionForward(path, true);
    }
}
