package com.adventnet.mspdesk;

/**
 * Name and 1-based column positions of the ServiceAccounts table, with SERVICEID at 1 and
 * ACCOUNTID at 2.
 */
public final class SERVICEACCOUNTS {
	private SERVICEACCOUNTS(){
		//to prevent instantiation of the class
	}

	public static final String TABLE = "ServiceAccounts";

	public static final String SERVICEID = "SERVICEID";

	/**
	* The index position of the column SERVICEID in the table.
	*/
	public static final int SERVICEID_IDX = 1;

	public static final String ACCOUNTID = "ACCOUNTID";

	/**
	* The index position of the column ACCOUNTID in the table.
	*/
	public static final int ACCOUNTID_IDX = 2;

}
