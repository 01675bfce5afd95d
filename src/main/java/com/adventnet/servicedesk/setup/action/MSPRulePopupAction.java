/*
 * Builds the option list for one rule-criteria popup in the multi-account edition, and picks
 * whether the criterion is edited as a select box or a text box. The request's selVal names the
 * criterion. A numeric code selects a built-in field whose values come from account-, site- or
 * category-aware helpers, and an "ACC_"-prefixed value selects an account additional field.
 * Auto-action rules narrow the lists to the accounts passed in accountsList, or widen them to all
 * accounts. The values are stored as the "itemArrayList" request attribute. Any criterion this
 * class does not handle falls back to the parent popup action.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.setup.form.RulePopUpForm;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.MSPTechAutoAssignUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPRulePopupAction extends RulePopUpAction{
	
    private static final Logger LOGGER = Logger.getLogger(MSPRulePopupAction.class.getName());
    private AssetUtil assetUtil = null;
    
    public MSPRulePopupAction() throws Exception {
        assetUtil = AssetUtil.getInstance();
    }
    
    /**
     * Reads the criterion from the form and the request parameters, fills the option list in one
     * branch per criterion code, and sets handled when this class owns the answer. When handled is
     * true it forwards to "ruleDiv" for auto actions, or to the popup view with the criterion
     * label in the query string. Otherwise it defers to the parent, as it does for archive
     * requests and for technician auto-assign category lookups.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        RulePopUpForm popUpForm = (RulePopUpForm)form;
        String selVal = popUpForm.getSelVal();  
        LOGGER.log(Level.FINE," selVal : {0}", selVal);
        String criteria = null;
        String popup = "textBox";  
        // Archive popups run the parent logic with the thread-local map cleared, so the parent
        // sees no multi-account context. The map is put back afterwards, so later code on this
        // thread still sees it.
        if("true".equals(request.getParameter("isArchive"))) {
            HashMap map = MSPThreadLocal.get();
            MSPThreadLocal.set(null);
            ActionForward af = super.execute(mapping, form, request, response);
            MSPThreadLocal.set(map);
            return af;
        }
        Long accountID = null;
        String siteIDStr = request.getParameter("siteID");
        String element1 = request.getParameter("element1");
        String element2 = request.getParameter("element2");
        String from = request.getParameter("from");
        String mode = request.getParameter("mode");
        String module = request.getParameter("module");
        String critId = request.getParameter("critId");
        boolean handled = false;
        String customtriggerAllAccounts = "";
        String accsList = "";
        Long[] accs = null;
        // Only auto-action rules read the account scope. There customtriggerAllAccounts is left
        // null when the parameter is absent, which the branches below read as "use accs". In every
        // other mode it stays "", which is non-null.
        if(mode.equals("forautoaction"))
        {
             customtriggerAllAccounts = request.getParameter("customtriggerAllAccounts");
            accsList = request.getParameter("accountsList");
            if(accsList != null && !accsList.equals("")){
                // Account IDs are joined with "#----#". For example "3#----#7" gives accs = {3,
                // 7}. A non-numeric part throws NumberFormatException here, before the try block.
                String[] accountsList = accsList.split("#----#"); 
                accs = new Long[accountsList.length];
                for (int i=0; i<accountsList.length; i++) {
                    accs[i] = Long.valueOf(accountsList[i]);  
                }  
            }
            // Under an SCP license every auto-action list is built across all accounts, whatever
            // the request asked for.
            if(ServiceDeskUtil.isSCPLicense()){customtriggerAllAccounts = "true";}
        }

        // These parameters are appended to the popup forward path at the end, after "?criteria=…".
        // The numeric and decimal account fields can later add a propType.
        String urlStr = "&element1="+element1+"&element2="+element2+"&from="+from+"&mode="+mode;
        LOGGER.log(Level.FINE," urlStr {0}", urlStr);
        Long siteID = null;
        // Both the literal "null" and "-1" mean no site, so siteID stays null and accountID is not
        // looked up.
        if(siteIDStr != null && !siteIDStr.equals("null") && !siteIDStr.equals("-1")){
            siteID = new Long(siteIDStr);
        }
        try {
            if(siteID != null){
                accountID = AccountUtil.getInstance().getAccountForSite(siteID);
            }
            // Only the ACC_UDF branch uses these additional-field definitions. They are fetched
            // before selVal is checked, so a failure here is caught below and leaves handled
            // false.
            Vector accVector = AccountUtil.getInstance().getAccAddFieldForBR();
             SDResourceBundle bundle = new SDResourceBundle(request);
            if(selVal != null && !selVal.equals("")){
                int selValInt = 0;
                // A non-numeric selVal, such as an "ACC_"-prefixed field key, becomes 0. That
                // value can only reach the ACC_UDF branch if it also fails the range test below.
                try{
                selValInt = new Integer(selVal).intValue();
                } catch(Exception e) {
                    selValInt = 0;
                }
                Map options = new Hashtable();
                // Built-in codes are 1–15, anything from 49 upward, or the account code from
                // MSPTechAutoAssignUtil. This is why 103, 200, 500, 501 and 600 also enter this
                // block. Codes inside the range that have no branch leave handled false and go to
                // the parent.
                if((selValInt > 0 && selValInt < 16) || selValInt >= 49 || (selValInt == MSPTechAutoAssignUtil.accountOption)) { 
                    if(selValInt == 6) {
                        handled = true;
                        // The default site gets no requester list, so options stays empty and no
                        // itemArrayList is set.
                        if(!java.util.Objects.equals(siteID, ServiceDeskUtil.getInstance().getDefaultSiteId()))
                        {
                        options = ServiceDeskUtil.getInstance().getRequestersForSites(new Object[]{siteID});
                        }
                        criteria = bundle.getString("sdp.requests.common.reqname");
                    } 
                    else if(selValInt == 200) {
                        criteria = bundle.getString("sdp.msp.account.pointofcontact");
                        options.put(Boolean.TRUE, bundle.getString("sdp.admin.settings.yes"));
                        options.put(Boolean.FALSE, bundle.getString("sdp.admin.settings.no"));
                        handled = true;
                    }
                    else if(selValInt == 7 && mode.equals("forautoaction")) {
                        handled = true;
                        if(customtriggerAllAccounts != null){
                            options = MSPDeskUtil.getInstance().getDepartmentsForAccounts(null);
                        }
                        else if(accs != null){
                            options = MSPDeskUtil.getInstance().getDepartmentsForAccounts(accs);
                        }
                        else
                            options = ServiceDeskUtil.getInstance().getDepartmentsForSLA(null);
                    }
                    else if(selValInt == 8) {
                        handled = true;   
                        // CIs for rules are scoped by auto-action accounts or by the selected
                        // site. Other callers get the CIs in the user's sites. An auto action with
                        // neither all accounts nor accs leaves the list empty.
                        if(from != null && from.equalsIgnoreCase("rule")) {
                            if(mode.equals("forautoaction")){
                                if(customtriggerAllAccounts != null){
                                    options = HdCMDBUtil.getInstance().getAllCIsInUserSite();
                                }
                                else if(accs != null){
                                    options = MSPCMDBUtil.getInstance().getAssetCIsForAccounts(accs);
                                }
                            } else {
                                options = MSPCMDBUtil.getInstance().getAllCIs(siteID);
                            }
                        } else {
                            options = HdCMDBUtil.getInstance().getAllCIsInUserSite();    
                        }
                        criteria = bundle.getString("sdp.helpdesk.common.cis");
                    }
                    else if(selValInt == 10) {
                        // Category lookups for technician auto-assign return straight from the
                        // parent, with the thread-local map cleared the same way as for archive
                        // requests.
                        if("true".equals(request.getParameter("isTechAutoAssign"))) {
                            HashMap map = MSPThreadLocal.get();
                            MSPThreadLocal.set(null);
                            ActionForward af = super.execute(mapping, form, request, response);
                            MSPThreadLocal.set(map);
                            return af;
                        }
                        handled = true;  
                        // In auto-action mode the categories come from the account scope.
                        // Otherwise they are taken for the account that owns the selected site,
                        // which is null when no site was given.
                        if(mode.equals("forautoaction")){
                            if(customtriggerAllAccounts != null){
                                options = WorkOrderUtil.getInstance().categoryDefinition();
                            }
                            else if(accs != null){
                                options = MSPDeskUtil.getInstance().getCategoryHash(accs,true,true);
                            }
                        }
                        else{
                            options =  MSPDeskUtil.getInstance().getCategoryHash(accountID, true, true);
                        }
                        criteria = bundle.getString("sdp.requests.common.category");
                    }
                    else if(selValInt == MSPTechAutoAssignUtil.accountOption) {
                        // Only users with the SDAdmin or HelpdeskConfig role get the account list.
                        // Other users still get a handled select box, but it has no items.
                        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
                            options =  AccountUtil.getInstance().getAllAccounts_ReadOnly();
                        }
                        criteria = bundle.getString("sdp.requests.common.account");
                        handled = true;
                    }
                    else if(selValInt == 14) {
                        // Auto actions list the queues of the chosen accounts, or all queues. When
                        // neither applies, getAllQueues(null) is used. Other modes list the queues
                        // of the selected site.
                        if(mode.equals("forautoaction")) {
                            if(customtriggerAllAccounts != null){
                                options = MSPDeskUtil.getInstance().getQueueListForAccounts(null); 
                            }
                            else if(accs != null ){
                                options = MSPDeskUtil.getInstance().getQueueListForAccounts(accs);
                            }
                            else {
                                 options = getAllQueues(null);
                            }
                        } else {
                            options = getAllQueues(siteID);
                        }
                        criteria = bundle.getString("sdp.requests.common.queue");
                        handled = true;
                    } 
                    else if(selValInt == 15) 
                    {
                        criteria = bundle.getString("sdp.requests.common.technician");
                        if(mode.equals("forautoaction")){
                            // Technicians are handled only for auto actions or for the archive
                            // configuration form. Any other caller falls back to the parent. Rule
                            // notifications also get a -1 entry for the point-of-contact
                            // placeholder, even when no technician list was loaded.
                            if(accs != null && customtriggerAllAccounts == null)
                                options = AccountUtil.getInstance().getAccountTechs(accs,ServiceDeskUtil.getInstance().getUserId(),false);
                            else  if(customtriggerAllAccounts != null)
                                options = ServiceDeskUtil.getInstance().getAllTechnician();
                            if(from != null && from.equals("rulenotification"))
                            {
                                options.put(-1L,"$POINT_OF_CONTACT$");
                            }
                            handled = true;
                        }
                        else if(request.getParameter("element1") != null && request.getParameter("element1").contains("SDArchiveConfigForm"))
                        {
                            options = ServiceDeskUtil.getInstance().getAllTechnician();
                            handled = true;
                        }
                    }
                    else if(selValInt == 49) {
                        handled = true;  
                        if(mode.equals("forautoaction")){
                            if(customtriggerAllAccounts != null){
                                options =  WorkOrderUtil.getInstance().popupSubCategoryDefinition();
                            }
                            else if(accs != null){
                                options = MSPDeskUtil.getInstance().getSubCategoryHash(accs,true);
                            }
                        }
                        else{
                            options = MSPDeskUtil.getInstance().getSubCategoryHash(accountID, true);
                        }
                        criteria = bundle.getString("sdp.common.subcategory");
                    }
                    else if(selValInt == 50) {
                        criteria = bundle.getString("sdp.common.item");
                        handled = true;   
                        if(mode.equals("forautoaction")){
                            if(customtriggerAllAccounts != null){
                                options =  WorkOrderUtil.getInstance().popupItemDefinition();
                            }
                            else if(accs != null){
                                options = MSPDeskUtil.getInstance().getItem(accs);
                            }
                        }
                        else{
                            options = MSPDeskUtil.getInstance().getItem(accountID);
                        }
                    }
                    else if(selValInt == 54)
                    {
                        criteria = bundle.getString("sdp.requests.common.site");
                        // The && terms bind before ||. The site list is therefore handled outside
                        // the add, edit and auto-action modes, or for an auto action that covers
                        // all accounts. Other cases go to the parent.
                        if(!mode.equals("forautoaction") && !mode.equals("add") && !mode.equals("edit") || mode.equals("forautoaction") && customtriggerAllAccounts != null)
                        {
                        Map hash = ServiceDeskUtil.getInstance().getAllSite(true);
                        options = AccountUtil.getInstance().getSiteHashWithAccountName(hash);
                        handled = true;
                        }
                    }
                    else if(selValInt == 500) {
                        handled = true;  
                        criteria = bundle.getString("sdp.msp.requests.markings.list.title");
                        options = MSPDeskUtil.getInstance().getHashForMarkRequestAs();
                    }
                    else if(selValInt == 501) {
                        handled = true;  
                        criteria = bundle.getString("sdp.header.contract");
                        options = MSPBillingUtil.getInstance().getActiveContractNamesHash();
                    }
                    else if(selValInt == 600) {
                        handled = true;  
                        criteria = bundle.getString("sdp.requests.common.account");
                        // Without an SCP license, accounts are limited to those owning the sites
                        // returned by getSitesForConfig for the selected site. With the license,
                        // all accounts are listed.
                        if(!ServiceDeskUtil.getInstance().isSCPLicense()){
                            SiteUtil siteutil = SiteUtil.getInstance();
                            ArrayList siteList = new ArrayList();
                            siteList = siteutil.getSitesForConfig(5,"refer",siteID);
                            options = AccountUtil.getInstance().getAccountsForSites(siteList);
                        }else{
                            options = AccountUtil.getInstance().getAllAccounts();
                        }
                    }
                    
                    else if("forautoaction".equals(mode) && "change".equals(module) && selValInt == 103)
                {
                     criteria = bundle.getString("sdp.common.changetemplate");
                     if(customtriggerAllAccounts != null){
                         options = ChangeTemplateUtil.getInstance().getActiveTemplates(null);
                     }
                    else if(accs != null)
                    {
                        Iterator it;
                        Row row;
                        DataObject dObj = MSPDeskUtil.getInstance().getChgTemplateAccountDO(accs,true);
                        // The for loop's update clause runs after its body. Each row is therefore
                        // read first and then stored as its template ID string mapped to its name.
                        for(it =dObj.getRows("ChangeTemplate");it.hasNext(); options.put(((Long)row.get("TEMPLATEID")).toString(), (String)row.get("NAME")))
                            row=(Row)it.next();

                    }
                     handled = true;
                }
                    // Every handled numeric code becomes a select box, and items are published
                    // only when at least one option was found. Codes 7, 15 and 54 also set
                    // selectBox when unhandled, but that value is unused, because handled is false
                    // and the parent builds the page.
                    if((selValInt >= 6 && selValInt <= 15) || (selValInt >= 49 && selValInt <= 54) || (selValInt == 500 || selValInt == 501) || (selValInt == MSPTechAutoAssignUtil.accountOption) || ( selValInt == 600) || (selValInt == 200) || (selValInt == 103)){ 
                        popup = "selectBox";
                        if(options.size()>0)
                        {
                            HdServiceDeskUtil.getAsArrayList(options, request, "itemArrayList");
                        }

                    } 
                } //int checking ends      
                else if(selVal.startsWith("ACC_UDF")) {
                    handled = true;
                    // The additional-field vector is read by fixed position. Index 1 holds the
                    // aliases, 3 the column names, 5 the field types and 7 a map from column name
                    // to pick-list values. Index 3 serves as both the column list and the key
                    // list.
                    Vector aliasVec = (Vector) accVector.get(1);
                    Vector columnVec = (Vector) accVector.get(3);
                    Vector fieldTypeVec = (Vector)accVector.get(5);
                    Map colNameVsPickListValues = (Map) accVector.get(7);
                    Vector selValueVec = (Vector) accVector.get(3);
                    for(int i=0; i<aliasVec.size(); i++ ){
                        // A field matches when "ACC_" followed by its column name equals selVal,
                        // ignoring case. Only the first match is used, because of the break below.
                        String tempStr = "ACC_"+selValueVec.get(i);
                        LOGGER.log(Level.FINE," tempInt {0}", tempStr);  
                        String fieldType = (String)fieldTypeVec.get(i);
                        LOGGER.log(Level.FINE," fieldType {0}", fieldType);  

                        if(tempStr.equalsIgnoreCase(selVal)){
                            criteria = (String)aliasVec.get(i);
                            LOGGER.log(Level.FINE," criteria {0}", criteria);  
                            if(fieldType.equals("Pick List") || fieldType.equals("Radio")){

                                String colName = (String)columnVec.get(i);
                                Vector pickListVec = (Vector) colNameVsPickListValues.get(colName);
                                if(pickListVec != null && pickListVec.size()>0){
                                    String temp = (String) pickListVec.get(0);
                                    // A leading "-" entry is removed from the pick list before it
                                    // is shown. This changes the vector held in accVector.
                                    if(temp != null && temp.equals("-")) {
                                        pickListVec.remove(0);
                                    }
                                }

                                popup = "selectBox";
                                // Auto actions always use a text box here, while the pick-list
                                // values are still published as items.
                                if("forautoaction".equals(mode)){
                                   popup = "textBox"; 
                                }
                                if(pickListVec != null && pickListVec.size()>0)
                                {
                                    HdServiceDeskUtil.getAsArrayList(pickListVec, request, "itemArrayList");
                                }
                            }
                            else if(fieldType.equals("Numeric Field")){
                                // A propType is added to the popup URL for numeric fields only.
                                // Other field types add nothing.
                                urlStr = urlStr + "&propType=long";
                            }
                            else if(fieldType.equals("Decimal Field")) {
                                urlStr = urlStr + "&propType=double";
                            }
                            LOGGER.log(Level.FINE," urlStr {0}", urlStr);  
                            break;
                        }
                    }
                }
            }
        } catch (Exception e){
            String message = "Error occured while trying to get "+criteria+"list.";
            LOGGER.log(Level.SEVERE, message ,e); 
        }
        // Requests this class did not handle go to the parent unchanged.
        if(handled) {
            if("forautoaction".equals(mode)){
                // Auto-action popups render inside the rule page, so the values travel as a single
                // request attribute instead of in the URL.
                HashMap attrVals = new HashMap();                
                attrVals.put("criteria", criteria);
                attrVals.put("critId", critId);
                attrVals.put("selVal", selVal);
                attrVals.put("element1", element1);
                attrVals.put("element2", element2);
                attrVals.put("from", from);
                attrVals.put("mode", mode);
                attrVals.put("popup", popup);
                request.setAttribute("values",attrVals);           
                return mapping.findForward("ruleDiv");
            }
            // The forward name is the popup type, either "textBox" or "selectBox". A null criteria
            // label leaves the path without a query string, and then urlStr is dropped as well.
            ActionForward af = mapping.findForward(popup);
            String path = af.getPath();
            if(criteria != null) {
                try
                {
                    // The label is URL-encoded. For example "Sub Category" becomes "Sub+Category",
                    // followed by "&element1=…&mode=…" from urlStr.
                    path = path + "?criteria=" + URLEncoder.encode(criteria, "UTF-8") + urlStr;
                }
                catch(UnsupportedEncodingException ex)
                {
                    path = path + "?criteria=" + criteria + urlStr;
                }
            }
            return new ActionForward(path);
        }
        return super.execute(mapping, form, request, response);
    }
    
    /**
     * Returns queue ID mapped to queue name for the given site, read from the queue DataObject and
     * filtered on SITEID. An empty DataObject, or one without QueueDefinition, yields an empty
     * table.
     */
    private Hashtable getAllQueues(Long siteID) throws Exception {
        Hashtable allQueue = new Hashtable();
        DataObject doObj = QueueUtil.getInstance().getAllQueuesDO(siteID);
        // The -1 to null conversion happens after the DataObject is fetched, so it only changes
        // the SITEID filter below.
        if(siteID != null && siteID.equals(new Long(-1))) {siteID=null;}
        if(!doObj.isEmpty() && doObj.containsTable("QueueDefinition")) {
            Criteria crit = new Criteria(new Column("QueueDefinition","SITEID"),siteID,QueryConstants.EQUAL);
            Iterator it = doObj.getRows("QueueDefinition", crit);
            while(it.hasNext()) {
                Row row = (Row)it.next();
                allQueue.put((Long)row.get("QUEUEID"),(String)row.get("QUEUENAME"));
            }
        }
        return allQueue;
    }
}
