/*
 * Resolves the installation GUID once, in the static initializer. It reads the stored value and,
 * if that is absent, runs a GuidStorer transaction and reads again. ensureInitialized has an empty
 * body; calling it only forces that initializer to run.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class InstallationGuid {

    static final Logger log = LoggerFactory.getLogger("Licensing");
    private static final String guid;

    public static void ensureInitialized() {
    }

    static {
        String k = LicenseStore.getInstallationGuid();
        if (k == null) {
            PreferencesStore.runTransaction(new GuidStorer());
            k = LicenseStore.getInstallationGuid();
        } else {
            log.log("Current installation GUID is " + k);
        }
        guid = k;
    }

    public static String getGuid() {
        return guid;
    }

}
