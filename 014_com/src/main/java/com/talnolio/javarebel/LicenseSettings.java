/*
 * Exposes licensing configuration, read once from ConfigProperties at class initialization. It
 * also passes through to RebelConfig, RebelUtils, JvmId and the LicenseIntegration obtained from
 * InternalFactory. Most values are fixed after loading. The legacy-server flag and the license URL
 * override can be changed at run time through their setters.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;
import com.talnolio.javarebel.internalsdk.LicenseIntegration;

import java.io.File;

public class LicenseSettings implements LicenseSettingKeys {
    /**
     * This is obtained during class initialization, so InternalFactory must be usable before any
     * member of this class is first touched.
     */
    private static final LicenseIntegration licenseIntegration = InternalFactory.getInstance().getLicenseIntegration();
    private static final boolean fatalLicensing = ConfigProperties.getBoolean(fatalLicensingKey, false);
    private static final boolean exitEval = ConfigProperties.getSettings().getBoolean(exitEvalKey);
    private static String myJrebelHost = ConfigProperties.getString(myJrebelHostKey, myJrebelDefaultHost);
    private static int myJrebelPort = ConfigProperties.getInt(myJrebelPortKey, defaultMyJrebelPort);
    private static final String license = ConfigProperties.getString(licenseKey);
    private static boolean legacyLicenseServer = ConfigProperties.getBoolean(legacyLicenseServerKey, false);
    private static final String licenseUrl = ConfigProperties.getString(licenseUrlKey);
    private static final int preferredLicense = ConfigProperties.getInt(preferredLicenseKey, 1);
    private static final boolean licensingAsync = ConfigProperties.getBoolean(licensingAsyncKey, true);
    private static String licenseUrlOverride;


    public static boolean isFatalLicensing() {
        return fatalLicensing;
    }

    public static boolean isExitEval() {
        return exitEval;
    }

    public static String getMyJrebelHost() {
        return myJrebelHost;
    }

    public static int getMyJrebelPort() {
        return myJrebelPort;
    }

    public static boolean isCustomMyJrebel() {
        // True when either the port or the host differs from its default. For example, port 8443
        // with the default host gives true.
        return ((myJrebelPort != defaultMyJrebelPort) || !myJrebelHost.equals(myJrebelDefaultHost));
    }

    public static String getLicenseUrl() {
        // An override set through setLicenseUrlOverride takes precedence over the configured
        // rebel.license.url. Setting the override back to null restores the configured value.
        return licenseUrlOverride == null ? licenseUrl : licenseUrlOverride;
    }

    public static String getLicense() {
        return license;
    }

    public static boolean isLegacyLicenseServer() {
        return legacyLicenseServer;
    }

    /**
     * checkLegacyServer in LicenseValidator2 reads this flag, so changing it alters whether legacy
     * server licenses pass later validations.
     */
    public static void setLegacyLicenseServer(boolean flag) {
        legacyLicenseServer = flag;
    }

    public static int getPreferredLicense() {
        return preferredLicense;
    }

    public static void setLicenseUrlOverride(String overrideUrl) {
        licenseUrlOverride = overrideUrl;
    }

    public static boolean isLicensingAsync() {
        return licensingAsync;
    }

    public static File getHomeDir() {
        return RebelUtils.getRebelHomeDir();
    }

    public static File getWorkDir() {
        return RebelConfig.getHomeDir();
    }

    public static String getRebelVersion() {
        return RebelConfig.getUserName();
    }

    public static boolean isNativeProxy() {
        return licenseIntegration.useNativeProxy();
    }

    public static boolean isShowDisabledPlugins() {
        return licenseIntegration.isShowDisabledPlugins();
    }

    public static void refreshState() {
        RebelConfig.activate();
    }

    public static String getProductName() {
        return RebelConfig.getSpecificationVersion2();
    }

    public static String getBuildId() {
        return RebelConfig.getImplementationVersion2();
    }

    public static String getCurrentLicenseType() {
        return RebelConfig.getImplementationTitle2();
    }

    public static String getJrebelVersion() {
        return JvmId.hostAddress;
    }
}
