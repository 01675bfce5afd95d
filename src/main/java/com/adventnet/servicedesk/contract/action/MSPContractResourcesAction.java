/*
 * Guards the contract resources view and narrows its query by account and site. execute requires
 * ViewContract, and returns AuthError when the contract's mapped account is one the user is not
 * authorised for. Otherwise it defaults a null search string to empty and delegates to the parent.
 * setMSPCriteria ANDs getMSPCriteria's result into a query. getMSPCriteria reads the account and
 * view-all flag from the MSPThreadLocal map and, for restricted users, adds a site filter.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.contract.form.ContractResourcesForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action class for contract resources view
 *
 */
public class MSPContractResourcesAction extends ContractResourcesAction{
    protected Logger logger = Logger.getLogger(MSPContractResourcesAction.class.getName());
    public MSPContractResourcesAction() throws Exception{
    }
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception {
        ContractResourcesForm mrf = (ContractResourcesForm)form;
        String searchString = mrf.getSearchString();
        // A null search string is stored as empty before the parent action runs.
        if(searchString == null) {
            mrf.setSearchString("");
        }
        String contractID = request.getParameter("contractID");
        // The request parameter wins; the form's contract ID is used only when that parameter is
        // null or empty.
        if(contractID == null || contractID.equals("")) {
            contractID = mrf.getContractID();
        }

        if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract") ) {
            if(contractID != null && !(contractID.isEmpty()) )
            {
                Long accID= (Long) DBUtilities.getInstance().getResultObject("ContractAccountMapping", new Criteria(Column.getColumn("ContractAccountMapping", "CONTRACTID"), contractID, QueryConstants.EQUAL), "ACCOUNTID");
                // A contract with no account mapping yields null here and is let through.
                if ((accID!=null) && !AccountUtil.getInstance().isUserAuthorizedForAccount(String.valueOf(accID))) {
                    return mapping.findForward("AuthError");
                }
            }
            return super.execute(mapping, form, request, response);
        }
        else {
            return mapping.findForward("AuthError");
        }
    }
    private Criteria getMSPCriteria() throws Exception {
        HashMap resources = MSPThreadLocal.get();
        Criteria accountCriteria=null;
        // With a null or empty thread-local map, viewAll stays true and accountCriteria stays
        // null, so no filter is added.
        boolean viewAll = true;
        String accountId = null;
        if(resources!=null && !resources.isEmpty())
        {
            try{
               // Slot "14" holds the Boolean view-all flag and slot "1" the account ID. A missing
               // or wrong-typed flag throws before accountCriteria is set, so the catch block runs
               // with no account filter.
               viewAll = ((Boolean)resources.get("14")).booleanValue();
               accountId = (String)resources.get("1");
               // A resource matches the account through either its site mapping or its software
               // license mapping.
               accountCriteria=new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
               accountCriteria=accountCriteria.or(new Criteria(Column.getColumn("SWLicenseAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
            }
            catch(Exception ex)
            {
                // viewAll stays true only when the user holds none of these four roles.
                String[] viewScope = {"ViewScopedReq","ViewQueueReq","ViewAssociatedAccountData","ViewAssociatedSiteData"};//Roles that restrict the technician's view
                for(int i=0;i<viewScope.length;i++) {
                    viewAll &= (!ServiceDeskUtil.getInstance().isUserContainsRole(viewScope[i],ServiceDeskUtil.getInstance().getUserId()));
                }
            }
        }

        if(!viewAll) {
            Vector techSites = ServiceDeskUtil.getInstance().getAssociatedSites(ServiceDeskUtil.getInstance().getUserId());
            // Adds a null entry to the technician's sites before the IN condition is built; sites
            // [3,4] become [3,4,null].
            techSites.add(null);
            Criteria techSitesCriteria = new Criteria(Column.getColumn("Resources", "SITEID"), techSites.toArray(), QueryConstants.IN);
            if(accountCriteria != null){
                // With both parts present, a resource must match the account and one of the
                // allowed sites.
                accountCriteria = accountCriteria.and(techSitesCriteria);
            }else{
                accountCriteria = techSitesCriteria;
            }
        }
        logger.log(Level.FINE,"getMSPCriteria() mspCriteria or accountCriteria:::{0}",accountCriteria);
        return accountCriteria;
    }
    /**
     * When getMSPCriteria returns null the query is left untouched; otherwise the MSP criteria are
     * ANDed with any existing criteria.
     */
    protected void setMSPCriteria(SelectQuery sq)throws Exception {
        Criteria oldCriteria = sq.getCriteria();
        Criteria mspCriteria = getMSPCriteria();
        if(mspCriteria != null) {
            if(oldCriteria != null) {
                mspCriteria = mspCriteria.and(oldCriteria);
            }
            sq.setCriteria(mspCriteria);
        }
    }
}
