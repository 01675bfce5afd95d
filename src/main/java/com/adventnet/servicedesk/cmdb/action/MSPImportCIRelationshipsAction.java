/*
 * Extends the CI relationship import so that each parsed row also records the account it belongs
 * to, under the key AccountName; execute itself just delegates.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPImportCIRelationshipsAction extends ImportCIRelationshipsAction{
	
	private Logger logger = Logger.getLogger(MSPImportCIRelationshipsAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
		return super.execute(mapping, form, req, res);
	}
	
	@Override
	public HashMap parseRow(HashMap data, HashMap fieldHeaderMap){
		HashMap ciData = super.parseRow(data, fieldHeaderMap);
		// The field header map gives the imported column for the account label key; when no column
		// is mapped, or the row lacks it, AccountName is stored as null.
		String account = (String) data.get(fieldHeaderMap.get("sdp.msp.common.account"));
		ciData.put("AccountName",account);
		return ciData;
	}	

}
