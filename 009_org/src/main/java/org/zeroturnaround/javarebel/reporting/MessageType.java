/*
 * Lists the kinds of reporting messages, each tied to a wire name and to a rule that decides
 * whether it may be tracked and whether it may be identified. The constructor wraps the rule in a
 * Strategy whose preferences key is derived from the constant's name. shouldTrack and
 * shouldIdentify both reject a null license and otherwise delegate through Strategy to a
 * SendFilterImpl. Under the once-only rule, shouldTrack reads and writes that key, so it is not a
 * pure query: each call can change the answer of the next.
 */
package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;

public enum MessageType {

    Alias(SendFilterImpl.ALL_ALWAYS, "alias"),
    AliasIssue(SendFilterImpl.ALL_ALWAYS, "alias-issue"),
    Activate(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "activate"),
    Register(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "register"),
    Configured(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "configured"),
    Startup(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "startup"),
    Reload(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "reload"),
    Stats(SendFilterImpl.ALL_ALWAYS, "stats"),
    Connectivity(SendFilterImpl.ALL_ALWAYS, "connectivity"),
    ReportingConsent(SendFilterImpl.ALL_ALWAYS, "reporting-consent"),
    Multicast(SendFilterImpl.ALL_ALWAYS, "multicast"),
    IdeSupport(SendFilterImpl.ALL_ALWAYS, "ide.send-support"),
    IdeNotifications(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.notifications"),
    IdeRebelXmlConfig(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.rebel-xml-config"),

    IdentifyOnly(SendFilterImpl.TRACK_NEVER_IDENTIFY_ALWAYS, "identify-only"),

    TechStack(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER,"tech-stack"),

    Nps(SendFilterImpl.ALL_ALWAYS,"nps");

    private final Strategy strategy;
    private final String name; // message name (identification in the raw data of the tracking event)

    private MessageType(SendFilter filter, String name) {
        // The key is the constant name plus a suffix, so Startup gives "Startup.track_event.sent".
        // Renaming a constant changes its key, and a flag stored under the old name is then no
        // longer read.
        strategy = new Strategy(this + ".track_event.sent", filter);
        this.name = name;
    }

    /**
     * Returns the wire name, which can differ from the constant: IdeSupport gives
     * "ide.send-support".
     */
    public String getName() {
        return name;
    }

    /**
     * The null check runs first, so filters always receive a non-null license. With a
     * non-evaluation license under the once-only rule, the first call returns true and stores
     * "true", and every later call returns false.
     */
    public boolean shouldTrack(Licensing.SDKLicenseInfo licenseInfo, Preferences prefs) {
        return licenseInfo != null && strategy.isValidTrack(licenseInfo, prefs);
    }

    /**
     * The license is only tested for null; the filter's answer does not depend on it.
     */
    public boolean shouldIdentify(Licensing.SDKLicenseInfo licenseInfo) {
        return licenseInfo != null && strategy.isValidIdentify();
    }

    private interface SendFilter {
        boolean isValidTrack(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences, String persistenceId);

        boolean isValidIdentify();
    }

    /**
     * Binds one constant's preferences key to its filter, which lets the filter constants be
     * shared across message types.
     */
    private static class Strategy {
        private String persistenceId;
        private SendFilter filter;

        Strategy(String persistenceId, SendFilter filter) {
            this.persistenceId = persistenceId;
            this.filter = filter;
        }

        boolean isValidTrack(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences) {
            return filter.isValidTrack(licenseInfo, preferences, persistenceId);
        }

        boolean isValidIdentify() {
            return filter.isValidIdentify();
        }
    }

    private enum SendFilterImpl implements SendFilter {

        ALL_ALWAYS {
            @Override
            public boolean isValidTrack(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences, String persistenceId) {
                return true;
            }

            @Override
            public boolean isValidIdentify() {
                return true;
            }
        },
        TRACK_ALWAYS_IDENTIFY_NEVER {
            @Override
            public boolean isValidTrack(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences, String persistenceId) {
                return true;
            }

            @Override
            public boolean isValidIdentify() {
                return false;
            }
        },
        /**
         * Among the shown constants, only IdentifyOnly uses this rule.
         */
        TRACK_NEVER_IDENTIFY_ALWAYS {
            @Override
            public boolean isValidTrack(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences, String persistenceId) {
                return false;
            }

            @Override
            public boolean isValidIdentify() {
                return true;
            }
        },
        /**
         * An evaluation license is always tracked. Any other license is tracked only while the
         * stored flag is absent or not "true", with case ignored. The flag is written on every
         * true result, including evaluation ones.
         */
        TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE {
            @Override
            public boolean isValidTrack(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences, String persistenceId) {
                if (!isEval(licenseInfo)) {
                    String value = getValue(preferences, persistenceId);
                    if (value != null && value.equalsIgnoreCase(Boolean.TRUE.toString())) {
                        return false;
                    }
                }
                writeValue(preferences, persistenceId);
                return true;
            }

            @Override
            public boolean isValidIdentify() {
                return true;
            }
        };

        private static String getValue(Preferences preferences, String persistenceId) {
            return preferences.get(persistenceId);
        }

        private static void writeValue(Preferences preferences, String persistenceId) {
            preferences.put(persistenceId, Boolean.toString(true));
        }

        /**
         * Compares the license type with one fixed code. In the shown code it is reached only
         * after shouldTrack's null check, so info is never null here.
         */
        public boolean isEval(Licensing.SDKLicenseInfo info) {
            return info.getLicenseType() == 129; // check if evaluation generated license
        }
    }
}
