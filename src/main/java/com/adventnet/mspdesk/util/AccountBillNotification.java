/*
 * Mails the bills of contracts that have ended. For each given contract id that has a NOTIFYTO
 * address, it builds the additional-cost report over the contract's own FROMDATE to TODATE. It
 * then passes that report to AccountContractNotification.notify with the kind "bill", which uses
 * the report HTML as the mail body.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Mails the bill of each billing contract that has ended: the additional costs of its period.
 */
public class AccountBillNotification {
	private static final AccountBillNotification NOTIFICATION = new AccountBillNotification();

	private AccountBillNotification() {
	}

	public static AccountBillNotification getInstance() {
		return NOTIFICATION;
	}

	/** Sends the bills of the ended contracts that have a NOTIFYTO address. */
	public void checkForAccountBillSend(List expiredContracts, Long terminatedContract) throws Exception {
		// The early return for null or empty input means the IN criteria is never built from an
		// empty array.
		if (expiredContracts == null || expiredContracts.isEmpty()) {
			return;
		}
		Iterator rows = ResourcesUtil.getInstance().get("AccountContract",
				new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), expiredContracts.toArray(), QueryConstants.IN)
						.and(new Criteria(Column.getColumn("AccountContract", "NOTIFYTO"), null, QueryConstants.NOT_EQUAL)))
				.getRows("AccountContract");
		while (rows.hasNext()) {
			Row contract = (Row) rows.next();
			Long fromDate = (Long) contract.get("FROMDATE");
			String bill = ReportUtil.getInstance().getAdditionalCostReport((Long) contract.get("CONTRACTID"),
					fromDate == null ? Long.valueOf(0) : fromDate, (Long) contract.get("TODATE"));
			AccountContractNotification.notify(contract, "bill", bill);
		}
	}
}
