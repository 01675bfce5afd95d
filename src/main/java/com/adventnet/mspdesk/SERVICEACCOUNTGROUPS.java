package com.adventnet.mspdesk;

/**
 * Name and 1-based column positions of the ServiceAccountGroups table, with SERVICEID at 1 and
 * GROUPID at 2.
 */
public final class SERVICEACCOUNTGROUPS {
	private SERVICEACCOUNTGROUPS(){
		//to prevent instantiation of the class
	}

	public static final String TABLE = "ServiceAccountGroups";

	public static final String SERVICEID = "SERVICEID";

	/**
	* The index position of the column SERVICEID in the table.
	*/
	public static final int SERVICEID_IDX = 1;

	public static final String GROUPID = "GROUPID";

	/**
	* The index position of the column GROUPID in the table.
	*/
	public static final int GROUPID_IDX = 2;

}
