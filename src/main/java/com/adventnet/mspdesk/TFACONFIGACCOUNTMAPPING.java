package com.adventnet.mspdesk;

/**
 * Name and 1-based column positions of the TFAConfigAccountMapping table, with ID at 1, CONFIGID
 * at 2 and ACCOUNTID at 3.
 */
public final class TFACONFIGACCOUNTMAPPING {
	private TFACONFIGACCOUNTMAPPING(){
		//to prevent instantiation of the class
	}

	public static final String TABLE = "TFAConfigAccountMapping";

	public static final String ID = "ID";

	/**
	* The index position of the column ID in the table.
	*/
	public static final int ID_IDX = 1;

	public static final String CONFIGID = "CONFIGID";

	/**
	* The index position of the column CONFIGID in the table.
	*/
	public static final int CONFIGID_IDX = 2;

	public static final String ACCOUNTID = "ACCOUNTID";

	/**
	* The index position of the column ACCOUNTID in the table.
	*/
	public static final int ACCOUNTID_IDX = 3;

}
