package com.adventnet.mspdesk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Looks up, through the table and foreign key metadata, the tables that
 * depend on the account table and prints them.
 */

public class AccountDeletionTable {
	private static HashMap tableDetails = new HashMap();

	public AccountDeletionTable() {

	}

	/**
	 * Prints the tables depending on the account table and forwards to
	 * "AuthError".
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm formbean,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, Exception {
		// The account table is fixed to SDOrganization, and no request parameter changes it.
//		Acount to be deleted
		String table = "SDOrganization";
		HashMap tableNames = new HashMap();
		// A failed lookup is only printed, and the empty map created above is printed in its
		// place.
		try{
		tableNames  = getDependentTableNames(table);
		}catch(Exception e){
		System.out.println("The value of exception is :::"+e);

		}
		System.out.println("The table names obtained is  ::::"+tableNames);
		// Always forwards to "AuthError", whatever the lookup found.
		return mapping.findForward("AuthError");
	}

	
	/**
	 * Walks the cascading foreign keys of the given table and returns the
	 * table id to table name map of the other matched tables.
	 */
	public static HashMap getDependentTableNames(String table)
	throws Exception {
		 // Goes from the named table to its columns, then to foreign keys that refer to one of them,
		 // then to the constraint definitions and to the tables that hold the keys.
		 SelectQuery sql = new SelectQueryImpl(Table.getTable("TableDetails"));
		 sql.setCriteria(new Criteria(Column.getColumn("TableDetails","TABLE_NAME"),table,QueryConstants.EQUAL));
		 sql.addJoin(new Join("TableDetails","ColumnDetails",new String[]{"TABLE_ID"},new String[]{"TABLE_ID"},Join.LEFT_JOIN));
		 sql.addJoin(new Join("ColumnDetails","FKColumnDefinition",new String[]{"Column_id"},new String[]{"Fk_ref_col_id"},Join.LEFT_JOIN));
		 sql.addJoin(new Join("FKColumnDefinition","FKDefinition",new String[]{"FK_CONSTRAINT_ID"},new String[]{"FK_CONSTRAINT_ID"},Join.LEFT_JOIN));
		 sql.addJoin(new Join("FKColumnDefinition","ColumnDetails",new String[]{"FK_LOCAL_COL_ID"},new String[]{"COLUMN_ID"},"FKColumnDefinition","LocalColumn",Join.LEFT_JOIN));
		 sql.addJoin(new Join("ColumnDetails","TableDetails",new String[]{"TABLE_ID"},new String[]{"TABLE_ID"},"LocalColumn","DependentTable",Join.LEFT_JOIN));
         sql.addSelectColumn(Column.getColumn("TableDetails", "*"));
		 sql.addSelectColumn(Column.getColumn("ColumnDetails", "*"));
		 sql.addSelectColumn(Column.getColumn("FKColumnDefinition", "*"));
		 sql.addSelectColumn(Column.getColumn("FKDefinition", "*"));
		 sql.addSelectColumn(Column.getColumn("DependentTable", "*"));
		 DataObject dob= DataAccessUtil.getInstance().get(sql);
		HashMap onDelRes = new HashMap();
		// Tables whose key is like ON-DELETE-CASCADE are walked in turn, and what
		// they find goes into the returned map.
		Iterator OnDeleteCascade = dob.getRows("DependentTable",new Criteria(Column.getColumn("FKDefinition","FK_CONSTRAINT"), "ON-DELETE-CASCADE", QueryConstants.LIKE));
		while(OnDeleteCascade.hasNext()){
			Row row= (Row)OnDeleteCascade.next();
			onDelRes.putAll(getDependentTableNames(row.get("TABLE_NAME").toString()));
		}
		
		// Same value as the loop above, but not like it: the tables whose key does not cascade
		// go into the returned map.
		Iterator OnDeleteRestrict = dob.getRows("DependentTable",new Criteria(Column.getColumn("FKDefinition","FK_CONSTRAINT"), "ON-DELETE-CASCADE", QueryConstants.NOT_LIKE));
		while(OnDeleteRestrict.hasNext()){
			Row row= (Row)OnDeleteRestrict.next();
			onDelRes.put(row.get("TABLE_ID"), row.get("TABLE_NAME"));
		}
	
		
	      return onDelRes;
	}

}
