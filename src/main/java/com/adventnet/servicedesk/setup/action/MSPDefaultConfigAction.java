/*
 * Extends the default-settings action with MSP notification handling around the parent's save and
 * display. On save it first syncs property22 from the PurchaseNotificationTemplate scheduled task,
 * then runs the parent. When the form carries no submit value, it loads the four sales-rep
 * notifications into the form as "on" or "off". On save without an SCP license, it collects the
 * requester notifications checked in the request and bulk-updates them for the session's account.
 * Meanwhile the overridden handleNotificationRow leaves those requester rows unchanged and sets
 * sales-rep rows from request parameters.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.MSPDefaultConfigForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class MSPDefaultConfigAction extends DefaultConfigAction {
    public Long accountId = null;
    public String accId = null;
    public ArrayList notifyNamesListOn = new ArrayList();
    public Object accountIds[] = new Object[1];
    private static Logger logger = Logger.getLogger(MSPDefaultConfigAction.class.getName());
    /**
     * Maps each requester notification type to the request parameter that carries its checkbox;
     * every key also appears exactly once in NOTIFYLIST.
     */
    public static final HashMap<String, String> NOTIFYHASH = new HashMap<>();
    /**
     * Gives the save loop a fixed order over the NOTIFYHASH keys, which the HashMap itself does
     * not keep.
     */
    public static final ArrayList<String> NOTIFYLIST = new ArrayList<>();

    static {
            NOTIFYHASH.put("RequesterLogin_E-Mail", "emailReqOnLoginInfo");
            NOTIFYHASH.put("RequesterAck_E-Mail", "property20");
            NOTIFYHASH.put("RequesterAck_Thread_E-Mail", "emailReqOnThread");
            NOTIFYHASH.put("RequesterUpdate_E-Mail", "emailReqOnUpdate");
            NOTIFYHASH.put("RequestResolved_E-Mail", "emailRequesterOnResolved");
            NOTIFYHASH.put("RequesterInfo_E-Mail", "property15");
            NOTIFYHASH.put("EmailCCUsers_NewRequest_E-Mail", "emailCCUserRecReceived");
            NOTIFYHASH.put("EmailCCUsers_ReqResolved_E-Mail", "emailCCUserRecResolved");
            NOTIFYHASH.put("EmailCCUsers_ReqClosed_E-Mail", "emailCCUserRecClosed");
            NOTIFYHASH.put("EmailCCUsers_ReqReply_E-Mail", "emailCCReqReply");
            NOTIFYHASH.put("RequestAssignReqrNotify_E-Mail", "emailReqOnAssignTech");
            NOTIFYHASH.put("Auto_IM_RequestWaiting_Editor", "waitingEditor");
            NOTIFYHASH.put("Auto_IM_RequestWaiting_Requester", "waitingRequester");
            NOTIFYHASH.put("Auto_IM_RequestUpdated_Requester", "updatedRequester");
            NOTIFYHASH.put("Auto_IM_RequestWaiting_Requester_EditorModified", "modifiedRequester");
            NOTIFYHASH.put("Auto_IM_RequestWaiting_EditorCancelled", "cancelledEditor");
            NOTIFYHASH.put("Auto_IM_RequestWaiting_EditorModified", "modifiedEditor");
            NOTIFYHASH.put("Notify_Req_On_Tech_Thread_E-Mail", "notifyReqOnTechMail");
            NOTIFYHASH.put("Share_User_E-Mail", "emailShareUser");
            NOTIFYHASH.put("NotifyReqOnRequestApproveOrReject", "notifyReqOnRequestApproveOrReject");
            NOTIFYHASH.put("ReqOnCancelled_E-Mail","notifyReqOnRequestCanceled");
            NOTIFYHASH.put("ReqOnRequestingCancel_E-Mail","notifyReqOnRequestingCancel");
            NOTIFYHASH.put("ReqOnRevertCancel_E-Mail","notifyReqOnRevokeCancel");
            NOTIFYHASH.put("ServiceSLAUpdate_Requester_E-Mail", "reqServiceSLAUpdate");
            NOTIFYLIST.add("RequesterLogin_E-Mail");
            NOTIFYLIST.add("RequesterAck_E-Mail");
            NOTIFYLIST.add("RequesterAck_Thread_E-Mail");
            NOTIFYLIST.add("RequesterUpdate_E-Mail");
            NOTIFYLIST.add("RequestResolved_E-Mail");
            NOTIFYLIST.add("RequesterInfo_E-Mail");
            NOTIFYLIST.add("EmailCCUsers_NewRequest_E-Mail");
            NOTIFYLIST.add("EmailCCUsers_ReqResolved_E-Mail");
            NOTIFYLIST.add("EmailCCUsers_ReqClosed_E-Mail");
            NOTIFYLIST.add("EmailCCUsers_ReqReply_E-Mail");
            NOTIFYLIST.add("RequestAssignReqrNotify_E-Mail");
            NOTIFYLIST.add("Auto_IM_RequestWaiting_Editor");
            NOTIFYLIST.add("Auto_IM_RequestWaiting_Requester");
            NOTIFYLIST.add("Auto_IM_RequestUpdated_Requester");
            NOTIFYLIST.add("Auto_IM_RequestWaiting_Requester_EditorModified");
            NOTIFYLIST.add("Auto_IM_RequestWaiting_EditorCancelled");
            NOTIFYLIST.add("Auto_IM_RequestWaiting_EditorModified");
            NOTIFYLIST.add("Notify_Req_On_Tech_Thread_E-Mail");
            NOTIFYLIST.add("Share_User_E-Mail");
            NOTIFYLIST.add("NotifyReqOnRequestApproveOrReject");
            NOTIFYLIST.add("ReqOnCancelled_E-Mail");
            NOTIFYLIST.add("ReqOnRequestingCancel_E-Mail");
            NOTIFYLIST.add("ReqOnRevertCancel_E-Mail");
            NOTIFYLIST.add("ServiceSLAUpdate_Requester_E-Mail");
        }

            /**
             * The four sales-rep notification types, used as the IN list of the display query and
             * to pick rows in handleNotificationRow.
             */
            public static final ArrayList<String> MSPNOTIFYLIST = new ArrayList<>();
            static {
            MSPNOTIFYLIST.add("SalesRepAck_E-Mail");
            MSPNOTIFYLIST.add("SalesRepUpdate_E-Mail");
            MSPNOTIFYLIST.add("SalesRepInfo_E-Mail");
            MSPNOTIFYLIST.add("SalesRepAck_Thread_E-Mail");
            }

            /**
             * Maps each sales-rep type to the request parameter that handleNotificationRow reads
             * for it.
             */
            public static final HashMap<String, String> MSPNOTIFYHASH = new HashMap<>();
            static {
            MSPNOTIFYHASH.put("SalesRepAck_E-Mail", "salesRepEmailReqOnAdd");
            MSPNOTIFYHASH.put("SalesRepUpdate_E-Mail", "salesRepEmailReqOnUpdate");
            MSPNOTIFYHASH.put("SalesRepInfo_E-Mail", "salesRepEmailReqOnClose");
            MSPNOTIFYHASH.put("SalesRepAck_Thread_E-Mail", "salesRepEmailReqOnThread");
            }

    public ActionForward execute(ActionMapping mapping , ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception {
        MSPDefaultConfigForm dcf = (MSPDefaultConfigForm) form;
        HttpSession session =request.getSession();
        // The account comes from the session attribute persistentAccountId: "12" gives 12, and a
        // missing attribute gives 0. A value that is not a number makes new Long throw.
        String accId = (String) session.getAttribute("persistentAccountId");
        Long accountId;
        if (accId != null){
            accountId = new Long(accId);
        }else {
            accountId = new Long("0");
        }
        request.getParameter("defModule");
        // Read before the parent runs, so the branch below follows the submit value the form
        // arrived with.
        String submit = dcf.getSubmit(); 
        // On save, a task ADMIN_STATUS of 3 forces property22 to "on" and 4 clears it. Any other
        // status, or no Task_Input table, keeps the submitted value. This runs before the parent,
        // so the form it receives already holds the adjusted value.
        if("save".equals(request.getParameter("mode"))){
         
            DataObject doObject = getScheduleTask("PurchaseNotificationTemplate");
            if (!doObject.isEmpty() && doObject.containsTable("Task_Input")) {
                Integer operStatus =(Integer)doObject.getFirstValue("Task_Input","ADMIN_STATUS");
                if(operStatus.intValue() == 3) {
                    dcf.setProperty22("on");
                }
                else if(operStatus.intValue() == 4){
                    dcf.setProperty22(null);
                }
            }
        }
        ActionForward forward = super.execute(mapping,dcf,request,response);
        if(submit != null){
            logger.log(Level.INFO, " Inside MSP submit! = null " );
        }
        else {
            logger.log(Level.INFO, " Inside MSP submit = null " );
            // Loads the NotificationContent rows of the four sales-rep types. The filter is by
            // type only, so if several rows share a type, the last one iterated decides the form
            // value.
            SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("NotificationContent"));
            sql.addSelectColumn(Column.getColumn("NotificationContent","NOTIFICATIONCONTENTID"));
            sql.addSelectColumn(Column.getColumn("NotificationContent","ESCALATETOID"));
            sql.addSelectColumn(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"));
            sql.addSelectColumn(Column.getColumn("NotificationContent","ISENABLED"));
            Criteria notif_criteria = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),MSPNOTIFYLIST.toArray(),QueryConstants.IN);
            sql.setCriteria(notif_criteria);
            DataObject daob = DataAccessUtil.getInstance().get(sql);
            if (daob != null && daob.containsTable("NotificationContent")) {
                Iterator itr = daob.getRows("NotificationContent");
                while (itr.hasNext()) {
                    Row notify_row = (Row) itr.next();
                    String notifyName = (String)notify_row.get("NOTIFICATIONTYPE");
                    Boolean isChecked = ((Boolean)notify_row.get("ISENABLED")).booleanValue();
                    logger.log(Level.INFO, "NotificationContent >> notification-name:{0}  enabled: {1}", new Object[]{notifyName, isChecked});
                    // An enabled row sets the matching form property to "on" and a disabled one to
                    // "off". A type with no row leaves its property as it was.
                    if(isChecked){
                        if(notifyName.equals("SalesRepAck_E-Mail")) {
                            dcf.setsalesRepEmailReqOnAdd("on");
                        }
                        else if(notifyName.equals("SalesRepUpdate_E-Mail")) {
                            dcf.setsalesRepEmailReqOnUpdate("on");
                        }
                        else if(notifyName.equals("SalesRepInfo_E-Mail")) {
                            dcf.setsalesRepEmailReqOnClose("on");
                        }
                        else if(notifyName.equals("SalesRepAck_Thread_E-Mail")) {
                            dcf.setsalesRepEmailReqOnThread("on");
                        }
                    }
                    else{
                        if(notifyName.equals("SalesRepAck_E-Mail")) {
                            dcf.setsalesRepEmailReqOnAdd("off");
                        }
                        else if(notifyName.equals("SalesRepUpdate_E-Mail")) {
                            dcf.setsalesRepEmailReqOnUpdate("off");
                        }
                        else if(notifyName.equals("SalesRepInfo_E-Mail")) {
                            dcf.setsalesRepEmailReqOnClose("off");
                        }
                        else if(notifyName.equals("SalesRepAck_Thread_E-Mail")) {
                            dcf.setsalesRepEmailReqOnThread("off");
                        }
                    }
                }
            }
        }
        // Without an SCP license, the requester notifications are saved here in one bulk call.
        // This matches handleNotificationRow, which leaves those rows unchanged in that case.
        if("save".equals(request.getParameter("mode"))) {
            if (!ServiceDeskUtil.getInstance().isSCPLicense()) {
                int notifyListSize = NOTIFYLIST.size();
                ArrayList notifyNamesListOn = new ArrayList();
                for (int i = 0; i < notifyListSize; i++) {
                    String notifyName = NOTIFYLIST.get(i);
                    String notificationName = NOTIFYHASH.get(notifyName);
                    // A parameter counts as checked if it is present with any value. For example,
                    // with only emailReqOnUpdate and property15 sent, the list becomes
                    // RequesterUpdate_E-Mail and then RequesterInfo_E-Mail, in NOTIFYLIST order.
                    String isChecked = request.getParameter(notificationName);
                    if (isChecked != null) {
                        notifyNamesListOn.add(notifyName);
                    }
                }

                int onSize = notifyNamesListOn.size();
                String notifyNamesArrayOn[] = new String[onSize];
                // Copies the raw list's Object[] into a String[] of the same length, so the names
                // reach the update call as a String[].
                System.arraycopy(notifyNamesListOn.toArray(), 0, notifyNamesArrayOn, 0, onSize);
                // Only the session's account, or 0 when none was found, is passed to the update.
                Object accountIds[] = {accountId};

                MSPDeskUtil.getInstance().updateNotificationStatus(notifyNamesArrayOn, accountIds, "bulkassociate");
                // notifyNamesListOn, like accountId, is local to this request, so no names or
                // account carry into another save running on this shared action.
                notifyNamesListOn.clear();
            }
        }
        return forward;
    }

    /**
     *
     * @param currRow The NotificationContent row to handle.
     * @param request request used to get the parameters(iff required)
     * @return Without an SCP license, rows of NOTIFYLIST are returned unchanged; for the MSP notifications the ISENABLED field is set and the row returned; otherwise the super method's result.
     * @throws Exception any exception
     */
    @Override
    protected Row handleNotificationRow(Row currRow, HttpServletRequest request) throws Exception { 
        // Requester types return here unchanged when there is no SCP license, because execute
        // saves them afterwards. With an SCP license they are not in MSPNOTIFYLIST and fall
        // through to the parent.
        String notificationName = (String) currRow.get("NOTIFICATIONTYPE");
        
        if(NOTIFYLIST.contains(notificationName)){
            if(!ServiceDeskUtil.getInstance().isSCPLicense()){
                return currRow;
            }
        }
        if(MSPNOTIFYLIST.contains(notificationName)){
            String notifParamName = MSPNOTIFYHASH.get(notificationName);
            String isChecked = request.getParameter(notifParamName);
            logger.log(Level.INFO, "Notificationcontent::: notification-type >> " + notifParamName + " checked=" + isChecked);
            // A present parameter enables the row and sets a "checked" request attribute under the
            // same name; for example, salesRepEmailReqOnThread=on enables
            // SalesRepAck_Thread_E-Mail. An absent parameter disables the row.
            if (isChecked != null) {
                currRow.set("ISENABLED", Boolean.TRUE);
                request.setAttribute(notifParamName, "checked");
            } else {currRow.set("ISENABLED", Boolean.FALSE);}
            return currRow;
        }
        return super.handleNotificationRow(currRow,request);
        
    }
    /**
     * Joins the map's keys and its values into two strings, each entry followed by the separator.
     * Both strings are built in the same loop, so the nth key lines up with the nth value. For {5:
     * "North"} the attributes hold "5#----#" and "North#----#".
     */
    protected void setValuesInRequest(HttpServletRequest request, HashMap allAccounts, String keyName, String valueName) throws Exception{
        final String SEPARATOR = "#----#";
        Iterator account = allAccounts.keySet().iterator();
        StringBuffer key = new StringBuffer();
        StringBuffer value= new StringBuffer();
        while(account.hasNext()){
            Object accountId = account.next();
            key.append(accountId);
            key.append(SEPARATOR);
            Object accountName = allAccounts.get(accountId);
            value.append(accountName);
            value.append(SEPARATOR);
        }
        request.setAttribute(keyName,key.toString());
        request.setAttribute(valueName, value.toString());
    }

    /**
     * When the vector holds the string "200", the placeholder $POINT_OF_CONTACT$ is appended to
     * the parent's string after the characters quote, comma, space, quote.
     */
    protected String getUserNameStr(Vector hash) throws Exception {
        String userNameStr = super.getUserNameStr(hash);
        
        if (hash.contains(String.valueOf(200))) {
            userNameStr = userNameStr + "\", \"$POINT_OF_CONTACT$";
        }
        
        return userNameStr;
    }
}
