package com.adventnet.mspdesk;

/**
 * Name and 1-based column positions of the JobSheetTemplateFields table, numbered 1 to 9.
 * DISPLAYNAME, TABLENAME, COLUMNNAME and ISDATECOLUMN hold the same positions 4 to 7 as in
 * JOBSHEETTEMPLATE. JOBSHEETTEMPLATEID is 2 here but 1 there.
 */
public final class JOBSHEETTEMPLATEFIELDS {
	private JOBSHEETTEMPLATEFIELDS(){
		//to prevent instantiation of the class
	}

	public static final String TABLE = "JobSheetTemplateFields";

	public static final String JOBSHEETTEMPLATEFIELDID = "JOBSHEETTEMPLATEFIELDID";

	/**
	* The index position of the column JOBSHEETTEMPLATEFIELDID in the table.
	*/
	public static final int JOBSHEETTEMPLATEFIELDID_IDX = 1;

	public static final String JOBSHEETTEMPLATEID = "JOBSHEETTEMPLATEID";

	/**
	* The index position of the column JOBSHEETTEMPLATEID in the table.
	*/
	public static final int JOBSHEETTEMPLATEID_IDX = 2;

	public static final String FIELDNAME = "FIELDNAME";

	/**
	* The index position of the column FIELDNAME in the table.
	*/
	public static final int FIELDNAME_IDX = 3;

	public static final String DISPLAYNAME = "DISPLAYNAME";

	/**
	* The index position of the column DISPLAYNAME in the table.
	*/
	public static final int DISPLAYNAME_IDX = 4;

	public static final String TABLENAME = "TABLENAME";

	/**
	* The index position of the column TABLENAME in the table.
	*/
	public static final int TABLENAME_IDX = 5;

	public static final String COLUMNNAME = "COLUMNNAME";

	/**
	* The index position of the column COLUMNNAME in the table.
	*/
	public static final int COLUMNNAME_IDX = 6;

	public static final String ISDATECOLUMN = "ISDATECOLUMN";

	/**
	* The index position of the column ISDATECOLUMN in the table.
	*/
	public static final int ISDATECOLUMN_IDX = 7;

	public static final String ISSELECTED = "ISSELECTED";

	/**
	* The index position of the column ISSELECTED in the table.
	*/
	public static final int ISSELECTED_IDX = 8;

	public static final String ORDER_BY = "ORDER_BY";

	/**
	* The index position of the column ORDER_BY in the table.
	*/
	public static final int ORDER_BY_IDX = 9;

}
