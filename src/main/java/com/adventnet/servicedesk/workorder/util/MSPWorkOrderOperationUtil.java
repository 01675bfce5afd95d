/*
 * A lazily created singleton that adds one step to work order import preprocessing: under an MSP
 * license, an account given only by name gets its id filled in after the parent's handling.
 */
package com.adventnet.servicedesk.workorder.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;

import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPWorkOrderOperationUtil extends WorkOrderOperationUtil{
	private static Logger logger= Logger.getLogger(MSPWorkOrderOperationUtil.class.getName());
	
	public static MSPWorkOrderOperationUtil wou = null;
	protected MSPWorkOrderOperationUtil(){
	}
	public synchronized static MSPWorkOrderOperationUtil getInstance(){
		if(wou == null){
			wou= new MSPWorkOrderOperationUtil();
		}
		return wou;
	}
	protected void preHandleImportBean(WorkOrder woBean) throws Exception {
		super.preHandleImportBean(woBean);
		if(ServiceDeskUtil.isMSPLicense() && woBean.has("account")){
			JSONObject account = woBean.getJSONObject("account");
			// The lookup runs only when a name is present and no id is given; a name that resolves
			// to null leaves the account unchanged.
			if(account.has("name") && !account.has("id")){
				Long accountId = AccountUtil.getInstance().getMSPAccountId(account.optString("name"));
				if(accountId !=null ){
					account.put("id", accountId);
					woBean.put("account",account);
				}
			}
		}
	}
}
