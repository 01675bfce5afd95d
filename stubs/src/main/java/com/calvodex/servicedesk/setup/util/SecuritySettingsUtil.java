// Stand-in for the sign-in service's lockout records (the real sign-in is not rebuilt). The
// sign-in stand-in (SecurityFilter) checks no passwords and so locks no login account out; there
// are no lock details to clear.
package com.calvodex.servicedesk.setup.util;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecuritySettingsUtil {
    private static final Logger LOGGER = Logger.getLogger(SecuritySettingsUtil.class.getName());

    /** Clears the failed-login lockouts of the login accounts. */
    public void removeAccountLockDetails(ArrayList<Long> accountIds) {
        LOGGER.log(Level.FINE, "No lockouts are kept for login accounts {0}", accountIds);
    }
}
