/*
 * Singleton CSSUtil variant that keeps theme settings per account. CSS file names get
 * "__<accountId>" before ".css" when an account ID other than "0" is known. That ID is taken from
 * "account_id" in the colors object, else from the session of the request held in MSPThreadLocal,
 * else "1" when there is no request. applyCustomizedCssSettings delegates and, on success for a
 * real account, stores the colors as a GlobalPersonalize row keyed "theme_settings__<accId>".
 * getAccountBasedThemes builds and caches a map of account ID to theme, which decides between
 * insert and update and serves account lookups in getUICustomization.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MSPCSSUtil extends CSSUtil {
        private static MSPCSSUtil mspCssUtil = null;
        private static Logger logger = Logger.getLogger(MSPCSSUtil.class.getName());
	/**
	 * Lazily creates the single instance; synchronized so concurrent first calls cannot create
	 * two.
	 */
	public static synchronized MSPCSSUtil getInstance(){
		if(mspCssUtil == null){
			mspCssUtil = new MSPCSSUtil();
		}
		return mspCssUtil;
	}
	
	private MSPCSSUtil() {
        
    }
	
	/**
	 * Falls back to "1" only when the thread has no request; with a request, the result is the
	 * session attribute and may be null.
	 */
	private String getAccountID(){
		HttpServletRequest req = (HttpServletRequest) MSPThreadLocal.get().get("15");
		if(req == null){
			return "1";
		}
		return (String) req.getSession().getAttribute("persistentAccountId");
	}
	
	@Override
	protected String getUserCSSName(JSONObject colors) {
		String userCSSName= super.getUserCSSName(colors);
                // remove consumes the key, so a second call on the same object falls back to
                // getAccountID.
                String accountId = (String) colors.remove("account_id");
                if (accountId == null) {
                    accountId = getAccountID();
                }
                if (accountId != null && !accountId.equals("0")) {
                    // Example: "theme.css" with account "42" becomes "theme" and then
                    // "theme__42.css"; every ".css" occurrence is stripped, not only the suffix.
                    userCSSName = userCSSName.replace(".css","");
                    userCSSName = userCSSName+"__"+accountId+".css";
                }
		return userCSSName;
	}
    
        public String applyCustomizedCssSettings(JSONObject colors, String accId) throws Exception {
            colors.put("account_id", accId);
            JSONObject resultJson = new JSONObject(super.applyCustomizedCssSettings(colors));
            // Persists only when the response reports success and accId is non-null, not "0" and
            // not blank; a response without "success" makes getBoolean throw.
            if(resultJson.getBoolean("success") && (accId != null && !accId.equals("0")) && !"".equals(accId.trim())){ 
                // The flag is added before serialization, so it is stored inside DATA along with
                // the colors.
                colors.put("allow_user_customization", getUserAllowedCustomizeTheme());   
                // Insert or update is decided from the cached theme map, not from the table, so an
                // account whose stored theme yielded no data is treated as new.
                if(!getAccountBasedThemes().has(accId))
                {
                    DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
                    Row row = new Row("GlobalPersonalize");
                    row.set("KEY", "theme_settings__"+accId);
                    row.set("DATA", colors.toString());
                    row.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
                    row.set("MODIFIEDBY", ServiceDeskUtil.getInstance().getUserId());
                    row.set("CREATEDTIME", new Date().getTime());
                    row.set("MODIFIEDTIME", new Date().getTime());
                    dObj.addRow(row);
                    ResourcesUtil.getInstance().add(dObj);
                }
                else
                {
                    UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("GlobalPersonalize");
                    updtQueryImpl.setCriteria(new Criteria(Column.getColumn("GlobalPersonalize", "KEY"), "theme_settings__"+accId, QueryConstants.EQUAL));
                    updtQueryImpl.setUpdateColumn("DATA",colors.toString());
                    updtQueryImpl.setUpdateColumn("MODIFIEDTIME", System.currentTimeMillis());
                    updtQueryImpl.setUpdateColumn("MODIFIEDBY", ServiceDeskUtil.getInstance().getUserId());
                    ResourcesUtil.getInstance().update(updtQueryImpl);
                }
             }  
            return resultJson.toString();
        }
        @Override
        public JSONObject getUICustomization(String key) {
            // For any key containing "theme_settings" while the thread holds an account other than
            // "0", an account with no theme gets an empty object rather than the global settings.
            if(key != null && key.contains("theme_settings")){
                String accountIDInThread = AccountUtil.getInstance().getAccountIDFromThread();
                if(accountIDInThread != null && !"0".equals(accountIDInThread)){
                    JSONObject accThemes = getAccountBasedThemes();
                    if(accThemes.has(accountIDInThread) && !accThemes.isNull(accountIDInThread))
                    {
                        return accThemes.getJSONObject(accountIDInThread);
                    }
                    else
                    {
                        return new JSONObject();
                    }
                }
            }
            return super.getUICustomization(key);
       }
       
        public JSONObject getAccountBasedThemes(){
            ArrayList<String> tableList = new ArrayList<>();
            tableList.add("AccountDefinition");
            tableList.add("GlobalPersonalize");
            // A cache miss, or a cached JSONObject.NULL, triggers a rebuild from every account.
            JSONObject accThemeObj = (JSONObject)MSPCacheUtil.getFromCache("ACCOUNT_BASED_THEMES", tableList, false);
            try {
                if(accThemeObj == null || accThemeObj == JSONObject.NULL)
                {
                    accThemeObj = new JSONObject();
                    Map accountMap = AccountUtil.getInstance().getAllAccounts_ReadOnly();
                    Iterator accountIdIterator = accountMap.keySet().iterator();
                    while (accountIdIterator.hasNext()) {
                        String accId = accountIdIterator.next().toString();
                        String key = "theme_settings__"+accId;
                        JSONObject data = super.getUICustomization(key);
                        // Accounts without stored settings are left out, so has(accId) is false
                        // for them.
                        if(data != null && data != JSONObject.NULL)
                        {
                            accThemeObj.put(accId,data);
                        }
                    }
                    // Stored under the same key and table list used for the lookup above.
                    MSPCacheUtil.addToCache("ACCOUNT_BASED_THEMES", accThemeObj, tableList);
                }
                
            } catch (Exception e) {
                // Logged at INFO only; if the failure happens before caching, the partly filled
                // map is returned without being cached, so the next call rebuilds it.
                logger.log(Level.INFO, "Exception while populating account based themes : {0}", e);
            }
            return accThemeObj;
        }
}
