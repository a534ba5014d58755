/*
 * Chooses the timestamp source for each resource. create picks the directory-caching subclass on
 * Windows and this plain version elsewhere, which hands every resource the same per-file source
 * and has nothing to reset.
 */
package com.talnolio.reload;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

class TimestampChecker {
    static final Logger log = LoggerFactory.getLogger("TimestampChecker");

    static TimestampChecker create() {
        return EnvironmentUtil.isWindows()
            ? new DirectoryTimestampChecker()
            : new TimestampChecker();
    }

    static final TimestampSource defaultSource = TimestampChecker::lastModifiedOf;

    TimestampSource sourceFor(Resource resource) {
        return defaultSource;
    }

    void reset() {
    }

    static long lastModifiedOf(Resource resource) {
        // With a security manager present, the read goes through SecurityController instead of
        // calling the resource directly.
        if (System.getSecurityManager() == null) {
            return resource.lastModified();
        } else {
            return SecurityController.doWithoutSecurityManager((SecurityController.PrivilegedAction<Long>) resource::lastModified);
        }
    }

}
