/*
 * Reads two boolean settings from the configuration once, when the class is initialized.
 */
package org.zeroturnaround.javarebel.weld;

import org.zeroturnaround.javarebel.ConfigurationFactory;

public class WeldFeatureFlags {

    private static final String DISABLE_SCANNING_KEY = "rebel.weld2.disable_scanning";

    private static final String USE_FILESYSTEM_NOTIFICATIONS_KEY = "rebel.weld2.use_filesystem_notifications";

    private WeldFeatureFlags(){}

    /**
     * Off unless the property is present and set to true.
     */
    public static final boolean DISABLE_SCANNING = ConfigurationFactory.getInstance().getProperty(DISABLE_SCANNING_KEY) != null && ConfigurationFactory.getInstance().getBoolean(DISABLE_SCANNING_KEY);
    /**
     * On by default: an absent property yields true, and otherwise the configured boolean decides.
     */
    public static final boolean USE_FILESYSTEM_NOTIFICATIONS = (ConfigurationFactory.getInstance().getProperty(USE_FILESYSTEM_NOTIFICATIONS_KEY) == null) || ConfigurationFactory.getInstance().getBoolean(USE_FILESYSTEM_NOTIFICATIONS_KEY);

}
