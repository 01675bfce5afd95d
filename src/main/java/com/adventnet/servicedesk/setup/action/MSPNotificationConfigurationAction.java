/*
 * Adds per-account handling to notification configuration for the types in
 * MSPDefaultConfigAction.NOTIFYLIST, but only when isSCPLicense is false. execute puts a list of
 * accounts on the request, then defers to the parent. For the three contract and usage types it
 * runs the parent's update and then redirects to the account contract list.
 * getNotificationConfiguration works out the account id from the thread-local request or the
 * session and loads content through getNotificationDetails. getModifiedContentForMSP rewrites the
 * product name in a notification's heading, and updateNotificationContentForMSP writes one subject
 * and body to every loaded content row.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.form.NotificationConfigurationForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPNotificationConfigurationAction extends NotificationConfigurationAction {
    
    /**
     * The account-list branch only adds a request attribute and then falls through to the parent
     * call at the end. The update branch calls the parent, redirects itself and returns null,
     * because the response is already committed by sendRedirect.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception{
        NotificationConfigurationForm notifForm =(NotificationConfigurationForm) form;
        String notifyType = request.getParameter("notifType");
        String typeOnForm = notifForm.getNotifType();
        String mode = request.getParameter("mode");
        // The type is read from the request parameter, while the update branch below reads it from
        // the form.
        if(!ServiceDeskUtil.getInstance().isSCPLicense() && notifyType != null && MSPDefaultConfigAction.NOTIFYLIST.contains(notifyType)){
            SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationContent"));
            // Both joins are inner joins, so only enabled content rows that are mapped to an
            // existing account are returned. An account with no mapping for this type does not
            // appear in the list.
            query.addJoin(new Join("NotificationContent","NotifyRulesAccountMapping",new String[]{"NOTIFICATIONCONTENTID"},new String[]{"NOTIFICATIONID"},Join.INNER_JOIN));
            query.addJoin(new Join("NotifyRulesAccountMapping","AccountDefinition",new String[]{"ACCOUNTID"},new String[]{"ORG_ID"},Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"), notifyType,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("NotificationContent", "ISENABLED"), Boolean.valueOf(true), QueryConstants.EQUAL));
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
            query.addSelectColumn(Column.getColumn("NotifyRulesAccountMapping","*"));
            query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
            query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));
            query.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition","ORG_NAME"),true));
            DataObject dataObject =  DataAccessUtil.getInstance().get(query);
            ArrayList accounts = new ArrayList();
            SDResourceBundle bnd = new SDResourceBundle(request);
            CommonListForm allAccounts = new CommonListForm();
            // The id "0" for the all-accounts entry is the same value that getNotificationDetails
            // treats as no account filter, so choosing it loads content for the type without a
            // join.
            allAccounts.setId("0");
            allAccounts.setName(bnd.getString("sdp.msp.common.allAccounts"));
            accounts.add(allAccounts);
            // When no account matched, the list still holds the all-accounts entry, so the page
            // always gets at least one choice.
            if(dataObject.containsTable("AccountDefinition")){
                Iterator accountsIter = dataObject.getRows("AccountDefinition");
                Row accountRow = null;
                while(accountsIter.hasNext()){
                    accountRow = (Row)accountsIter.next();
                    CommonListForm accountForm = new CommonListForm();
                    accountForm.setId(String.valueOf(accountRow.get("ORG_ID")));
                    accountForm.setName((String)accountRow.get("ORG_NAME"));
                    accounts.add(accountForm);
                }
            }
            request.setAttribute("notifyAccounts", accounts);
        }else if("update".equals(mode) && ("Acc_Cont_Pre_Notify".equals(typeOnForm) ||"Acc_Cont_Post_Notify".equals(typeOnForm) || "Usage_Limit_Notify".equals(typeOnForm))){
            super.execute(mapping, form, request, response);
            response.sendRedirect("/AccountContract.do?mode=listView");
            return null;
        }
        return super.execute(mapping, form, request, response);
    }
    
    /**
     * The account id comes from the "accountId" parameter of the request held in the thread-local
     * map under key "15". When that parameter is missing or is the literal "null", the id falls
     * back to the session's persistentAccountId, which may itself be null. With no thread-local
     * entries the id is "0", meaning all accounts.
     */
    protected DataObject getNotificationConfiguration(String notifyType) throws Exception{
        HashMap resources = MSPThreadLocal.get();
        String accountId = null;
        if(resources != null && resources.size() > 0){
            HttpServletRequest request = (HttpServletRequest)resources.get("15");
            accountId = request.getParameter("accountId");
            if(accountId == null || "null".equals(accountId)){
                accountId = (String)request.getSession().getAttribute("persistentAccountId");
            }
        }else{
            accountId = "0";
        }
        if(!ServiceDeskUtil.getInstance().isSCPLicense() && MSPDefaultConfigAction.NOTIFYLIST.contains(notifyType)){
            // A null id is not "0", so getNotificationDetails still takes its joined, per-account
            // branch.
            return getNotificationDetails(accountId, notifyType);
        }
        return super.getNotificationConfiguration(notifyType);
    }

    /**
     * Only the text before the first "</h1>" is changed, and only when the product-name token
     * occurs there. If the token also appears in the body after the heading, the body copy is kept
     * as it is.
     */
    protected String getModifiedContentForMSP(String content, String notifType) throws Exception{
        if(MSPDefaultConfigAction.NOTIFYLIST.contains(notifType) && content.contains("ServiceDeskPlus") && content.contains("</h1>")){
            int i = content.indexOf("</h1>");
            String tempStr = content.substring(0, i);
            if(tempStr.contains("ServiceDeskPlus")){
                // The MSP branch is skipped when the heading already contains "MSP" or "msp", so
                // running it again does not append the suffix twice. String.replace changes every
                // occurrence inside the heading.
                if(ServiceDeskUtil.isMSPLicense() && !tempStr.contains("MSP") && !tempStr.contains("msp")){
                    tempStr = tempStr.replace("ServiceDeskPlus", "ServiceDeskPlus MSP");
                }
                else if(ServiceDeskUtil.isSCPLicense()){
                    tempStr = tempStr.replace("ServiceDeskPlus","SupportCenterPlus");
                }
                // substring(i) starts at "</h1>", so the closing tag and everything after it are
                // kept unchanged.
                content = tempStr + content.substring(i);
            }
        }
        return content;
    }
    
    /**
     * Every NotificationContent row in the object gets the same subject and body. The whole object
     * is then saved with a single update call after the loop.
     */
    protected void updateNotificationContentForMSP(DataObject dObject,String subject, String content) throws Exception{
        Iterator notifyRows = dObject.getRows("NotificationContent");
        Row notifyRow = null;
        while(notifyRows.hasNext()){
            notifyRow = (Row)notifyRows.next();
            notifyRow.set("SUBJECT",subject);
            notifyRow.set("CONTENT", content);
            dObject.updateRow(notifyRow);
        }                
        ResourcesUtil.getInstance().update(dObject);
    }
    
    /**
     * An id of "0" returns content rows of the type with no account join. Any other id adds an
     * inner join on NotifyRulesAccountMapping, limited to that ACCOUNTID, and the literal string
     * "null" is turned into a real null before the criterion is built.
     */
    public DataObject getNotificationDetails(String accountId, String notifyType) throws Exception{
        SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationContent"));
        Criteria criteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notifyType, QueryConstants.EQUAL);
        if(!"0".equals(accountId)){
            if("null".equals(accountId)){
                accountId = null;
            }
            query.addJoin(new Join("NotificationContent","NotifyRulesAccountMapping",new String[]{"NOTIFICATIONCONTENTID"},new String[]{"NOTIFICATIONID"},Join.INNER_JOIN));
            criteria = criteria.and(new Criteria(Column.getColumn("NotifyRulesAccountMapping","ACCOUNTID"), accountId, QueryConstants.EQUAL));
            query.addSelectColumn(Column.getColumn("NotifyRulesAccountMapping","*"));
        }
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        return DataAccessUtil.getInstance().get(query);
    }
}
