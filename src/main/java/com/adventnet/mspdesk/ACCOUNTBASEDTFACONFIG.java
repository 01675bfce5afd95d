package com.adventnet.mspdesk;

/**
 * Name and 1-based column positions of the AccountBasedTFAConfig table, numbered 1 to 6 with no
 * gaps.
 */
public final class ACCOUNTBASEDTFACONFIG {
	private ACCOUNTBASEDTFACONFIG(){
		//to prevent instantiation of the class
	}

	public static final String TABLE = "AccountBasedTFAConfig";

	public static final String ID = "ID";

	/**
	* The index position of the column ID in the table.
	*/
	public static final int ID_IDX = 1;

	public static final String NAME = "NAME";

	/**
	* The index position of the column NAME in the table.
	*/
	public static final int NAME_IDX = 2;

	public static final String ISENABLED = "ISENABLED";

	/**
	* The index position of the column ISENABLED in the table.
	*/
	public static final int ISENABLED_IDX = 3;

	public static final String ISDEFAULT = "ISDEFAULT";

	/**
	* The index position of the column ISDEFAULT in the table.
	*/
	public static final int ISDEFAULT_IDX = 4;

	public static final String MODES = "MODES";

	/**
	* The index position of the column MODES in the table.
	*/
	public static final int MODES_IDX = 5;

	/**
	 * ACCESS_RULE_ID is the last column, so a new column would take position 7.
	 */
	public static final String ACCESS_RULE_ID = "ACCESS_RULE_ID";

	/**
	* The index position of the column ACCESS_RULE_ID in the table.
	*/
	public static final int ACCESS_RULE_ID_IDX = 6;

}
