/*
 * Adds writes to DataAccessUtil's reads: adding or updating a DataObject, running an update query
 * and handing out the transaction, and it also loads the ServiceDeskResources bundle. One instance
 * is created when the class loads and shared.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.UserTransaction;

/**
 * Writes through the persistence layer, hands out the thread's transaction and the message bundle.
 */
public class ResourcesUtil extends DataAccessUtil {
	public static final String BUNDLE = "ServiceDeskResources";

	private static ResourcesUtil util = new ResourcesUtil();

	private ResourcesUtil() {
	}

	public static ResourcesUtil getInstance() {
		return util;
	}

	public DataObject add(DataObject dataObject) throws DataAccessException {
		return DataAccess.add(dataObject);
	}

	public DataObject update(DataObject dataObject) throws DataAccessException {
		return DataAccess.update(dataObject);
	}

	/**
	 * Returns the count DataAccess reports for the update query, such as the users whose status
	 * MSPUserAdminUtil.setStatus changes.
	 */
	public int update(UpdateQueryImpl query) throws DataAccessException {
		return DataAccess.update(query);
	}

	public UserTransaction getUserTransaction() {
		return DataAccess.getUserTransaction();
	}

	public ResourceBundle getResourceBundle(HttpServletRequest request) {
		// Without a request English is used, so a bundle is still looked up; otherwise the locale
		// the client's request prefers.
		return getResourceBundle(request == null ? Locale.ENGLISH : request.getLocale());
	}

	public ResourceBundle getResourceBundle(Locale locale) {
		return ResourceBundle.getBundle(BUNDLE, locale);
	}

	/** The user's locale; users keep no language of their own here, so English. */
	public Locale getLocale(Long userId) {
		return Locale.ENGLISH;
	}
}
