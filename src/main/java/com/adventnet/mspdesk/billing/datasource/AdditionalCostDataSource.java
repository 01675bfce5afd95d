/*
 * Reads, once at construction, the additional charges a contract's work orders carry in a report
 * period and hands them to a Jasper report as rows of work order id, charge description and
 * amount. The constructor fixes the period, the billing mode and the plan type, then
 * calculateAddCostReport runs the query built by getAdditionalCostsql and fills totList. next()
 * only counts rows against the size of totList, while getFieldValue walks totList on its own
 * through rowIndex and columnIndex, handing out one cell per call. The account comes from the
 * MSPThreadLocal map under key "1", or from the contract when that value is 0.
 */
package com.adventnet.mspdesk.billing.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * Jasper data source listing the additional costs charged on the work orders of a contract.
 * Each row holds the work order id, the charge description and the charged amount.
 */
public class AdditionalCostDataSource implements JRDataSource {
	
	ArrayList totList = new ArrayList(); //list to store row values
	int listSize = 0; //number of rows handed out by next()
	long startTime = 0; //Start time of the report
	long time = 0; //End time of the report
	/**
	 * Row of totList that getFieldValue is reading; it moves forward only inside getFieldValue,
	 * not in next().
	 */
	int rowIndex = 0;
	/**
	 * Position of the next cell in the current row; retValue advances it and getFieldValue resets
	 * it to 0 on each new row.
	 */
	int columnIndex = 0;
	Long contractID; //Contract id passed for the report
	/**
	 * When set, charges already billed under this bill also match, so the bill's own charges are
	 * listed again.
	 */
	Long billId;
	/**
	 * True unless the map has a MANUAL_BILL entry; picks one of two billing status filters in the
	 * query.
	 */
	boolean considerBillingStatus;
	ServicePlanDetails spDetails = null;
	/**
	 * Stays null without a service plan, and null counts as a plan other than "Charge Per Hour".
	 */
	String planType = null;
	private static final Logger LOGGER = Logger.getLogger(
            "com.adventnet.mspdesk.billing.AdditionalCostDataSource");
		
	public AdditionalCostDataSource(HashMap map) throws Exception {
		if (map == null || map.get("fromdate") == null
				|| map.get("todate") == null) {
			// With no dates given, the period ends now and starts one month back plus one day,
			// e.g. from Feb 16 to Mar 15 at the same time of day.
			GregorianCalendar requestTime=new GregorianCalendar(Locale.US);
			this.time = System.currentTimeMillis();
			requestTime.setTimeInMillis(time);
			requestTime.add(Calendar.MONTH, -1);
			requestTime.add(Calendar.DATE, 1);
			this.startTime = requestTime.getTimeInMillis();
		} else {
			// The casts need Long values; any other type in the map throws ClassCastException.
			this.startTime = (Long) map.get("fromdate");
			this.time = (Long) map.get("todate");
		}
		this.considerBillingStatus = true;
		// Any non-null MANUAL_BILL value, whatever it holds, turns off the normal billing status
		// filter.
		if(map.get("MANUAL_BILL") != null)
		{
			this.considerBillingStatus = false;
		}
		this.contractID = (Long) map.get("CONTRACTID");
		this.billId = (Long) map.get("BILL_ID");
		this.spDetails = (ServicePlanDetails) map.get("SERVICEPLAN");
		if(spDetails != null)
		{
			planType = spDetails.getPlanType();
		}
		// The whole result is built here, so the data source holds every row before Jasper asks
		// for the first.
		calculateAddCostReport();
	}
		private void calculateAddCostReport() throws Exception {
			//Getting the key values from the database through the query
			SelectQuery addCost = getAdditionalCostsql();
			DataObject addCostDO=ResourcesUtil.getInstance().get(addCost);
			Iterator it = addCostDO.getRows("AddRequestCharges");
			while (it.hasNext()) //Iterating all the additional charges
			{
				ArrayList rowValues = new ArrayList();
				Row addCostRow = (Row) it.next();
				// Each charge is tied back to its work order through the WorkOrderToCharge row
				// whose CHARGEID equals this request charge id, read from the same DataObject.
				Long rcId = Long.parseLong(addCostRow.get("REQUESTCHARGEID").toString());
				Long wId = Long.parseLong(addCostDO.getValue("WorkOrder",
						"WORKORDERID", new Criteria(Column.getColumn(
								"WorkOrderToCharge", "CHARGEID"),rcId,QueryConstants.EQUAL))
						.toString());
				String desc = addCostRow.get("DESCRIPTION").toString();
				Long quantity = Long.parseLong(addCostRow.get("QUANTITY").toString());
				Double price = Double.parseDouble(addCostRow.get("PRICE").toString());
				// Quantity times price, e.g. 3 at 2.5 gives 7.5; the product is then rounded to
				// two decimals.
				Double amount = quantity * price ; 
				// Cells go in this order, and getFieldValue hands them out by position, so the
				// report's fields must be declared as work order id, description, amount.
				rowValues.add(wId);rowValues.add(desc);rowValues.add(roundTwoDecimals(amount));
				totList.add(rowValues);
			}
		}

		private Object retValue(Object val, String type) {
			// Advancing here makes the next getFieldValue call return the next cell of the same
			// row.
			columnIndex++;
			if ("java.lang.Long".equals(type)) {
				val = Long.parseLong(val.toString());
			} else if ("java.lang.Double".equals(type)) {
				val = Double.parseDouble(val.toString());
			} else if ("java.lang.String".equals(type)) {
				// Strings have special characters reverted first and then pass through
				// replaceVulnarableChar; values of any other class come back unchanged.
				val = ReportUtil.getInstance().revertSpecialCharacters(val.toString());
				val = StringUtil.getInstance().replaceVulnarableChar(val.toString());
			}
			return val;
		}
		
		/**
		 * This method iterates the list 
		 */
		public boolean next() throws JRException {
			int size = totList.size();
			boolean hasMore = false;
			// Returns true once for each row in totList; rowIndex is not moved here, so rows stay
			// matched only while each row's three cells are read.
			if (this.listSize < size) {
				this.listSize++;
				hasMore = true;
			}

			return hasMore;
		}
		/**
		 * Returns the next value of the current row by position, converted to the field's value class;
		 * moves on to the next row once the current one is used up.
		 */
		public Object getFieldValue(JRField field) throws JRException {

			String type = field.getValueClassName();
			// A used-up row moves the read to the next row with columnIndex reset; after the last
			// row every call returns null.
			while (this.rowIndex < totList.size()) {
				ArrayList resList = (ArrayList) this.totList.get(rowIndex);
				if (this.columnIndex < resList.size()) {
					return retValue(resList.get(columnIndex), type);
				}
				this.rowIndex++;
				this.columnIndex = 0;
			}
			return null;
		}

		private Double roundTwoDecimals(Double d) 
		{
		        // DecimalFormat rounds half-even, so 0.125 becomes 0.12 and 12.3456 becomes 12.35.
		        // The text is parsed back with Double.parseDouble, so it is formatted with '.' as its
		        // decimal separator whatever the default locale.
		        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
		        return Double.parseDouble(df.format(d));
	    }
		
	/**
	 * Builds the query for the additional charges of the account and contract in the report period,
	 * filtered by closed state or charge creation time, job sheet confirmation and billing status.
	 */
	private SelectQuery getAdditionalCostsql() throws QueryConstructionException, Exception {

		// The inner joins keep only work orders that have a charge, a request charge, a state, a
		// charge table row, a contract link and a billing status; the account and job sheet joins
		// are left joins.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		String[] baseTblCol1 = { "WORKORDERID" };
		String[] refTblCol1 = { "WORKORDERID" };
		Join join1 = new Join("WorkOrder", "WorkOrderAccountMapping",
				baseTblCol1, refTblCol1, Join.LEFT_JOIN);
		String[] baseTblCol2 = { "ACCOUNTID" };
		String[] refTblCol2 = { "ORG_ID" };
		Join join2 = new Join("WorkOrderAccountMapping", "AccountDefinition",
				baseTblCol2, refTblCol2, Join.LEFT_JOIN);
		String[] baseTblCol3 = { "ORG_ID" };
		String[] refTblCol3 = { "ACCOUNTID" };
		Join join3 = new Join("AccountDefinition", "AccountContract",
				baseTblCol3, refTblCol3, Join.LEFT_JOIN);
		String[] baseTblCol4 = { "WORKORDERID" };
		String[] refTblCol4 = { "WORKORDERID" };
		Join join4 = new Join("WorkOrder", "WorkOrderToCharge",
				baseTblCol4, refTblCol4, Join.INNER_JOIN);
		String[] baseTblCol6 = { "CHARGEID" };
		String[] refTblCol6 = { "REQUESTCHARGEID" };
		Join join6 = new Join("WorkOrderToCharge", "AddRequestCharges",
				baseTblCol6, refTblCol6, Join.INNER_JOIN);

		String[] baseTblCol7 = { "WORKORDERID" };
		String[] refTblCol7 = { "WORKORDERID" };
		Join join7 = new Join("WorkOrder", "WorkOrderStates",
				baseTblCol7, refTblCol7, Join.INNER_JOIN);

		String[] baseTblCol8 = { "CHARGEID" };
		String[] refTblCol8 = { "CHARGEID" };
		Join join8 = new Join("WorkOrderToCharge", "ChargesTable",baseTblCol8, refTblCol8, Join.INNER_JOIN);
		String[] baseTblCol9 = { "CHARGEID" };
		String[] refTblCol9 = { "CHARGEID" };
		Join join9 = new Join("ChargesTable", "WorklogToContract", baseTblCol9, refTblCol9, Join.INNER_JOIN);
		Join join10 = new Join("AddRequestCharges","WorklogBillingStatus",new String[]{"REQUESTCHARGEID"},new String[]{"CHARGEID"},Join.INNER_JOIN);
		// A left join, so a work order with no confirmation row shows a null WORKORDERID that the
		// job sheet criterion tests for.
		Join join11 = new Join("WorkOrder","WOJobSheetConfirmation",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},Join.LEFT_JOIN);
		
		sql.addJoin(join1);
		sql.addJoin(join2);
		sql.addJoin(join3);
		sql.addJoin(join4);
		sql.addJoin(join6);
		sql.addJoin(join7);
		sql.addJoin(join8);
		sql.addJoin(join9);
		sql.addJoin(join10);
		sql.addJoin(join11);
		sql.addSelectColumn(new Column("WorkOrder", "WORKORDERID","RequestId"));
		sql.addSelectColumn(new Column("WorkOrderToCharge", "CHARGEID"));
		sql.addSelectColumn(new Column("WorkOrderToCharge", "WORKORDERID"));
		sql.addSelectColumn(new Column("AddRequestCharges","REQUESTCHARGEID"));
		sql.addSelectColumn(new Column("AddRequestCharges","ADDREQUESTCHARGEID"));
		sql.addSelectColumn(new Column("AddRequestCharges", "DESCRIPTION","Description"));
		sql.addSelectColumn(new Column("AddRequestCharges","QUANTITY","Quantity"));
		sql.addSelectColumn(new Column("AddRequestCharges","PRICE","Price"));
		Criteria jobSheetCrit = null;
		// For any plan other than "Charge Per Hour", only work orders without a job sheet
		// confirmation match.
		if(!"Charge Per Hour".equalsIgnoreCase(planType))
		{
			jobSheetCrit = new Criteria(Column.getColumn("WOJobSheetConfirmation","WORKORDERID"),null,QueryConstants.EQUAL);
		}
		Criteria billCrit = null;
		if(this.considerBillingStatus){
			// Normal billing takes charges not yet billed, or, when billId is set, charges already
			// billed under that same bill.
			billCrit = new Criteria(Column.getColumn("WorklogBillingStatus","BILLINGSTATUS"),MSPBillingUtil.NOT_BILLED,QueryConstants.EQUAL);
			if(billId != null)
			{
				Criteria billIdCrit = new Criteria(new Column("WorklogBillingStatus","BILLINGSTATUS"),MSPBillingUtil.BILLED,QueryConstants.EQUAL);
				billIdCrit = billIdCrit.and(new Criteria(new Column("WorklogBillingStatus","BILLID"),billId,QueryConstants.EQUAL));
				billCrit = billCrit.or(billIdCrit);
			}	
		}
		else{
			// Manual billing takes charges not yet billed or charges billed through the contract
			// mode.
			billCrit = new Criteria(Column.getColumn("WorklogBillingStatus","BILLINGSTATUS"),MSPBillingUtil.NOT_BILLED,QueryConstants.EQUAL);
			billCrit = billCrit.or(new Criteria(Column.getColumn("WorklogBillingStatus","BILLEDTHROUGH"),MSPBillingUtil.getInstance().getworklogBillingMode("Contract"),QueryConstants.EQUAL));
		}
		HashMap reqCostMap = MSPThreadLocal.get();
		// The thread-local map must carry key "1", or toString fails on null; a value of 0 means
		// the account is found from the contract instead.
		Long accId = Long.parseLong(reqCostMap.get("1").toString());
		if(accId.equals(0l)){
			accId = MSPBillingUtil.getInstance().getAccountIdFromContId(contractID);
		}
		Criteria crit = new Criteria(new Column("AccountDefinition", "ORG_ID"),accId,QueryConstants.EQUAL);
		Criteria cri1 = null;
		// For contracts that bill unclosed work, the period is tested on the charge creation time;
		// otherwise on the work order completion time, and the work order must be Closed.
		if(contractID != null && MSPBillingUtil.getInstance().billUnclosed(contractID)){
				cri1 = new Criteria(new Column("ChargesTable", "CREATEDTIME"),this.startTime,QueryConstants.GREATER_EQUAL);
				cri1 = cri1.and(new Criteria(new Column("ChargesTable", "CREATEDTIME"),this.time,QueryConstants.LESS_EQUAL));
		}
		else{
				cri1 = new Criteria(new Column("WorkOrder","COMPLETEDTIME"),this.startTime,QueryConstants.GREATER_EQUAL);
				cri1 = cri1.and(new Criteria(new Column("WorkOrder","COMPLETEDTIME"),this.time,QueryConstants.LESS_EQUAL));
				cri1 = cri1.and(new Criteria(new Column("WorkOrderStates","STATUSID"),HdServiceDeskUtil.getInstance().getStatusID("Closed"),QueryConstants.EQUAL));
		}
        cri1 = cri1.and(new Criteria(new Column("WorklogToContract","CONTRACTID"),this.contractID,QueryConstants.EQUAL));
        // Only work orders with ISPARENT true are counted.
        cri1 = cri1.and(new Criteria(new Column("WorkOrder","ISPARENT"),true,QueryConstants.EQUAL));
        if(!"Charge Per Hour".equalsIgnoreCase(planType))
        {
    		// jobSheetCrit is set under this same condition above, so it is non-null whenever it
    		// is added here.
    		cri1 = cri1.and(jobSheetCrit);
        }
		cri1 = cri1.and(billCrit);
		// The account criterion is joined by AND to all the other conditions, so every row must
		// belong to that account.
		crit = crit.and(cri1); 
	    sql.setCriteria(crit);
	    sql.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"), true));
	    // The generated SQL is built and logged only at FINE level.
	    LOGGER.log(Level.FINE,"THE SELECT QUERY in getAdditionalCostsql method:::::"+RelationalAPI.getInstance().getSelectSQL(sql));
	    return sql;
	}

}
