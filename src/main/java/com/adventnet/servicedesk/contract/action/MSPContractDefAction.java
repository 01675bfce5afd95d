/*
 * Wraps the contract definition action with account handling. It finds the contract ID from
 * contractID, cID or, in renew and edit modes, oldContractID. It publishes the contract's account
 * as the contractAccountId request attribute and stops with AuthError when the user is not
 * authorised for the contract. When the thread-local account slot "1" holds "0", it puts the
 * user's first account there while the parent action runs, then restores the saved value.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class  MSPContractDefAction extends ContractDefAction  {

    /**
     * Constructor for MSPContractDefAction.
     * @throws Exception
     */
    public MSPContractDefAction() throws Exception {
        super();
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        HashMap map = MSPThreadLocal.get();
        // Slot "1" of the MSPThreadLocal map holds the current account ID as a String. It is saved
        // here so it can be written back after the parent runs.
        String oldAccountId = (String)map.get("1");
        
        String contractMode = request.getParameter("contractMode");
        String contractId = request.getParameter("contractID");
        if(contractId == null)
            contractId = request.getParameter("cID");
        // cID was already tried above, so in renew and edit modes only oldContractID can still
        // supply an ID here.
        if((contractId == null) && ((("renewCO").equals(contractMode)) || (("renewedCO").equals(contractMode)) || (("editCO").equals(contractMode)))) {
            if(request.getParameter("cID")!=null) {
                contractId = request.getParameter("cID");
            }
            else {
                if(request.getParameter("oldContractID") != null) {
                    contractId = request.getParameter("oldContractID");
                }
            }
        }
        if((contractId != null) && (!("").equals(contractId))) {
            String accountId = null;
            // Any failure is swallowed and leaves the attribute null, for example a non-numeric ID
            // or no account mapping (toString on null throws).
            try {
                accountId = getAccountForContract(new Long(contractId)).toString();
            }
            catch (Exception e) {
            }
            request.setAttribute("contractAccountId",accountId);
        }
        else {
            request.setAttribute("contractAccountId",oldAccountId);
        }
        if(!MSPDeskUtil.getInstance().isUserAuthorised(contractId,"Contract")) {
            return mapping.findForward("AuthError");
        }
        // If no account has been set, use the first account of the user

        if(oldAccountId.equals("0")) {
            // Uses the first key of the returned map, so which account is picked depends on that
            // map's iteration order.
            Map accountsMap = AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
            Iterator accountIter = accountsMap.keySet().iterator();
            if(accountIter.hasNext()) {
                Long accountId = (Long)accountIter.next();
                map.put("1", accountId+"");
                MSPThreadLocal.set(map);
            }
        }
        ActionForward returnValue = super.execute(mapping, form, request, response);

        // Restore the previous account
        map.put("1", oldAccountId);
        // Writes the original account back even when the parent replaced it, so the temporary
        // account does not outlive this request.
        MSPThreadLocal.set(map);
        // Copies whatever the cID request attribute holds after the parent action ran into the
        // contractID attribute.
        request.setAttribute("contractID", request.getAttribute("cID"));

        return returnValue;
    }

    private Long getAccountForContract(Long contId)throws Exception {
        return (Long)(DBUtilities.getInstance().getResultObject("ContractAccountMapping", new Criteria(Column.getColumn("ContractAccountMapping", "CONTRACTID"), contId, QueryConstants.EQUAL), "ACCOUNTID"));
    }
}
