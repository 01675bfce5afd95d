/*
 * Serves the admin settings for the Zoho Assist remote-support integration. It checks the license,
 * loads every ZohoAssist parameter row, and resolves the stored client id and secret through their
 * PasswordInfo ids before branching on the "action" request parameter. A POST "save" stores the
 * submitted credentials and domain, trades the authorization code for tokens at the region's
 * accounts host, writes the tokens and expiry, and records an admin audit entry.
 * "get_zohoassist_details" writes the masked credentials and the domain as JSON. Both actions
 * write a plain-text body themselves, while any other action, or an exception escaping the
 * branches, forwards to "success".
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.ServerStartup;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mspdesk.integ.IntegrationUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Request handler with no instance state besides its logger; the region table below is shared by
 * all instances.
 */
public class ZohoAssistAction {
	
	private Logger logger = Logger.getLogger(ZohoAssistAction.class.getName());
	/**
	 * Maps a short region key (the stored "domain" value, such as "eu") to the base URL of that
	 * region's accounts server; it serves as the fallback when building the token endpoint.
	 */
	private static HashMap<String, String> domain = null;
	static{
		domain = new HashMap<String, String>();
		domain.put("com", "https://accounts.zoho.com");
		domain.put("eu", "https://accounts.zoho.eu");
		domain.put("cn", "https://accounts.zoho.cn");
		domain.put("in", "https://accounts.zoho.in");
		domain.put("au", "https://accounts.zoho.au");
	}
	
    /**
     * Returns null after writing a text body for "save", a null-named forward after writing JSON
     * for the details action, and "success" otherwise.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    
    	logger.log(Level.INFO, "Entering ZohoAssistAction");
    	
    	// Without the license, nothing is read or written and the request goes to the "AuthError"
    	// forward.
    	if(!ServiceDeskUtil.getInstance().isZohoAssistEnabled())
    	{
    		logger.log(Level.WARNING,"User does not have license to use Zoho Assist feature");
    		return mapping.findForward("AuthError");
    	}
    	request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));    	
    	request.setAttribute("task", "ZohoAssist");
    	
    	try {
    		String respValue = "false";
            String action=  request.getParameter("action");
            // Database reference
            DataObject dObject= DataAccessUtil.getInstance().get("ZohoAssist",(Criteria) null);
            Row client_id_row= dObject.getRow("ZohoAssist", new Criteria(Column.getColumn("ZohoAssist","PARAMETER"),"client_id",QueryConstants.LIKE));
            Row client_secret_row= dObject.getRow("ZohoAssist", new Criteria(Column.getColumn("ZohoAssist","PARAMETER"),"client_secret",QueryConstants.LIKE));
            Row domain_row= dObject.getRow("ZohoAssist", new Criteria(Column.getColumn("ZohoAssist","PARAMETER"),"domain",QueryConstants.LIKE));
            Row access_token_row= dObject.getRow("ZohoAssist", new Criteria(Column.getColumn("ZohoAssist","PARAMETER"),"access_token",QueryConstants.LIKE));
            Row refresh_token_row= dObject.getRow("ZohoAssist", new Criteria(Column.getColumn("ZohoAssist","PARAMETER"),"refresh_token",QueryConstants.LIKE));
            Row expires_at_row= dObject.getRow("ZohoAssist", new Criteria(Column.getColumn("ZohoAssist","PARAMETER"),"expires_at",QueryConstants.LIKE));
            Row redirect_uri_row= dObject.getRow("ZohoAssist", new Criteria(Column.getColumn("ZohoAssist","PARAMETER"),"redirect_uri",QueryConstants.LIKE));
            
            Row pwdclientIdRow = null;
            Row pwdclientsecretRow = null;
            Row pwd_access_token_Row = null;
            Row pwd_refresh_token_Row = null;
            
            // For client_id and client_secret, PARAMVALUE holds the PASSWORDID of a PasswordInfo
            // row, not the value itself; the blocks below swap the id for the stored
            // DOMAINPASSWORD.
            String oldClientid = (String)client_id_row.get("PARAMVALUE");
            String oldClientSec = (String)client_secret_row.get("PARAMVALUE");
            //old securestringvalues get from database using ids
            DataObject oldPwdDObject = DataAccessUtil.getInstance().get("PasswordInfo", (Criteria) null);
            DataObject newPwdDObject = ResourcesUtil.getInstance().constructDataObject();
            // A null id is treated as "" so later equals() comparisons work and an empty value
            // means "not configured yet".
            if(oldClientid == null){oldClientid = "";}
            if(!oldClientid.isEmpty()) {
                Criteria clientIDCriteria = new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), oldClientid, QueryConstants.EQUAL);
                pwdclientIdRow= oldPwdDObject.getRow("PasswordInfo", clientIDCriteria);
                // From here on, oldClientid holds the stored client id itself and pwdclientIdRow
                // holds its password row, which the token request and the details action read.
                oldClientid = String.valueOf(pwdclientIdRow.get("DOMAINPASSWORD"));
            }

            if(oldClientSec == null){oldClientSec = "";}
            if(!oldClientSec.isEmpty()) {
                Criteria clientsecretCriteria = new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), oldClientSec, QueryConstants.EQUAL);
                pwdclientsecretRow= oldPwdDObject.getRow("PasswordInfo", clientsecretCriteria);
                oldClientSec = String.valueOf(pwdclientsecretRow.get("DOMAINPASSWORD"));
            }

            // Saving changes state, so it is refused with the localized auth-error text unless the
            // request is a POST.
            if("save".equals(action)){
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
                	// This flag stays "true" only while the save runs and is always reset in the
                	// finally block, even when the save fails.
                	MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
                	// These settings describe the audit entry; "operation" switches to "add" when
                	// no domain was stored before.
                	HashMap<String, Object> paramMap = new HashMap<>();
    				ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
    				paramMap.put("module", "zohoassist");
    				paramMap.put("entityId", 1);
    				paramMap.put("operation", "edit");

                	String jsonString=request.getParameter("items");
                    JSONObject json = new JSONObject(jsonString);
                    // The payload must contain "code"; if it is missing, getString throws, the
                    // catch below logs it, and "false" is returned.
                    String code = json.getString("code");
                    String grant_type = "authorization_code";
                    
                    if(json.has("client_id"))
                    {
                    	// An audit diff is recorded only when the value actually changes, and both
                    	// sides are masked, but the password row is rewritten either way.
                    	if(!oldClientid.equals(json.getString("client_id"))){
                    		fieldDiffArrayList.add(new FieldDiff("Client id",maskString(oldClientid),maskString(json.getString("client_id"))));                   		
                    	}
                        // The new value and the parameter row are passed to updateDomainPassword
                        // along with both PasswordInfo objects, and the returned row becomes the
                        // source of the client id sent to the token endpoint.
                        pwdclientIdRow = IntegrationUtil.getInstance().updateDomainPassword("PARAMVALUE", json.getString("client_id"), oldPwdDObject, newPwdDObject, client_id_row, dObject);
                    }
                	if(json.has("client_secret")) {
                		if(!oldClientSec.equals(json.getString("client_secret"))){
                    		fieldDiffArrayList.add(new FieldDiff("Client Secret",maskString(oldClientSec),maskString(json.getString("client_secret"))));                   		
                    	}
                        pwdclientsecretRow = IntegrationUtil.getInstance().updateDomainPassword("PARAMVALUE", json.getString("client_secret"), oldPwdDObject, newPwdDObject, client_secret_row, dObject);
                	}
                    if(json.has("domain"))
                    {    
                    	// Unlike the credentials, the domain is stored directly in PARAMVALUE.
                    	String olddomain = (String)domain_row.get("PARAMVALUE");
						olddomain = olddomain == null ? "":olddomain;
                    	domain_row.set("PARAMVALUE", json.getString("domain"));
                    	dObject.updateRow(domain_row);
                    	if(!olddomain.equals(json.getString("domain"))){
                    		fieldDiffArrayList.add(new FieldDiff("Domain",olddomain,json.getString("domain")));                   		
                    	}
                    	 // An empty previous domain marks a first-time setup, so the audit entry
                    	 // is logged as "add".
                    	 if(olddomain.isEmpty()) {
	                		paramMap.put("operation", "add");
	                	}
                    }	
                    
                    // The domain is read back after any update, so the submitted value wins. For
                    // example, "eu" looks up the setting "zoho.accounts.eu" and falls back to the
                    // "eu" entry in the region map.
                    String domainName = (String)domain_row.get("PARAMVALUE");
                    String domainUrl = ServerStartup.getSetting("zoho.accounts." + domainName, domain.get(domainName));
                    String postUrl = domainUrl + "/oauth/v2/token";
                    HttpPost post = new HttpPost(postUrl);
                    List < BasicNameValuePair > params = new ArrayList < BasicNameValuePair > ();
                    // This is the standard OAuth authorization-code exchange; redirect_uri comes
                    // from the stored row and must match the one used when the code was issued.
                    params.add(new BasicNameValuePair("grant_type", grant_type));
                    params.add(new BasicNameValuePair("client_id", (String)pwdclientIdRow.get("DOMAINPASSWORD")));
                    params.add(new BasicNameValuePair("client_secret", (String)pwdclientsecretRow.get("DOMAINPASSWORD")));
                    params.add(new BasicNameValuePair("redirect_uri", (String)redirect_uri_row.get("PARAMVALUE")));
                    params.add(new BasicNameValuePair("code", code ));
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
                    post.setEntity(entity);
                    // A fresh client is built for this single exchange and closed once the body
                    // has been read into a string.
                    CloseableHttpClient httpClient = HttpClientBuilder.create().build();
                    HttpResponse httpResponse = httpClient.execute(post);
                    String resp = EntityUtils.toString(httpResponse.getEntity());
                    httpClient.close();
                    httpResponse.getAllHeaders();
                    JSONObject responseJSON = new JSONObject(resp);
                    // When the server answers with an error, its error string becomes the response
                    // text, both tokens are blanked, and the expiry is set to now.
                    if(responseJSON.has("error")) {
                    	respValue = responseJSON.getString("error");
                    	access_token_row.set("PARAMVALUE", "");
                    	refresh_token_row.set("PARAMVALUE", "");
                    	expires_at_row.set("PARAMVALUE", System.currentTimeMillis());
                    	fieldDiffArrayList.add(new FieldDiff("Connection","","failed"));
                    }else {
                    	String access_token = responseJSON.getString("access_token");
                        String refresh_token = responseJSON.getString("refresh_token");
                        // expires_in is given in seconds and becomes an absolute time in
                        // milliseconds. For example, 3600 gives now + 3,600,000.
                        Long expires_at = ((long) (new Long(responseJSON.getInt("expires_in"))) * 1000L) + System.currentTimeMillis();
                        // The access and refresh tokens are stored the same way as the
                        // credentials, with PasswordInfo rows referenced from PARAMVALUE.
                        pwd_access_token_Row = IntegrationUtil.getInstance().updateDomainPassword("PARAMVALUE", access_token, oldPwdDObject, newPwdDObject, access_token_row, dObject);
                        pwd_refresh_token_Row = IntegrationUtil.getInstance().updateDomainPassword("PARAMVALUE", refresh_token, oldPwdDObject, newPwdDObject, refresh_token_row, dObject);
                        expires_at_row.set("PARAMVALUE", expires_at);
                        respValue = "true";
                        fieldDiffArrayList.add(new FieldDiff("Connection","","success"));
                    }
                    //Updating database table
                    dObject.updateRow(access_token_row);
                    // Both the success and the error paths reach these updates, so the token rows
                    // are always rewritten in dObject.
                    dObject.updateRow(refresh_token_row);
                    dObject.updateRow(expires_at_row);
                    // New PasswordInfo rows are added if any were built, and changes to
                    // existing ones are saved; both happen before the ZohoAssist rows
                    // that refer to them by id.
                    if (newPwdDObject != null && !newPwdDObject.isEmpty()) {
						ResourcesUtil.getInstance().add(newPwdDObject);
					}
					ResourcesUtil.getInstance().update(oldPwdDObject);
					ResourcesUtil.getInstance().update(dObject);
					// The audit entry is written only after all three persistence calls have
					// returned.
					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
                } catch (Exception e) {
                	// Any failure in the save is logged and swallowed, and the response then
                	// carries the last respValue that was set.
                	logger.log(Level.INFO, e.getMessage(), e);
                }finally {
                	MDHThreadLocal.setAdditionalInfo("isCommonNotification", "false");
                }

                //Sending response as value
                response.setCharacterEncoding("UTF-8");
                response.setContentType("text/plain");
                PrintWriter out = response.getWriter();
                out.print(respValue);
                out.close();
                return null;
            } else if("get_zohoassist_details".equals(action)) {           
                
            	// If the client id or secret was never configured, its password row is still null,
            	// the exception is caught, and "false" is sent instead of JSON.
            	try {
            		JSONObject json = new JSONObject();
                    json.put("client_id", maskString((String)pwdclientIdRow.get("DOMAINPASSWORD")));
                    json.put("client_secret", maskString((String)pwdclientsecretRow.get("DOMAINPASSWORD")));
                    json.put("domain", domain_row.get("PARAMVALUE"));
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
             
            
    	}catch(Exception e){
    		// Failures while loading the settings, or while writing a response, end up here and
    		// fall through to the "success" forward.
    		logger.log(Level.INFO, e.getMessage(), e);
    	}
    		 
        return mapping.findForward("success");
    }
    
    /**
     * Keeps the first length/5 characters and replaces every remaining character with "x"; "(?s)"
     * makes "." match line breaks too. For example, a 12-character value keeps 2 characters and
     * gets 10 x's, a value shorter than 5 characters becomes all x's, and "" stays "".
     */
    private String maskString(String value) {
		return (value.substring(0, value.length() / 5)) + ((value.substring(value.length() / 5)).replaceAll("(?s).", "x"));
    }
}
