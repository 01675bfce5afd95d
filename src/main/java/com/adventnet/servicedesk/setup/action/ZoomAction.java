/*
 * Serves the admin settings for the Zoom integration. It checks a static feature flag, loads the
 * client id, client secret, redirect URI and sign-in email rows, and resolves the three secret
 * values through the PasswordInfo ids stored in PARAMVALUE. A POST "save" stores whichever values
 * are submitted, points the redirect URI at this server's OAuth servlet, persists both tables, and
 * writes an admin audit entry. Unlike the Zoho Assist flow, no token exchange happens here.
 * "get_zoom_details" returns the three values masked as JSON, and every other action forwards to
 * "success".
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mspdesk.integ.IntegrationUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Request handler with no shared state besides its logger.
 */
public class ZoomAction {
    private final Logger logger = Logger.getLogger(ZoomAction.class.getName());

    /**
     * There is no outer try, so an exception while loading or resolving the stored settings
     * propagates out of execute.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO,"Entering ZoomAction");
        // The gate is a static feature flag, and when it is off the request goes to "AuthError"
        // before anything is read.
        if (!FeatureConfigurator.IS_ZOOM_VISIBLE_IN_UI)
        {
            logger.log(Level.WARNING,"User does not have license to use Zoho Assist feature");
            return mapping.findForward("AuthError");
        }
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        request.setAttribute("task", "Zoom");
        String respValue = "false";
        String action=  request.getParameter("action");
        // Database reference
        DataObject dObject= DataAccessUtil.getInstance().get("ZoomIntegration",(Criteria) null);
        Row client_id_row= dObject.getRow("ZoomIntegration", new Criteria(Column.getColumn("ZoomIntegration","PARAMETER"),"client_id",QueryConstants.LIKE));
        Row client_secret_row= dObject.getRow("ZoomIntegration", new Criteria(Column.getColumn("ZoomIntegration","PARAMETER"),"client_secret",QueryConstants.LIKE));
        Row redirect_uri_row= dObject.getRow("ZoomIntegration", new Criteria(Column.getColumn("ZoomIntegration","PARAMETER"),"redirect_uri",QueryConstants.LIKE));
        Row signin_email_row= dObject.getRow("ZoomIntegration", new Criteria(Column.getColumn("ZoomIntegration","PARAMETER"),"signin_email",QueryConstants.LIKE));

        // These three PARAMVALUEs are PasswordInfo ids, and each one is replaced below by the
        // stored DOMAINPASSWORD.
        String oldClientid = (String)client_id_row.get("PARAMVALUE");
        String oldClientSec = (String)client_secret_row.get("PARAMVALUE");
        String oldmail = (String)signin_email_row.get("PARAMVALUE");
        //old securestringvalues get from database using ids
        DataObject oldPwdDObject = DataAccessUtil.getInstance().get("PasswordInfo", (Criteria) null);
        DataObject newPwdDObject = ResourcesUtil.getInstance().constructDataObject();
        Row pwdclientIdRow = null;
        Row pwdclientsecretRow = null;
        Row pwdsiginEmailRow = null;
        // A null id becomes "" so the equals() checks in save work and "" can stand for "not
        // configured".
        if(oldClientid == null){oldClientid = "";}
        if(!oldClientid.isEmpty()) {
            Criteria clientIDCriteria = new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), oldClientid, QueryConstants.EQUAL);
            pwdclientIdRow= oldPwdDObject.getRow("PasswordInfo", clientIDCriteria);
            oldClientid = String.valueOf(pwdclientIdRow.get("DOMAINPASSWORD"));
        }

        if(oldClientSec == null){oldClientSec = "";}
        if(!oldClientSec.isEmpty()) {
            // The secret and email ids are parsed to long before matching, so a non-numeric stored
            // id throws NumberFormatException out of execute.
            pwdclientsecretRow= oldPwdDObject.getRow("PasswordInfo", new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), Long.parseLong(oldClientSec), QueryConstants.EQUAL));
            oldClientSec = String.valueOf(pwdclientsecretRow.get("DOMAINPASSWORD"));
        }

        if(oldmail == null){oldmail = "";}
        if(!oldmail.isEmpty()) {
            pwdsiginEmailRow= oldPwdDObject.getRow("PasswordInfo", new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), Long.parseLong(oldmail), QueryConstants.EQUAL));
            oldmail = String.valueOf(pwdsiginEmailRow.get("DOMAINPASSWORD"));
        }
        if("save".equals(action)) {
            logger.log(Level.INFO,"Inside save action.");
            // A non-POST save gets the localized auth-error text, and nothing is changed.
            if(!"POST".equals(request.getMethod())){
                ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
                response.setCharacterEncoding("UTF-8");
                response.setContentType("text/plain");
                PrintWriter out = response.getWriter();
                out.print(bnd.getString("sdp.common.header.autherror"));
                out.close();
                return null;
            }
            try {
                // The flag is reset in the finally block, whatever the outcome of the save.
                MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
                String jsonString = request.getParameter("items");
                JSONObject json = new JSONObject(jsonString);
                // The audit entry defaults to "edit" and becomes "add" only when a client id is
                // set where none was stored before.
                HashMap<String, Object> paramMap = new HashMap<>();
                ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
                paramMap.put("module", "zoomassist");
                paramMap.put("entityId", 1);
                paramMap.put("operation", "edit");
                if (json.has("client_id")) {
                    if (!oldClientid.equals(json.getString("client_id"))) {
                        fieldDiffArrayList.add(new FieldDiff("Client id", maskString(oldClientid), maskString(json.getString("client_id"))));
                        if (oldClientid.isEmpty()) {
                            paramMap.put("operation", "add");
                        }
                    }
                    // Each submitted value goes through updateDomainPassword, which receives both
                    // PasswordInfo objects and the parameter row, even if the value is unchanged.
                    pwdclientIdRow = IntegrationUtil.getInstance().updateDomainPassword("PARAMVALUE", json.getString("client_id"), oldPwdDObject, newPwdDObject, client_id_row, dObject);
                }
                if(json.has("client_secret")) {
                    if(!oldClientSec.equals(json.getString("client_secret"))){
                        fieldDiffArrayList.add(new FieldDiff("Client Secret",maskString(oldClientSec),maskString(json.getString("client_secret"))));
                    }
                    pwdclientsecretRow = IntegrationUtil.getInstance().updateDomainPassword("PARAMVALUE", json.getString("client_secret"), oldPwdDObject, newPwdDObject, client_secret_row, dObject);
                }
                // The sign-in email is kept as a PasswordInfo value like the credentials, and its
                // audit diff is masked too.
                if(json.has("signin_email")) {
                    if(!oldmail.equals(json.getString("signin_email"))){
                        fieldDiffArrayList.add(new FieldDiff("Zoom Signin Mailid",maskString(oldmail),maskString(json.getString("signin_email"))));
                    }
                    pwdsiginEmailRow = IntegrationUtil.getInstance().updateDomainPassword("PARAMVALUE", json.getString("signin_email"), oldPwdDObject, newPwdDObject, signin_email_row, dObject);
                }
                // The redirect URI is always recomputed from this server, for example "https" +
                // "://" + the web URL + "/servlet/ZoomOAuth2Servlet", and the row is updated only
                // when it differs.
                String redirectUri = ServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/servlet/ZoomOAuth2Servlet";
                if(!redirectUri.equals(redirect_uri_row.get("PARAMVALUE"))){
                    redirect_uri_row.set("PARAMVALUE", redirectUri);
                    dObject.updateRow(redirect_uri_row);
                }
                // New PasswordInfo rows are added if any were built, and changes to existing ones
                // are saved. This happens before the ZoomIntegration rows that refer to them.
                if (newPwdDObject != null && !newPwdDObject.isEmpty()) {
                    ResourcesUtil.getInstance().add(newPwdDObject);
                }
                ResourcesUtil.getInstance().update(oldPwdDObject);
                ResourcesUtil.getInstance().update(dObject);
                // The audit entry is written after both tables have been persisted.
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
                // "true" is set only once every step above has completed, so any exception leaves
                // "false".
                respValue = "true";
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            } finally {
                MDHThreadLocal.setAdditionalInfo("isCommonNotification", "false");
            }

            //Sending response as value
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(respValue);
            out.close();
            return null;
        } else if("get_zoom_details".equals(action)) {
            // All three password rows must exist; if any value was never configured, the row is
            // null, the exception is caught, and "false" is written.
            try {
                JSONObject json = new JSONObject();
                json.put("client_id", maskString((String)pwdclientIdRow.get("DOMAINPASSWORD")));
                json.put("client_secret", maskString((String)pwdclientsecretRow.get("DOMAINPASSWORD")));
                json.put("signin_email", maskString((String)pwdsiginEmailRow.get("DOMAINPASSWORD")));
                respValue = json.toString();
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }

            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(respValue);
            out.close();
            return mapping.findForward(null);
        }
        // Any action other than save or details simply forwards to "success".
        return mapping.findForward("success");
    }

    private String maskString(String value) {
        return (value.substring(0, value.length() / 5)) + ((value.substring(value.length() / 5)).replaceAll("(?s).", "x"));
    }
}
