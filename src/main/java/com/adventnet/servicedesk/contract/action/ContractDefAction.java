/*
 * Handles the contract definition page in two ways. Without an add or update button it only
 * prefills the form from an existing contract. With a button it requires POST, validates the name
 * and dates, then either builds a new MaintenanceContract row with an optional account mapping or
 * loads and changes the existing one, and writes it with a single update call. Dates travel as
 * yyyy-MM-dd text in the form and as epoch milliseconds in the rows. Every outcome, errors
 * included, returns to contractDef with a message.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.contract.form.ContractDefForm;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Adds, edits and renews maintenance contracts (role AddBillingContract). Without a button the page
 * shows the contract contractID (cID) in contractMode editCO, or a renewal of it in renewCO;
 * addButton (POST) adds a contract of the current account, updateButton (POST) saves contractID.
 * The contract handled is left in request attribute cID.
 */
public class ContractDefAction {
	public ContractDefAction() throws Exception {
	}

	/**
	 * A new formatter is made on each call because SimpleDateFormat keeps mutable state and is not
	 * thread-safe. Non-lenient parsing rejects a day 31 in a 30-day month instead of rolling it
	 * into the next month.
	 */
	private static SimpleDateFormat dateFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setLenient(false);
		return format;
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("AddBillingContract")) {
			return mapping.findForward("AuthError");
		}
		ContractDefForm contractForm = (ContractDefForm) form;
		// The form's contractID wins over the cID parameter, and without both, the prefill path
		// below falls back to oldContractID.
		String contractId = contractForm.getContractID() != null ? contractForm.getContractID() : request.getParameter("cID");
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
		if (contractForm.getAddButton() == null && contractForm.getUpdateButton() == null) {
			String oldContractId = contractId != null ? contractId : request.getParameter("oldContractID");
			String mode = request.getParameter("contractMode");
			if (oldContractId != null && ("editCO".equals(mode) || "renewCO".equals(mode))) {
				Row contract = getContract(oldContractId);
				if (contract == null) {
					ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.contract.notfound"), false);
				} else {
					contractForm.setContractName((String) contract.get("CONTRACTNAME"));
					contractForm.setFromDate(format((Long) contract.get("FROMDATE")));
					contractForm.setToDate(format((Long) contract.get("TODATE")));
					// Only editCO keeps the contract id. In renewCO the form is prefilled from the
					// old contract but cID is set to null.
					request.setAttribute("cID", "editCO".equals(mode) ? contract.get("CONTRACTID") : null);
				}
			}
			return mapping.findForward("contractDef");
		}
		// Changes are made only through POST, so any other method with a button gets AuthError.
		if (!"POST".equalsIgnoreCase(request.getMethod())) {
			return mapping.findForward("AuthError");
		}
		boolean add = contractForm.getAddButton() != null;
		try {
			String name = contractForm.getContractName() == null ? "" : contractForm.getContractName().trim();
			Long fromDate = parse(contractForm.getFromDate(), bundle);
			Long toDate = parse(contractForm.getToDate(), bundle);
			// Either date may be empty and then stays null. The order check runs only when both
			// dates are given, so equal dates pass.
			if (name.isEmpty() || (fromDate != null && toDate != null && fromDate > toDate)) {
				throw new ServiceDeskException(bundle.getString("sdp.contract.invalid"));
			}
			DataObject contractDO;
			Row contract;
			if (add) {
				contractDO = ResourcesUtil.getInstance().constructDataObject();
				contract = new Row("MaintenanceContract");
				contractDO.addRow(contract);
				String accountId = (String) MSPThreadLocal.get().get("1");
				// The account mapping is added only for a non-null account other than "0". It sits
				// in the same DataObject as the contract, so the single update at the end writes
				// both rows.
				if (accountId != null && !"0".equals(accountId)) {
					Row accountRow = new Row("ContractAccountMapping");
					accountRow.set("CONTRACTID", contract.get("CONTRACTID"));
					accountRow.set("ACCOUNTID", accountId);
					contractDO.addRow(accountRow);
				}
			} else {
				// The update path queries by the raw contractId text, while getContract queries
				// only ids made of digits.
				contractDO = ResourcesUtil.getInstance().get("MaintenanceContract", idCriteria(contractId));
				contract = contractDO.getRow("MaintenanceContract");
				if (contract == null) {
					throw new ServiceDeskException(bundle.getString("sdp.contract.notfound"));
				}
				// Marking the loaded row as updated lets the later update call write the new name
				// and dates.
				contractDO.updateRow(contract);
			}
			contract.set("CONTRACTNAME", name);
			contract.set("FROMDATE", fromDate);
			contract.set("TODATE", toDate);
			ResourcesUtil.getInstance().update(contractDO);
			request.setAttribute("cID", contract.get("CONTRACTID"));
			ServiceDeskUtil.addSuccessMessage(request, bundle.getString(add ? "sdp.contract.add.success" : "sdp.contract.update.success"));
		} catch (Exception e) {
			ServiceDeskUtil.addFailureMessage(request, bundle.getString(add ? "sdp.contract.add.failure" : "sdp.contract.update.failure")
					+ " " + e.getMessage(), false);
		}
		return mapping.findForward("contractDef");
	}

	private static Criteria idCriteria(String contractId) {
		return new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractId, QueryConstants.EQUAL);
	}

	private static Row getContract(String contractId) throws Exception {
		// A non-numeric id returns null without a query, and the caller reports that as contract
		// not found.
		return contractId.matches("\\d+") ? ResourcesUtil.getInstance().get("MaintenanceContract", idCriteria(contractId)).getRow("MaintenanceContract") : null;
	}

	private static String format(Long date) {
		return date == null ? null : dateFormat().format(new Date(date));
	}

	/**
	 * Empty or blank text means no date. Text that does not parse as yyyy-MM-dd raises the same
	 * invalid-contract error as an empty name.
	 */
	private static Long parse(String date, ResourceBundle bundle) throws ServiceDeskException {
		if (date == null || date.trim().isEmpty()) {
			return null;
		}
		try {
			return dateFormat().parse(date.trim()).getTime();
		} catch (ParseException e) {
			throw new ServiceDeskException(bundle.getString("sdp.contract.invalid"));
		}
	}
}
