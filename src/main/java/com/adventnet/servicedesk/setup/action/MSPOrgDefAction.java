/*
 * Saves and shows one account's details on top of the organization action. When the update button
 * is set, a duplicate account name is rejected before the parent runs. The method then loads every
 * AccountDefinition row, left-joined to its advisory and portal rows, and picks out the current
 * organization's account. During an update it stores uploaded logos and logo flags, the support
 * address and the sender name. It then saves the account row and the CI changes together, followed
 * by the advisory, mail domains and sender. Finally it copies the stored values back into the form
 * and picks the forward.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.setup.form.MSPOrgDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MSPMDHSettings;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPOrgDefAction extends OrgDefAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		MSPOrgDefForm orgForm = (MSPOrgDefForm) form;
		// The name check runs before super.execute, so a duplicate name never reaches the parent's
		// save path.
		if(orgForm.getUpdateButton() != null){
			 if(!validateFormData(orgForm)){
	                request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
	                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.saveaccount.failure.duplicate"), false);
	                request.removeAttribute("operation_success");
	                logger.log(Level.SEVERE, "Exception while saving the account details "); 
	                return mapping.findForward("orgPage");
			 }
		}
		// The parent runs first, and its forward path is reused later with the ciId query
		// appended.
		ActionForward returnValue = super.execute(mapping, form, request, response);
		DataObject dObj = ServiceDeskUtil.getInstance().getOrganizationDO();
		// The query reads every account. The current one is chosen by ORG_ID further down. The
		// left joins keep accounts that have no advisory or portal row.
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountDefinition"));
		sq.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("PortalAccounts", "*"));
		sq.addSelectColumn(Column.getColumn("AccountAdvisory", "*"));
		Join j1 = new Join("AccountDefinition", "AccountAdvisory",
                 new String[]{"ORG_ID"},new String[] {"ACCOUNTID"},Join.LEFT_JOIN);
         sq.addJoin(j1);
         
        Join j2 = new Join("AccountDefinition", "PortalAccounts",
                 new String[]{"ORG_ID"},new String[] {"ACCOUNTID"},Join.LEFT_JOIN);
         sq.addJoin(j2);
        DataObject orgDO = DataAccessUtil.getInstance().get(sq);
        Row sdOrg = dObj.getRow("SDOrganization");
        // The organization's ORG_ID is used as the AccountDefinition key and as the advisory and
        // portal ACCOUNTID.
        Long accountId = (Long) sdOrg.get("ORG_ID");
        Row accountDef = orgDO.getRow("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition","ORG_ID"),accountId,QueryConstants.EQUAL));
        Long ciId = null;
        Row advisoryRow = null;
        Row accountPotalRow = null;
        // Under an MDH setup the advisory and portal rows are not read. ciId then stays null, the
        // advisory fields are left as they are, and no ciId is added to the path.
        if(!MSPMDHSettings.getInstance().isMDHSetup()){
        	advisoryRow = orgDO.getRow("AccountAdvisory", new Criteria(Column.getColumn("AccountAdvisory", "ACCOUNTID"),accountId,QueryConstants.EQUAL));
        	accountPotalRow = orgDO.getRow("PortalAccounts", new Criteria(Column.getColumn("PortalAccounts", "ACCOUNTID"),accountId,QueryConstants.EQUAL));
        	ciId = (Long)accountPotalRow.get("CIID");
        }
		if(orgForm.getUpdateButton() != null){
			try{
				
				// Uploads run first because they set the head and login checks to "UserDefined",
				// and setLogo then stores those values.
				loadImages(orgForm, request);
				AddCIForm ciForm = setCIDetails(request,form,ciId);
				
				String showLogLogo = orgForm.getLogCheck();
		        String showHeadLogo = orgForm.getHeadCheck();
		        setLogo("SetLoglogo", showLogLogo, "LogLogo");
		        setLogo("SetHeadLogo", showHeadLogo, "HeadLogo");
		        // ORG_NAME is copied from the organization NAME that the parent has just saved, so
		        // the account name follows the organization name.
		        accountDef.set("ORG_ID", accountId);
				accountDef.set("ORG_NAME", sdOrg.get("NAME"));
				
				String supportMailAddress = orgForm.getSupportMailAddress();
				String senderName = orgForm.getSenderName();
				// A blank, whitespace-only or literal "null" address clears SUPPORT_EMAIL instead
				// of being stored.
				if(supportMailAddress!=null && !supportMailAddress.trim().equals("") && !supportMailAddress.equals("null")){
					Object existingServerId = DBUtilities.getInstance()
							.getResultObject("IncomingMailAliases", 
								new Criteria(Column.getColumn("IncomingMailAliases","EMAILID"), supportMailAddress, QueryConstants.EQUAL, false), "SERVERID");
					
					// An address already used as an incoming mail alias is rejected. The account
					// row is not updated and control returns to the parent's path, with the CI id
					// outside an MDH setup.
					if(existingServerId != null){
						ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.supportAddressConflict"), false);
						request.removeAttribute("operation_success");
						String path = returnValue.getPath();
		                path += accountPotalRow == null ? "" : "?ciId=" +accountPotalRow.get("CIID");
		                return new ActionForward(path);
					}
					accountDef.set("SUPPORT_EMAIL", supportMailAddress);
				}
				else{
					accountDef.set("SUPPORT_EMAIL", null);
				}
				
				// The flag compares the new value with the stored one. For example, an old "Help"
				// and a new "Help" give false, while a blank new value with an old "Help" gives
				// true. In the blank case the raw form value is passed on at the sender update
				// below.
				boolean isSenderNameChanged = false;
				String oldSenderName= (String)accountDef.get("SENDERNAME");
				if(senderName!=null && !senderName.trim().equals("") && !senderName.equals("null")){
					accountDef.set("SENDERNAME", senderName);
					isSenderNameChanged = !(senderName.equals(oldSenderName));
				}
				else{
					accountDef.set("SENDERNAME", null);
					isSenderNameChanged = !(oldSenderName == null);
				}
				
				// The changed account row is stored in orgDO, and the CI changes are merged in
				// unless the license is SCP. Both are then saved by a single update call. The
				// advisory is handled separately through AccountUtil.
				orgDO.updateRow(accountDef);
				AccountUtil.getInstance().handleAdvisoryOperation(orgForm.getAdvisoryId(), orgForm.getAdvisory(), orgForm.getEnabled(), accountId);
				DataObject updtDO = CMDBUtil.getInstance().updateCIDetails(ciForm, null, false);
				if(!ServiceDeskUtil.getInstance().isSCPLicense()){
					orgDO.merge(updtDO);
				}
				orgDO = ResourcesUtil.getInstance().update(orgDO);
				// Mail domains and the outgoing sender are only updated after the save returns
				// without an exception.
				AccountUtil.getInstance().setDomainNames(request, accountId);				
				if(isSenderNameChanged){
					AccountUtil.getInstance().updateSenderInOutgoingMailServer(accountId, senderName);
				}
			}
			catch(DataAccessException dae){
				String key = "sdp.msp.admin.org.failure.duplicate";
				if(ServiceDeskUtil.isSCPLicense()){
					key = "sdp.msp.admin.account.saveaccount.failure.defaulterror";
				}
	            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString(key), false);
	            request.removeAttribute("operation_success");
	            logger.log(Level.SEVERE, "Exception while saving the account details ",dae); 
	        }  
		}		
		
		// The logo flags shown are read back from stored configuration rather than taken from the
		// submitted form.
		String logcheck = ServiceDeskUtil.getInstance().showLogo("SetLoglogo","LogLogo");
        orgForm.setLogCheck(logcheck);
        String headcheck = ServiceDeskUtil.getInstance().showLogo("SetHeadLogo","HeadLogo");
        orgForm.setHeadCheck(headcheck);
        // The form is refilled from accountDef, so after a failed save it shows the values set in
        // memory above.
        orgForm.setSupportMailAddress((String)accountDef.get("SUPPORT_EMAIL"));
        orgForm.setSenderName((String)accountDef.get("SENDERNAME"));
        request.setAttribute("defaultSiteID", accountDef.get("DEFAULTSITEID"));
        
        request.setAttribute("mailDomains", new AccountUtil().getMailDomains(accountId));
        
		String mode = request.getParameter("mode");
		if(advisoryRow != null){
			orgForm.setAdvisory((String)advisoryRow.get("ADVISORY"));
			orgForm.setEnabled(Boolean.valueOf(advisoryRow.get("ISENABLED").toString()));
			orgForm.setAdvisoryId((Long)advisoryRow.get("ACCOUNTADVISORYID"));
		}
		// SCP always gets orgPage; edit mode gets orgEdit; otherwise the parent's path, with the
		// account's CI id appended outside an MDH setup.
		if(ServiceDeskUtil.getInstance().isSCPLicense()){
			returnValue = mapping.findForward("orgPage");
		}
		else if("edit".equals(mode)){
			returnValue = mapping.findForward("orgEdit");
		}			
		else{
			String path = returnValue.getPath();
            path += accountPotalRow == null ? "" : "?ciId=" +accountPotalRow.get("CIID");
            returnValue = new ActionForward(path);
		}			
		return returnValue;
	}

	
/**
 * Returns false when checkDuplicateAccName reports the name as already taken within the MSP
 * organization, whose id is passed as a string.
 */
private boolean validateFormData(MSPOrgDefForm form) throws Exception{
        
        String name = form.getOrganizationName();
	return !(AccountUtil.getInstance().checkDuplicateAccName(name, AccountUtil.getInstance().getMSPOrganization().toString()));
        
    }
	
	/**
	 * Builds the CI form for the account. The type id comes from the edited "Account" CI type, and
	 * the attribute map comes from the request, or is a new empty map when none is returned. The
	 * CI name and type id are stored on the form and also under the CI_CI_* map keys.
	 */
	public AddCIForm setCIDetails(HttpServletRequest request,ActionForm f,Long ciId)throws Exception{
		AddCIForm form = new AddCIForm();
		MSPOrgDefForm orgForm = (MSPOrgDefForm)f;
		String ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Account")).toString();
		HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
		if(dataMap == null)
		{
			dataMap = new HashMap();
		}
		// A null ciId leaves the CI id unset on the form.
		if(ciId != null)
		form.setCiId(ciId+"");
		form.setCiName(orgForm.getOrganizationName());
		form.setCiTypeId(ciTypeId);
		dataMap.put("CI_CI_CITYPEID",ciTypeId);
		dataMap.put("CI_CI_CINAME",orgForm.getOrganizationName());
		form.setCiDescription(orgForm.getOrganizationDesc());
		form.setAllCIDataHash(dataMap);
		return form;
	}
	
	/**
	 * Only multipart requests are handled. The field "headBrowse" is saved as Custom_HeadLogo.gif
	 * and "logBrowse" as Custom_LoginLogo.gif, each setting its check to "UserDefined". Other
	 * fields and items with no field name are ignored.
	 */
	private void loadImages(MSPOrgDefForm orgForm,
			HttpServletRequest request) throws Exception{
        if (request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
            ArrayList<UploadedFileItem> fileList = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");            
            for (int i = 0; i < fileList.size(); i++) {
                UploadedFileItem fileItem = fileList.get(i);
                String fieldName = fileItem.getFieldName();
                if (fieldName != null) {
                    File file = fileItem.getUploadedFile();
                    if (fieldName.equals("headBrowse")) {                    	                                    	 
                        AccountUtil.getInstance().loadImage(file, "Custom_HeadLogo.gif", request);
                        orgForm.setHeadCheck("UserDefined");
                    }
                    else if (fieldName.equals("logBrowse")) {
                        AccountUtil.getInstance().loadImage(file, "Custom_LoginLogo.gif", request);
                        orgForm.setLogCheck("UserDefined");
                    }
                }
            }
        }
	}
	
	/**
	 * Adds or updates the GlobalConfig row keyed by category and parameter, storing showLogo as
	 * PARAMVALUE. A null showLogo writes nothing, which leaves the existing setting in place.
	 */
	private void setLogo(String category, String showLogo, String logo)throws Exception{
        Criteria crit1 = null;
        Criteria crit2 = null;
        Criteria criteria = null;
        
        Column column1 = Column.getColumn("GlobalConfig", "CATEGORY");
        Column column2 = Column.getColumn("GlobalConfig", "PARAMETER");
        crit1 = new Criteria(column1, category, QueryConstants.EQUAL);
        crit2 = new Criteria(column2, logo, QueryConstants.EQUAL);
        criteria = crit1.and(crit2);
        
        DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria);

        if (showLogo != null) {
            if (serverDO.isEmpty()) {
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY", category);
                nameRow.set("PARAMETER", logo);
                nameRow.set("PARAMVALUE", showLogo);
                serverDO.addRow(nameRow);

                ResourcesUtil.getInstance().add(serverDO);
            } else {
                serverDO.set("GlobalConfig", "PARAMVALUE", showLogo);
                ResourcesUtil.getInstance().update(serverDO);
            }
        }
     }
	
    private static Logger logger = Logger.getLogger(MSPOrgDefAction.class.getName());
}
