/*
 * Privileged action that runs the background licensing initialization and reports any Throwable
 * only at trace level, so a failure never escapes the thread.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

/**
 * 
 * Runs the background licensing initialization.
 *
 */
class LicenseInitAction implements PrivilegedAction {

    /**
     * Stored here but never read by run().
     */
    final LicenseInitTask task;

    LicenseInitAction(LicenseInitTask task) {
        this.task = task;
    }

    public Object run() {
        try {
            RebelSessions.initLicensingInBackground();
        } catch (Throwable t) {
            RebelSessions.getLogger().trace(null, t);
        }
        return null;
    }
}
