/*
 * Answers two values of the "operation" request parameter, matched ignoring case, by writing plain
 * text to the response and returning a null forward. "getdccusid" resolves an account name from
 * "accountName" or "accountID" and prints "dccustomerid:" followed by the DC customer ID, or "-1"
 * when none is found. "getFirstCustomerID" uses the given account or the first account of the
 * current user, and prints the ID or a localized not-synced message. Both operations first require
 * a live DC connection and otherwise print a localized stopped message. getDCCustomerID does the
 * remote lookup: it sends a GET carrying the API key and reads the customerId attribute from the
 * XML reply.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Fetches the DC customer ID of an account from the DC server.
 */
public class DCMSPAction  {
	private static Logger logger = Logger.getLogger(DCMSPAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String operation = request.getParameter("operation");
		// The connection test runs on every request, including ones whose operation matches
		// neither branch.
		boolean isDCRunning = DCBundlingUtil.getInstance().testDCConnection();
		if (operation != null && operation.equalsIgnoreCase("getdccusid")) {
			String accountName=request.getParameter("accountName");
                        if(!isDCRunning){
                               PrintWriter out = response.getWriter();
                               out.print(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.tech.enable_dc_login.dc_stopped"));
                               out.close();
                               return null;
                        }
			// The account name wins when both are given; if it is absent, accountID must be a
			// parseable long, or a NumberFormatException leaves execute.
			if(accountName==null){
			   String accountID=request.getParameter("accountID");
			   accountName=MSPFactory.getAccountUtil().getAccountName(Long.parseLong(accountID));
			}
			String dcCustomerID = getDCCustomerID(request, accountName);
			// A null ID is written as the "-1" sentinel, so the caller always gets the
			// "dccustomerid:" prefix.
			if (dcCustomerID != null) {
				PrintWriter out = response.getWriter();
				out.print("dccustomerid:" + dcCustomerID);
				out.close();
			} else {
				PrintWriter out = response.getWriter();
				out.print("dccustomerid:" + "-1");
				out.close();
			}
		} else if (operation != null && operation.equalsIgnoreCase("getFirstCustomerID")) {
                   if(!isDCRunning){
                        PrintWriter out = response.getWriter();
                        out.print(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.tech.enable_dc_login.dc_stopped"));
                        out.close();
                        return null;
                   }
			String oldAccountId = request.getParameter("accountID");
			// A missing accountID or "0" falls back to the first key of the user's accounts map.
			// If that map is empty, the value stays null or "0": neither names an account, so the
			// not-synced message is shown.
			if (oldAccountId == null || oldAccountId.equals("0")) {
				Map accountsMap = AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
				Iterator accountIter = accountsMap.keySet().iterator();
				if (accountIter.hasNext()) {
					oldAccountId = "" + accountIter.next();
				}
			}
			String accountName=oldAccountId == null ? null : MSPFactory.getAccountUtil().getAccountName(Long.parseLong(oldAccountId));
			String dcCustomerID = getDCCustomerID(request, accountName);
			// Unlike getdccusid, a "-1" from the DC is handled the same as null here and produces
			// the not-synced message instead of the sentinel.
			if (dcCustomerID != null && !dcCustomerID.equalsIgnoreCase("-1")) {
				PrintWriter out = response.getWriter();
				out.print("dccustomerid:" + dcCustomerID);
				out.close();
			} else {
				PrintWriter out = response.getWriter();
				out.print(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.dc.dcmenu.account_not_sync_in_dc"));
				out.close();
			}
		}
		return null;
	}

	/**
	 * Returns null when the DC is incompatible, the user lacks permission, no customer is found,
	 * or any exception occurs; exceptions are logged at WARNING and never rethrown, so callers
	 * only have to handle null.
	 */
	private String getDCCustomerID(HttpServletRequest request, String accountName)
	{
		String customerId = null;
		try {
			// An incompatible DC, or an account the user does not work with, returns null without
			// contacting it.
			if(!DCCommonUtil.getInstance().isCompatable() || !AccountUtil.getInstance().isUserPermittedForAccount(AccountUtil.getInstance().getMSPAccountId(accountName), null)){
				return customerId;
			}
			String servletUrl = "/servlets/DCPluginServelet";
			request.getSession().getId();
			String apiKey = DCCommonUtil.getInstance().getDCApiKey();
			servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "action", "getCustomerID");
			servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "customerName", accountName);
			// The API key travels both as a query parameter and, below, as the Authorization
			// header.
			servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "apiKey", apiKey);
			URL conn_url = new URL(servletUrl);
			String appApiKey = DCCommonUtil.getInstance().getDCApiKey();
			Map<String,String> headers = new HashMap<>();
			headers.put("Content-Type","text/xml; charset=\"UTF-8\"");
			headers.put("Authorization",appApiKey);
			String responseFromRemote = DCCommonUtil.getInstance().fetchRemoteResponse(conn_url.toString(),headers,null,"GET");
			DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(responseFromRemote)));
			if(doc != null){
				Element root = doc.getDocumentElement();
				NodeList list = root.getElementsByTagName("CustomerInfo");
				// Each match overwrites the value, so the last CustomerInfo element wins, and none
				// leaves null. An element without a customerId attribute makes getNamedItem return
				// null and the call throws, so the method returns whatever an earlier element had
				// set.
				for (int i = 0; i < list.getLength(); i++) {
					Node node = list.item(i);
					NamedNodeMap map = node.getAttributes();
					Node customerIdNode = map.getNamedItem("customerId");
					customerId = customerIdNode.getNodeValue();
				}
				return customerId;
			}
		} catch (Exception e) {
			logger.log(Level.WARNING,"getDCCustomerID() Exception : ",e);
		}
		return customerId;
	}
}
