/*
 * Names the configuration keys for licensing, plus the default host and port that LicenseSettings
 * uses when none is configured.
 */
package com.talnolio.javarebel;

public interface LicenseSettingKeys extends RebelMarker {
    String exitEvalKey = "rebel.exit_eval";
    String fatalLicensingKey = "rebel.fatal_licensing";
    String licenseKey = "rebel.license";
    String licensingAsyncKey = "rebel.licensing.async";
    String preferredLicenseKey = "rebel.preferred.license";
    String legacyLicenseServerKey = "rebel.license_server.legacy";
    String licenseUrlKey = "rebel.license.url";
    String myJrebelHostKey = "rebel.myjrebel.host";
    String myJrebelPortKey = "rebel.myjrebel.port";
    String myJrebelDefaultHost = "my.jrebel.com";
    /**
     * 443 is the standard HTTPS port. LicenseSettings compares the configured port against it to
     * tell whether a custom endpoint is set.
     */
    int defaultMyJrebelPort = 443;
}
