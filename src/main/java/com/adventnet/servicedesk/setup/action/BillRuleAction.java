/*
 * Handles the admin pages for bill rules: the list, the add and edit forms, and POSTed save,
 * update, copy and delete. execute first denies access unless the user has the SDAdmin role and,
 * under an SCP license, the BillingContract module is enabled. It then picks a handler from the
 * mode parameter or, for POSTs, from whichever request parameter or form button is present. Each
 * handler returns one of the three forward names and may record a success or failure message on
 * the request. The persistence work is done by CriteriaBasedBillingUtil; a rollback call follows a
 * failed save, update or copy, and a data-access failure in delete.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.setup.form.BillRuleForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class BillRuleAction {

    private static Logger logger = Logger.getLogger(BillRuleAction.class.getName());

    /**
     * Forward names that execute resolves through the mapping; every handler below returns one of
     * these three.
     */
    private static final String BILL_RULE_LIST_VIEW = "billRulesListView";
    private static final String BILL_RULE_ADD_NEW = "addNewBillRulePage";
    private static final String BILL_RULE_EDIT_PAGE = "editBillRulePage";


    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Two separate gates: with an SCP license the BillingContract module must be enabled, and
        // in every case the SDAdmin role is required.
        if (ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("BillingContract")) {
            return mapping.findForward("AuthError");
        } else if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            return mapping.findForward("AuthError");
        }
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        String actionForward = BILL_RULE_LIST_VIEW;
        String mode = request.getParameter("mode");
        logger.log(Level.FINE, "BillRuleAction mode: {0}", mode);
        // With mode present, the request only opens a page, so there is no method check on this
        // branch; an unknown mode leaves the list view in place.
        if (mode != null) {
        	BillRuleForm brForm = (BillRuleForm) form;
            if ("add".equals(mode)) {
                actionForward = getFwdForAddBillRulePage(request, brForm);
            } else if ("edit".equals(mode)) {
                actionForward = editBillRule(request, brForm);
            }
        } else { // for all POST requests
            // Without mode, every branch changes data, so anything other than POST is rejected.
            if (!"POST".equalsIgnoreCase(request.getMethod())) {
                return mapping.findForward("AuthError");
            }

            // Copy and delete are each recognized by a parameter whose value equals its own name;
            // when both are present, copy wins.
            if ("copyBillRules".equals(request.getParameter("copyBillRules"))) {
                actionForward = copyBillRule(request);
            } else if ("deleteBillRules".equals(request.getParameter("deleteBillRules"))) {
                actionForward = deleteBillRules(request);
            } else {
                BillRuleForm brForm = (BillRuleForm) form;
                logger.log(Level.FINE, "::::brForm.toString:::: {0}", brForm);
                // Save buttons take precedence over update buttons; if no button is set,
                // actionForward stays the list view.
                if ((brForm.getSaveButton() != null) || (brForm.getSaveAndAddNew() != null)) {
                    actionForward = addBillRule(request, brForm);
                } else if ((brForm.getUpdateButton() != null) || (brForm.getUpdateAndAddNew() != null)) {
                    actionForward = updateBillRule(request, brForm);
                }
                // For the "and add new" variants the form is reset and the add page is shown
                // again, but only when the operation_failed request attribute is absent; otherwise
                // the handler's forward stands.
                if (((brForm.getSaveAndAddNew() != null) || (brForm.getUpdateAndAddNew() != null)) && (request.getAttribute("operation_failed") == null)) {
                    brForm.reset(mapping, request);
                    actionForward = getFwdForAddBillRulePage(request, brForm);
                }
            }
        }
        return mapping.findForward(actionForward);
    }

    private String addBillRule(HttpServletRequest request, BillRuleForm brForm) {
        // Whatever the outcome, the list view is shown; the user learns the result only through
        // the success or failure message.
        String returnTo = BILL_RULE_LIST_VIEW;
        ResourceBundle bnd = null;
        try {
            bnd = ResourcesUtil.getInstance().getResourceBundle(request);
            CriteriaBasedBillingUtil.getInstance().saveBillRuleInTransaction(brForm);
            ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.msp.admin.billrule.add.success"));
        } catch (Exception e) {
            ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.msp.admin.billrule.add.exception"), false);
            logger.log(Level.SEVERE, "Exception in add Bill Rule ", e);
            e.printStackTrace();
            ServiceDeskUtil.rollback("Exception while rolling back transaction, add Bill Rule");
        }
        return returnTo;
    }

    /**
     * Loads the rule named by BillRuleId into the form and its rows into the request for the edit
     * page. A missing or non-numeric id, or any loading error, lands on the list view with a
     * failure message.
     */
    private String editBillRule(HttpServletRequest request, BillRuleForm brForm) {
        String billRuleIdString = request.getParameter("BillRuleId");
        String returnTo;
        ResourceBundle bnd = null;
        try {
            bnd = ResourcesUtil.getInstance().getResourceBundle(request);
            // The form is initialised before the rule details are copied in, so values from an
            // earlier use of the form do not carry over.
            brForm.initBillRuleForm();
            Long billRuleId = new Long(billRuleIdString);
            CriteriaBasedBillingUtil.getInstance().setBillRuleDetailsInForm(brForm, billRuleId);
            // Passes the rule's row lists to the page as one JSON array string, with one entry per
            // row.
            setJSONObjectInReq(brForm.getBrRowList(), request);
            request.setAttribute("isEditMode", true);
            returnTo = BILL_RULE_EDIT_PAGE;
        } catch (Exception e) {
            returnTo = BILL_RULE_LIST_VIEW;
            logger.log(Level.SEVERE, "Exception in edit bill rule ", e);
            e.printStackTrace();
            ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.msp.admin.billrule.edit.exception"), false);
        }
        return returnTo;
    }

    /**
     * Only initialises the form: the add page on success, the list view with a failure message on
     * any exception.
     */
    private String getFwdForAddBillRulePage(HttpServletRequest request, BillRuleForm brForm) {
        String returnTo;
        ResourceBundle bnd = null;
        try {
            bnd = ResourcesUtil.getInstance().getResourceBundle(request);
            brForm.initBillRuleForm();
            returnTo = BILL_RULE_ADD_NEW;
        } catch (Exception e) {
            returnTo = BILL_RULE_LIST_VIEW;
            logger.log(Level.SEVERE, "Exception in init bill rule page: ", e);
            e.printStackTrace();
            ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.msp.admin.billrule.initialize.error"), false);
        }

        return returnTo;
    }

    /**
     * Each inner list is added as one element of the outer array, so two rows give a two-element
     * array of arrays, stored as a string under JSON_ARRAY.
     */
    public void setJSONObjectInReq(List<List> ccvrList, HttpServletRequest request) {
        JSONArray jsonArray = new JSONArray();
        for (List list : ccvrList) {
            jsonArray.put(list.toArray());
        }
        logger.log(Level.FINE, "jsonArray: " + jsonArray);
        request.setAttribute("JSON_ARRAY", jsonArray.toString());
    }

    /**
     * For each checked id, tries a hard delete first. A DataAccessException triggers a rollback
     * and then a fallback that marks the rule as deleted; any other failure counts the id as
     * failed. Each id ends in exactly one of the three lists. Example: with ids 5, 6 and 7,
     * suppose 6 hits a data-access error but marking succeeds, and 7 throws something else. The
     * lists are then deleted [5], marked [6] and failed [7].
     */
    private String deleteBillRules(HttpServletRequest request) throws RemoteException, DataAccessException, Exception {
        String[] brIdsToDelete = request.getParameterValues("checkbox");
        List<String> deletedbrIdsList = new ArrayList<>();
        List<String> markedAsDeletedbrIdsList = new ArrayList<>();
        List<String> failedToDeleteBrIdsList = new ArrayList<>();
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        for (String brIdToDelete : brIdsToDelete) {
            try {
                CriteriaBasedBillingUtil.getInstance().deleteBillRule(brIdToDelete);
                deletedbrIdsList.add(brIdToDelete);
            } catch (DataAccessException e) {
                e.printStackTrace();
                ServiceDeskUtil.rollback("Exception while rolling back transaction, delete Bill Rule");
                try {
                    CriteriaBasedBillingUtil.getInstance().markBillRuleAsDeleted(brIdToDelete);
                    markedAsDeletedbrIdsList.add(brIdToDelete);
                } catch (Exception e1) {
                    failedToDeleteBrIdsList.add(brIdToDelete);
                    e1.printStackTrace();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in delete bill rule id: {0}", brIdToDelete);
                e.printStackTrace();
                failedToDeleteBrIdsList.add(brIdToDelete);
            }
        }
        Object[] logVarArray = {Arrays.asList(brIdsToDelete), deletedbrIdsList, markedAsDeletedbrIdsList, failedToDeleteBrIdsList};
        logger.log(Level.INFO, "deleteBillRules brIdsToDelete: {0} ; deletedbrIdsList: {1} ; markedAsDeletedbrIdsList: {2} ; failedToDeleteBrIdsList: {3}", logVarArray);
        // One failed id makes the whole outcome a failure message; the ids that did go through are
        // appended to it on new lines rather than reported as a separate success. In the example
        // above, the message lists [7], then [5], then [6].
        if(!failedToDeleteBrIdsList.isEmpty()) {
        	StringBuilder message = new StringBuilder(bnd.getString("sdp.msp.admin.billrule.delete.exception"));
        	message = message.append(failedToDeleteBrIdsList);
        	if(!deletedbrIdsList.isEmpty()) {
        		message = message.append("<br>").append(bnd.getString("sdp.msp.admin.billrule.deleted.list")).append(deletedbrIdsList);	
        	}
        	if(!markedAsDeletedbrIdsList.isEmpty()) {
        		message = message.append("<br>").append(bnd.getString("sdp.msp.admin.billrule.markedasdeleted.list")).append(markedAsDeletedbrIdsList);
        	}
        	ServiceDeskUtil.addFailureMessage(request, message.toString(), false);
        }else {
        	// With no failures, the success message has one or two parts joined by <br>; if the
        	// checkbox array held no ids, both lists are empty and the message is an empty string.
        	StringBuilder successMsg = new StringBuilder();
        	if(!deletedbrIdsList.isEmpty()) {
        		successMsg = successMsg.append(bnd.getString("sdp.msp.admin.billrule.delete.success"));
        	}		
        	if(!markedAsDeletedbrIdsList.isEmpty()) {
        		if(!deletedbrIdsList.isEmpty()) {
        			successMsg = successMsg.append("<br>");	
        		}
        		successMsg = successMsg.append(bnd.getString("sdp.msp.admin.billrule.markedasdeleted.success"));
        	}
        	ServiceDeskUtil.addSuccessMessage(request, successMsg.toString());
        }
        return BILL_RULE_LIST_VIEW;
    }

    /**
     * Same flow as addBillRule, but through the update call; the list view is shown whatever the
     * outcome, with a success or failure message.
     */
    private String updateBillRule(HttpServletRequest request, BillRuleForm brForm) {
        ResourceBundle bnd = null;
        try {
            bnd = ResourcesUtil.getInstance().getResourceBundle(request);
            CriteriaBasedBillingUtil.getInstance().updateBillRuleInTransaction(brForm);
            ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.msp.admin.billrule.update.success"));
        } catch (Exception e) {
            ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.msp.admin.billrule.update.exception"), false);
            logger.log(Level.SEVERE, "Exception in update Bill Rule ", e);
            e.printStackTrace();
            ServiceDeskUtil.rollback("Exception while rolling back transaction, update Bill Rule");
        }
        return BILL_RULE_LIST_VIEW;
    }

    /**
     * Copies only the first checked id, under the name given in copyToBillRuleName; any other
     * checked ids are ignored. A missing checkbox value or a non-numeric id ends in the catch with
     * a failure message.
     */
    private String copyBillRule(HttpServletRequest request) {
        ResourceBundle bnd = null;
        try {
            bnd = ResourcesUtil.getInstance().getResourceBundle(request);
            String[] brIdsToCopy = request.getParameterValues("checkbox");
            Long brIdToCopy = new Long(brIdsToCopy[0]);
            String copyToBillRuleName = request.getParameter("copyToBillRuleName");
            logger.log(Level.INFO, "copyBillRule brIdToCopy:::" + brIdToCopy + "; copyToBillRuleName:" + copyToBillRuleName);
            CriteriaBasedBillingUtil.getInstance().copyBillRule(brIdToCopy, copyToBillRuleName);
            ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.msp.admin.billrule.copy.success"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in copy Bill Rule ", e);
            e.printStackTrace();
            ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.msp.admin.billrule.copy.exception"), false);
            ServiceDeskUtil.rollback("Exception while rolling back transaction, copy Bill Rule");

        }
        return BILL_RULE_LIST_VIEW;
    }
}
