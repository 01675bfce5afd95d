/*
 * Saves, edits, copies, reads and removes bill rules. Each rule is one BillRule row plus
 * BillRuleCriteria rows of field, value and rate. submittedRows turns the page form into [field,
 * value, rate] lists, and addRows writes them as rows numbered from 1. getBillRule and rows read
 * them back in ROWINDEX order to fill the form again. The add, update, copy and delete paths each
 * open a transaction with begin and commit it at the end, while markBillRuleAsDeleted runs a
 * single update query outside any transaction.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.form.BillRuleForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.transaction.UserTransaction;

/**
 * Bill rules: the hourly rate charged for requests whose field has a value. A rule that billing
 * contracts still use cannot be deleted; it is marked deleted instead.
 */
public class CriteriaBasedBillingUtil {
	/** The request fields a rule row may test. */
	public static final List<String> CRITERIA_FIELDS = Collections.unmodifiableList(Arrays.asList("Account", "Site", "Status", "Technician"));

	/**
	 * Created eagerly when the class loads, so getInstance hands out this one object without
	 * locking.
	 */
	private static final CriteriaBasedBillingUtil UTIL = new CriteriaBasedBillingUtil();
	/**
	 * Every data access and transaction in this class goes through this shared ResourcesUtil.
	 */
	private final ResourcesUtil rUtil = ResourcesUtil.getInstance();

	private CriteriaBasedBillingUtil() {
	}

	public static CriteriaBasedBillingUtil getInstance() {
		return UTIL;
	}

	/**
	 * Both BillRule and BillRuleCriteria carry a BILLRULEID column, so one builder serves both.
	 * The id is an Object so that callers can pass a Long or a String.
	 */
	private static Criteria ruleCriteria(String table, Object billRuleId) {
		return new Criteria(Column.getColumn(table, "BILLRULEID"), billRuleId, QueryConstants.EQUAL);
	}

	/** Begins a transaction that the caller commits here or rolls back after a failure. */
	private UserTransaction begin() throws Exception {
		// The transaction is not rolled back here or in the callers shown; a failure after begin
		// leaves it to whoever called.
		UserTransaction transaction = rUtil.getUserTransaction();
		transaction.begin();
		return transaction;
	}

	private static String name(String name) throws ServiceDeskException {
		// A null, empty or all-blank name is rejected before anything is written; "  Gold  " is
		// stored as "Gold".
		if (name == null || name.trim().isEmpty()) {
			throw new ServiceDeskException("A bill rule needs a name");
		}
		return name.trim();
	}

	/** Adds the rows, numbered from 1, to the rule: [field, value, rate] each. */
	private static void addRows(DataObject rule, Object billRuleId, List<List> rows) {
		// Indices follow list positions, not page positions, so rows left out earlier leave no
		// gaps in ROWINDEX.
		for (int i = 0; i < rows.size(); i++) {
			List cells = rows.get(i);
			Row row = new Row("BillRuleCriteria");
			row.set("BILLRULEID", billRuleId);
			// The index starts at 1, so the first row is numbered 1.
			row.set("ROWINDEX", i + 1);
			row.set("CRITERIAFIELD", cells.get(0));
			row.set("CRITERIAVALUE", cells.get(1));
			row.set("RATE", cells.get(2));
			rule.addRow(row);
		}
	}

	/** The rows submitted on the page; a row without a field is left out. */
	private static List<List> submittedRows(BillRuleForm form) {
		List<List> rows = new ArrayList<List>();
		// A form with no field array gives an empty list, and the rule is then saved without
		// criteria rows.
		String[] fields = form.getCriteriaField() == null ? new String[0] : form.getCriteriaField();
		for (int i = 0; i < fields.length; i++) {
			// The value and rate arrays may be shorter than the field array; a missing entry
			// becomes null instead of raising an index error.
			String value = form.getCriteriaValue() != null && i < form.getCriteriaValue().length ? form.getCriteriaValue()[i] : null;
			String rate = form.getRate() != null && i < form.getRate().length ? form.getRate()[i] : null;
			if (fields[i] != null && !fields[i].isEmpty()) {
				// A blank rate is stored as null, and "12.5" becomes 12.5. Text that is not a
				// number makes Double.valueOf throw NumberFormatException. For example, fields
				// ["Site", "", "Status"] yield two rows, numbered 1 and 2 by addRows.
				rows.add(Arrays.asList(fields[i], value, rate == null || rate.trim().isEmpty() ? null : Double.valueOf(rate.trim())));
			}
		}
		return rows;
	}

	public void saveBillRuleInTransaction(BillRuleForm form) throws Exception {
		UserTransaction transaction = begin();
		DataObject rule = rUtil.constructDataObject();
		Row row = new Row("BillRule");
		row.set("BILLRULENAME", name(form.getBillRuleName()));
		row.set("DESCRIPTION", form.getDescription());
		rule.addRow(row);
		// The criteria rows take the BILLRULEID held by the new BillRule row, so the rule and its
		// rows are added together in one DataObject.
		addRows(rule, row.get("BILLRULEID"), submittedRows(form));
		rUtil.add(rule);
		transaction.commit();
	}

	/** Replaces the name, description and rows of the rule form.billRuleId. */
	public void updateBillRuleInTransaction(BillRuleForm form) throws Exception {
		UserTransaction transaction = begin();
		DataObject rule = rUtil.get("BillRule", ruleCriteria("BillRule", form.getBillRuleId()));
		Row row = rule.getRow("BillRule");
		if (row == null) {
			throw new ServiceDeskException("No bill rule " + form.getBillRuleId());
		}
		row.set("BILLRULENAME", name(form.getBillRuleName()));
		row.set("DESCRIPTION", form.getDescription());
		rule.updateRow(row);
		// The old criteria rows are deleted first, so the re-added rows start again at ROWINDEX 1
		// and no stale row survives an edit that drops rows.
		rUtil.delete(ruleCriteria("BillRuleCriteria", form.getBillRuleId()));
		addRows(rule, form.getBillRuleId(), submittedRows(form));
		rUtil.update(rule);
		transaction.commit();
	}

	private DataObject getBillRule(Long billRuleId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("BillRule"));
		// A left join, so a rule with no criteria rows is still found.
		query.addJoin(new Join("BillRule", "BillRuleCriteria", new String[] {"BILLRULEID"}, new String[] {"BILLRULEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("BillRule", "*"));
		query.addSelectColumn(Column.getColumn("BillRuleCriteria", "*"));
		query.setCriteria(ruleCriteria("BillRule", billRuleId));
		// Ascending ROWINDEX keeps the rows in the order they were submitted when rows() turns
		// them back into lists.
		query.addSortColumn(new SortColumn(Column.getColumn("BillRuleCriteria", "ROWINDEX"), true));
		DataObject rule = rUtil.get(query);
		// An unknown id returns no BillRule table, which is reported as a missing rule.
		if (!rule.containsTable("BillRule")) {
			throw new ServiceDeskException("No bill rule " + billRuleId);
		}
		return rule;
	}

	private static List<List> rows(DataObject rule) {
		List<List> rows = new ArrayList<List>();
		for (Iterator it = rule.getRows("BillRuleCriteria"); it.hasNext();) {
			Row row = (Row) it.next();
			rows.add(Arrays.asList(row.get("CRITERIAFIELD"), row.get("CRITERIAVALUE"), row.get("RATE")));
		}
		return rows;
	}

	public void setBillRuleDetailsInForm(BillRuleForm form, Long billRuleId) throws Exception {
		DataObject rule = getBillRule(billRuleId);
		form.setBillRuleId(billRuleId);
		form.setBillRuleName((String) rule.getFirstValue("BillRule", "BILLRULENAME"));
		form.setDescription((String) rule.getFirstValue("BillRule", "DESCRIPTION"));
		// Lists are [field, value, rate], the same shape that submittedRows builds.
		form.setBrRowList(rows(rule));
	}

	/**
	 * Deletes the rule and its rows in a transaction. Throws DataAccessException, with the
	 * transaction still open for the caller to roll back, when a contract uses the rule.
	 */
	public void deleteBillRule(String billRuleId) throws DataAccessException, Exception {
		UserTransaction transaction = begin();
		rUtil.delete(ruleCriteria("BillRule", billRuleId));
		transaction.commit();
	}

	public void markBillRuleAsDeleted(String billRuleId) throws Exception {
		UpdateQueryImpl query = new UpdateQueryImpl("BillRule");
		query.setUpdateColumn("ISDELETED", true);
		query.setCriteria(ruleCriteria("BillRule", billRuleId));
		// An update count of 0 means no row had this id.
		if (rUtil.update(query) == 0) {
			throw new ServiceDeskException("No bill rule " + billRuleId);
		}
	}

	/** Adds a rule of the new name with the description and rows of the source rule. */
	public void copyBillRule(Long sourceId, String newName) throws Exception {
		// The source is read before the transaction begins, so an unknown source id fails without
		// opening one.
		DataObject source = getBillRule(sourceId);
		UserTransaction transaction = begin();
		DataObject copy = rUtil.constructDataObject();
		Row row = new Row("BillRule");
		row.set("BILLRULENAME", name(newName));
		row.set("DESCRIPTION", source.getFirstValue("BillRule", "DESCRIPTION"));
		copy.addRow(row);
		// The copied rows are renumbered from 1 in their sorted order.
		addRows(copy, row.get("BILLRULEID"), rows(source));
		rUtil.add(copy);
		transaction.commit();
	}
}
