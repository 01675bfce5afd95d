package com.adventnet.mspdesk.util;

/**
 * Account scoping of request templates: RequestTemplate rows, mapped to accounts in
 * RequestTemplateAccountMapping unless ALL_ACCOUNTS is set (the v3 entity request_template).
 */
public class RequestTemplateUtil extends MSPTemplateUtil {
	private static RequestTemplateUtil util;

	private RequestTemplateUtil() {
		cacheKey = "REQUEST_TEMPLATE_ACCOUNTS";
		templateTable = "RequestTemplate";
		mappingTable = "RequestTemplateAccountMapping";
		templateTableIdColumn = "TEMPLATEID";
		mappingTableIdColumn = "TEMPLATEID";
		accountIdColumn = "ACCOUNTID";
		allAccountsFieldName = "all_accounts";
		entityName = "request_template";
	}

	public static synchronized RequestTemplateUtil getInstance() {
		if (util == null) {
			util = new RequestTemplateUtil();
		}
		return util;
	}
}
