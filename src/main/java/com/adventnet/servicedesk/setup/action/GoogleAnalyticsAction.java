/*
 * Serves the settings stored in the GoogleAnalytics table. When the action parameter asks for
 * them, execute writes a JSON object with is_enabled and script_code straight to the response as
 * UTF-8 plain text; other calls forward to the success page. getGoogleAnalytics reads the row
 * through a cached data object, and on a miss it loads the object from the table and caches it.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GoogleAnalyticsAction {

	private Logger logger = Logger.getLogger(GoogleAnalyticsAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		
		logger.log(Level.INFO,"Entering GoogleAnalyticsAction");
		
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		request.setAttribute("task", "google_analytics");
		
		try {
			
			// Stays "false" if building the JSON fails, so the client then receives the plain text
			// false instead of an object.
			String respValue = "false";
			String action = request.getParameter("action");
			
			if("get_ga_details".equals(action) || "get_ga_details_ESMDir".equals(action)){
				
				try{
					JSONObject json = getGoogleAnalytics();
					respValue = json.toString();
					
				}catch(Exception e){
					e.printStackTrace();
				}
				
				response.setCharacterEncoding("UTF-8");
				response.setContentType("text/plain");
				PrintWriter out = response.getWriter();
				// Print the response
				out.print(respValue);
				out.close();
				// The body has already been written and the writer closed, so the mapping is asked
				// for a null forward instead of a page.
				return (mapping.findForward(null));
			}
				
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
		
		return (mapping.findForward("success"));
	}
	
	public JSONObject getGoogleAnalytics() throws Exception {
		
			JSONObject json = new JSONObject();
			
			DataObject dObject = (DataObject)MSPCacheUtil.getFromCache("GOOGLE_ANALYTICS_DO");
			List tableNames = new ArrayList();
			tableNames.add("GoogleAnalytics");
			
			// Reloads when nothing is cached or the cached object lacks the table, then stores the
			// result under the same key along with the GoogleAnalytics table name.
			if( (dObject == null) || (!dObject.containsTable("GoogleAnalytics")) ){
				
				SelectQuery sq = new SelectQueryImpl(Table.getTable("GoogleAnalytics"));
				sq.addSelectColumn(Column.getColumn("GoogleAnalytics", "*"));
				dObject = ResourcesUtil.getInstance().get(sq);
				MSPCacheUtil.addToCache("GOOGLE_ANALYTICS_DO", dObject, tableNames);
			}
			Row row = dObject.getRow("GoogleAnalytics");
			
			// With no row in the table, it returns defaults of disabled and an empty script, so
			// callers always get both keys.
			if(row != null){
				
				json.put("is_enabled", (Boolean)row.get("ISENABLED"));
				json.put("script_code", (String)row.get("SCRIPT_CODE"));
				
			}else{
				
				json.put("is_enabled", false);
				json.put("script_code", "");
				
			}
				
		return json;
	}
	
}
