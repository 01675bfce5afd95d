package com.adventnet.asset;

/**
 * Name and 1-based column positions of the Services table, numbered 1 to 6 with no gaps, with
 * SERVICEID first.
 */
public final class SERVICES {
	private SERVICES(){
		//to prevent instantiation of the class
	}

	/**
	 * Table name that the column constants in this class belong to.
	 */
	public static final String TABLE = "Services";

	public static final String SERVICEID = "SERVICEID";

	/**
	* The index position of the column SERVICEID in the table.
	*/
	public static final int SERVICEID_IDX = 1;

	public static final String SERVICENAME = "SERVICENAME";

	/**
	* The index position of the column SERVICENAME in the table.
	*/
	public static final int SERVICENAME_IDX = 2;

	public static final String DESCRIPTION = "DESCRIPTION";

	/**
	* The index position of the column DESCRIPTION in the table.
	*/
	public static final int DESCRIPTION_IDX = 3;

	public static final String CONFIGURATION = "CONFIGURATION";

	/**
	* The index position of the column CONFIGURATION in the table.
	*/
	public static final int CONFIGURATION_IDX = 4;

	public static final String ISENABLED = "ISENABLED";

	/**
	* The index position of the column ISENABLED in the table.
	*/
	public static final int ISENABLED_IDX = 5;

	public static final String ALL_ACCOUNTS = "ALL_ACCOUNTS";

	/**
	* The index position of the column ALL_ACCOUNTS in the table.
	*/
	public static final int ALL_ACCOUNTS_IDX = 6;

}
