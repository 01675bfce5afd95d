/*
 * Moves account contracts through their statuses and mails their notifications. switchContracts
 * turns Upcoming into Active and ends contracts, saves all changed rows in one update and returns
 * the ended ids for billing. checkForContractExpiry sends each due notification of the contracts
 * that have NOTIFYTO and sets its flag, so that the same mail is not sent again. notify fills the
 * NotificationContent template for each kind, or uses the bill HTML.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Moves the accounts' billing contracts through their life (Upcoming, Active, Expired) and mails
 * the contract notifications: expiry ahead, expiry passed and usage limit reached, each once.
 */
public class AccountContractNotification {
	/**
	 * One day in milliseconds, 86,400,000; DAY / 24 is one hour.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;
	private static final AccountContractNotification NOTIFICATION = new AccountContractNotification();

	private AccountContractNotification() {
	}

	public static AccountContractNotification getInstance() {
		return NOTIFICATION;
	}

	/**
	 * A null contract id adds no filter, so every matching contract is checked.
	 */
	private static Criteria contractCriteria(Criteria criteria, Long contractId) {
		return contractId == null ? criteria
				: criteria.and(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL));
	}

	/**
	 * Ends the active contracts whose end date has passed, and the terminated contract at once (its
	 * end date becomes now), and starts the upcoming contracts whose start date has come.
	 * Returns the ids of the contracts ended.
	 */
	public List switchContracts(Long terminatedContract) throws Exception {
		// A single timestamp is used for all rows, so every contract is compared against the same
		// moment.
		long now = System.currentTimeMillis();
		List<Long> expired = new ArrayList<Long>();
		DataObject contracts = ResourcesUtil.getInstance().get("AccountContract",
				new Criteria(Column.getColumn("AccountContract", "STATUS"), new String[] {"Upcoming", "Active"}, QueryConstants.IN));
		for (Iterator rows = contracts.getRows("AccountContract"); rows.hasNext();) {
			Row contract = (Row) rows.next();
			Long toDate = (Long) contract.get("TODATE");
			Long fromDate = (Long) contract.get("FROMDATE");
			// Termination is checked first, so a terminated contract ends even when it is Upcoming
			// or its end date is still ahead.
			if (contract.get("CONTRACTID").equals(terminatedContract) || (toDate != null && toDate < now)) {
				if (contract.get("CONTRACTID").equals(terminatedContract)) {
					// Only the terminated contract gets a new end date; a contract that ends by
					// date keeps its TODATE.
					contract.set("TODATE", now);
				}
				contract.set("STATUS", "Expired");
				expired.add((Long) contract.get("CONTRACTID"));
			} else if ("Upcoming".equals(contract.get("STATUS")) && (fromDate == null || fromDate <= now)) {
				contract.set("STATUS", "Active");
			} else {
				// Rows that do not change skip updateRow, so only changed rows are written by the
				// update below.
				continue;
			}
			contracts.updateRow(contract);
		}
		// One update after the loop saves every status change together.
		ResourcesUtil.getInstance().update(contracts);
		return expired;
	}

	/** Mails the notifications that are due, of every contract or of the one given. */
	public void checkForContractExpiry(Long contractId) throws Exception {
		long now = System.currentTimeMillis();
		DataObject contracts = ResourcesUtil.getInstance().get("AccountContract",
				contractCriteria(new Criteria(Column.getColumn("AccountContract", "NOTIFYTO"), null, QueryConstants.NOT_EQUAL), contractId));
		for (Iterator rows = contracts.getRows("AccountContract"); rows.hasNext();) {
			Row contract = (Row) rows.next();
			Long toDate = (Long) contract.get("TODATE");
			boolean active = "Active".equals(contract.get("STATUS"));
			Integer before = (Integer) contract.get("NOTIFYBEFOREDAYS");
			Integer after = (Integer) contract.get("NOTIFYAFTERDAYS");
			// The before mail is due inside the window that ends at TODATE. Example: TODATE at day
			// 10 and NOTIFYBEFOREDAYS 3 means it is sent on any run from day 7 until day 10.
			// Integer times long is computed as long, so the day count does not overflow.
			if (active && !(Boolean) contract.get("BEFORENOTIFIED") && toDate != null && before != null && now < toDate && now >= toDate - before * DAY) {
				notify(contract, "before", null);
				contract.set("BEFORENOTIFIED", true);
			}
			// The after mail is only for Expired contracts, once TODATE plus NOTIFYAFTERDAYS has
			// passed. For a terminated contract, TODATE is the moment it was ended.
			if ("Expired".equals(contract.get("STATUS")) && !(Boolean) contract.get("AFTERNOTIFIED") && toDate != null && after != null
					&& now >= toDate + after * DAY) {
				notify(contract, "after", null);
				contract.set("AFTERNOTIFIED", true);
			}
			Long allowed = (Long) contract.get("ALLOWEDHOURS");
			// The usage query runs only for active contracts that have ALLOWEDHOURS and have not
			// yet been notified.
			if (active && !(Boolean) contract.get("USAGENOTIFIED") && allowed != null) {
				double used = usedHours((Long) contract.get("CONTRACTID"));
				// Fractional hours are compared with the whole allowed hours. Example: 7.5 used
				// against 8 allowed sends nothing, while 8.0 sends.
				if (used >= allowed) {
					notify(contract, "usage", used);
					contract.set("USAGENOTIFIED", true);
				}
			}
			contracts.updateRow(contract);
			// Saving inside the loop stores each contract's flags before the next contract is
			// mailed, so a later failure does not undo the flags already set.
			ResourcesUtil.getInstance().update(contracts);
		}
	}

	/** The hours of the worklogs billed through the contract. */
	private double usedHours(Long contractId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ChargesTable"));
		// The inner join keeps only charges that are linked to the contract.
		query.addJoin(new Join("ChargesTable", "WorklogToContract", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ChargesTable", "*"));
		query.setCriteria(new Criteria(Column.getColumn("WorklogToContract", "CONTRACTID"), contractId, QueryConstants.EQUAL));
		long spent = 0;
		for (Iterator rows = ResourcesUtil.getInstance().get(query).getRows("ChargesTable"); rows.hasNext();) {
			Object time = ((Row) rows.next()).get("TIMESPENT");
			// A null TIMESPENT counts as 0 milliseconds.
			spent += time == null ? 0 : (Long) time;
		}
		// Milliseconds are divided by 3,600,000. Example: 5,400,000 ms gives 1.5 hours.
		return spent / (double) (DAY / 24);
	}

	/** The notification template of each kind of mail; the bill has none. */
	private static final Map<String, String> TEMPLATES = Map.of("before", "Acc_Cont_Pre_Notify", "after", "Acc_Cont_Post_Notify",
			"usage", "Usage_Limit_Notify");

	/**
	 * Mails the notification of the kind (before, after, usage, bill) to the contract's NOTIFYTO: the
	 * saved template of the kind with $ContractName, $AccountName, $ExpiryDate, $UsedHours and
	 * $AllowedHours replaced, or the bill (value) under its subject.
	 */
	static void notify(Row contract, String kind, Object value) throws Exception {
		String account = AccountUtil.getInstance().getAccountName((Long) contract.get("ACCOUNTID"));
		Long toDate = (Long) contract.get("TODATE");
		// The order of arguments matches the placeholders below by index: name, account, expiry
		// date, used hours, allowed hours.
		Object[] arguments = {contract.get("CONTRACTNAME"), account,
				toDate == null ? "" : DateFormat.getDateInstance(DateFormat.LONG, Locale.ENGLISH).format(new Date(toDate)),
				value instanceof Double ? new DecimalFormat("#.##").format(value) : value, contract.get("ALLOWEDHOURS")};
		OutgoingMailBuilder mail = new OutgoingMailBuilder().setToAddress((String) contract.get("NOTIFYTO")).setContentType("text/html");
		if ("bill".equals(kind)) {
			// The bill subject comes from the English resource bundle through MessageFormat, so
			// {0} to {4} in it take the same arguments; the report becomes the body.
			mail.setTitle(MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(Locale.ENGLISH).getString("msp.contract.notification.bill.subject"),
					arguments)).setDescription((String) value);
		} else {
			// The template is looked up by the kind's notification type in TEMPLATES, and only the
			// first row is used.
			Row template = ResourcesUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"),
					TEMPLATES.get(kind), QueryConstants.EQUAL)).getRow("NotificationContent");
			String[] texts = {(String) template.get("SUBJECT"), (String) template.get("CONTENT")};
			String[] placeholders = {"$ContractName", "$AccountName", "$ExpiryDate", "$UsedHours", "$AllowedHours"};
			// The subject and the content each get every occurrence of every placeholder replaced.
			for (int i = 0; i < texts.length; i++) {
				for (int j = 0; j < placeholders.length; j++) {
					texts[i] = texts[i].replace(placeholders[j], String.valueOf(arguments[j]));
				}
			}
			mail.setTitle(texts[0]).setDescription(texts[1]);
		}
		// The contract's account is set on the mail for both the template path and the bill path
		// before it is built.
		NotificationFactory.getInstance().sendMail(mail.setAccountId((Long) contract.get("ACCOUNTID")).build());
	}
}
