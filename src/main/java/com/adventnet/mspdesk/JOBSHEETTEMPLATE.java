package com.adventnet.mspdesk;

/**
 * Name and 1-based column positions of the JobSheetTemplate table, numbered 1 to 7 with no gaps.
 */
public final class JOBSHEETTEMPLATE {
	private JOBSHEETTEMPLATE(){
		//to prevent instantiation of the class
	}

	public static final String TABLE = "JobSheetTemplate";

	/**
	 * JOBSHEETTEMPLATEID is at position 2 in JOBSHEETTEMPLATEFIELDS. Each class's index applies
	 * only to its own table.
	 */
	public static final String JOBSHEETTEMPLATEID = "JOBSHEETTEMPLATEID";

	/**
	* The index position of the column JOBSHEETTEMPLATEID in the table.
	*/
	public static final int JOBSHEETTEMPLATEID_IDX = 1;

	public static final String JOBSHEETID = "JOBSHEETID";

	/**
	* The index position of the column JOBSHEETID in the table.
	*/
	public static final int JOBSHEETID_IDX = 2;

	public static final String VARIABLENAME = "VARIABLENAME";

	/**
	* The index position of the column VARIABLENAME in the table.
	*/
	public static final int VARIABLENAME_IDX = 3;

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

}
