package com.calvodex.servicedesk.utils;

/**
 * The account that the current thread works for.
 */
public class AccountThreadLocal {
	private static final ThreadLocal<Long> ACCOUNT = new ThreadLocal<Long>();

	private AccountThreadLocal() {
	}

	public static Long getAccountId() {
		return ACCOUNT.get();
	}

	public static void setAccountId(Long accountId) {
		ACCOUNT.set(accountId);
	}
}
