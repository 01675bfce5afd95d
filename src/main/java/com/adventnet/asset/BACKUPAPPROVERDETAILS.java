package com.adventnet.asset;

/**
 * Holds the name and the 1-based column positions of the BackupApproverDetails table. The
 * positions run from 1 to 15 with no gaps. A new column should take the next number so that
 * existing positions stay valid.
 */
public final class BACKUPAPPROVERDETAILS {
	/**
	 * Private and empty because the class only carries constants.
	 */
	private BACKUPAPPROVERDETAILS(){
		//to prevent instantiation of the class
	}

	/**
	 * Name of the table that the column constants below describe.
	 */
	public static final String TABLE = "BackupApproverDetails";

	public static final String BACKUP_CONFIG_ID = "BACKUP_CONFIG_ID";

	/**
	* The index position of the column BACKUP_CONFIG_ID in the table.
	*/
	public static final int BACKUP_CONFIG_ID_IDX = 1;

	public static final String FROM_DATE = "FROM_DATE";

	/**
	* The index position of the column FROM_DATE in the table.
	*/
	public static final int FROM_DATE_IDX = 2;

	public static final String TO_DATE = "TO_DATE";

	/**
	* The index position of the column TO_DATE in the table.
	*/
	public static final int TO_DATE_IDX = 3;

	public static final String USER_ID = "USER_ID";

	/**
	* The index position of the column USER_ID in the table.
	*/
	public static final int USER_ID_IDX = 4;

	public static final String BACKUP_APPROVERID = "BACKUP_APPROVERID";

	/**
	* The index position of the column BACKUP_APPROVERID in the table.
	*/
	public static final int BACKUP_APPROVERID_IDX = 5;

	public static final String MOVE_PENDING_APPROVALS = "MOVE_PENDING_APPROVALS";

	/**
	* The index position of the column MOVE_PENDING_APPROVALS in the table.
	*/
	public static final int MOVE_PENDING_APPROVALS_IDX = 6;

	public static final String IS_PENDING_MOVED = "IS_PENDING_MOVED";

	/**
	* The index position of the column IS_PENDING_MOVED in the table.
	*/
	public static final int IS_PENDING_MOVED_IDX = 7;

	public static final String COMMENTS = "COMMENTS";

	/**
	* The index position of the column COMMENTS in the table.
	*/
	public static final int COMMENTS_IDX = 8;

	public static final String CREATED_BY = "CREATED_BY";

	/**
	* The index position of the column CREATED_BY in the table.
	*/
	public static final int CREATED_BY_IDX = 9;

	public static final String CREATED_TIME = "CREATED_TIME";

	/**
	* The index position of the column CREATED_TIME in the table.
	*/
	public static final int CREATED_TIME_IDX = 10;

	/**
	 * IS_CANCELLED and the three cancel columns after it take positions 11 to 14 in a row.
	 */
	public static final String IS_CANCELLED = "IS_CANCELLED";

	/**
	* The index position of the column IS_CANCELLED in the table.
	*/
	public static final int IS_CANCELLED_IDX = 11;

	public static final String CANCEL_COMMENTS = "CANCEL_COMMENTS";

	/**
	* The index position of the column CANCEL_COMMENTS in the table.
	*/
	public static final int CANCEL_COMMENTS_IDX = 12;

	public static final String CANCELLED_BY = "CANCELLED_BY";

	/**
	* The index position of the column CANCELLED_BY in the table.
	*/
	public static final int CANCELLED_BY_IDX = 13;

	public static final String CANCELLED_TIME = "CANCELLED_TIME";

	/**
	* The index position of the column CANCELLED_TIME in the table.
	*/
	public static final int CANCELLED_TIME_IDX = 14;

	public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";

	/**
	* The index position of the column IS_ACCOUNT_ACTIVE in the table.
	*/
	public static final int IS_ACCOUNT_ACTIVE_IDX = 15;

}
