// Stand-in for the sign-in service's session and remember-me store (the real sign-in is not
// rebuilt). The sign-in stand-in (SecurityFilter) checks every request anew and keeps no sessions
// or remember-me logins, so there is nothing of a user's to end; the login account is AaaLogin's.
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RememberMeUtil {
    private static final Logger LOGGER = Logger.getLogger(RememberMeUtil.class.getName());

    /** Ends the user's signed-in sessions and remember-me logins: the stand-in keeps none. */
    public void removeAllActiveSessions(Long userId) {
        LOGGER.log(Level.FINE, "No sessions are kept for user {0}", userId);
    }

    /** The user's login account (AaaLogin.LOGIN_ID), or null when the user cannot sign in. */
    public Long getAccountID(Long userId) throws Exception {
        Row login = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)).getRow("AaaLogin");
        return login == null ? null : (Long) login.get("LOGIN_ID");
    }
}
