/*
 * Lists the kinds of reporting message, each with a wire name, a proxy flag and a send filter that
 * decides whether the message may be tracked or identified. Each constant wraps its filter in a
 * Strategy keyed by the constant's own name plus ".track_event.sent". Of the four filters, only
 * the once-only filter uses that key, storing a flag in Preferences. shouldTrack and
 * shouldIdentify return false for null license info before the filter is consulted.
 */
package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.reporting.ILicensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.Preferences;

public enum MessageType implements IMessageType {
    Alias(SendFilterImpl.ALL_ALWAYS, "alias"),
    AliasIssue(SendFilterImpl.ALL_ALWAYS, "alias-issue"),
    Activate(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "activate", false),
    Register(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "register", false),
    Configured(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "configured", false),
    Startup(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "startup", false),
    Reload(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "reload", false),
    Stats(SendFilterImpl.ALL_ALWAYS, "stats"),
    Connectivity(SendFilterImpl.ALL_ALWAYS, "connectivity"),
    ReportingConsent(SendFilterImpl.ALL_ALWAYS, "reporting-consent"),
    Multicast(SendFilterImpl.ALL_ALWAYS, "multicast"),
    IdeSupport(SendFilterImpl.ALL_ALWAYS, "ide.send-support"),
    IdeNotifications(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.notifications"),
    IdeRebelXmlConfig(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.rebel-xml-config"),
    IdentifyOnly(SendFilterImpl.TRACK_NEVER_IDENTIFY_ALWAYS, "identify-only"),
    TechStack(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "tech-stack"),
    IntellijAutoCompile(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER,"intellij.autocompile"),
    IdeSetupGuide(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.setup-guide"),
    IntellijXrebelOnboarding(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "intellij.xrebel-onboarding"),
    Nps(SendFilterImpl.ALL_ALWAYS, "nps");

    private final Strategy strategy;
    private final String name;
    private final boolean useProxy;

    /**
     * Defaults useProxy to true; only Activate, Register, Configured, Startup and Reload pass
     * false.
     */
    private MessageType(SendFilter filter, String name) {
        this(filter, name, true);
    }

    private MessageType(SendFilter filter, String name, boolean useProxy) {
        // Enum toString yields the constant name, not the wire name, so Reload stores its flag
        // under "Reload.track_event.sent".
        strategy = new Strategy(this + ".track_event.sent", filter);
        this.name = name;
        this.useProxy = useProxy;
    }

    public String getName() {
        return name;
    }

    public boolean shouldTrack(SDKLicenseInfo licenceInfo, Preferences prefs) {
		return (licenceInfo != null) && strategy.isValidTrack(licenceInfo, prefs);
    }

    public boolean shouldIdentify(SDKLicenseInfo licenceInfo) {
		// The license info is only null-checked here, since no identify filter looks at the
		// license.
		return (licenceInfo != null) && strategy.isValidIdentify();
    }

    public boolean useProxy() {
        return useProxy;
    }

    /**
     * Binds a constant's preference key to its filter, so the filters themselves can be shared,
     * stateless constants.
     */
    private static class Strategy {

        private String persistenceId;
        private SendFilter filter;

        Strategy(String persistenceId, SendFilter filter) {
            this.persistenceId = persistenceId;
            this.filter = filter;
        }

        boolean isValidTrack(SDKLicenseInfo licenceInfo, Preferences prefs) {
            return filter.isValidTrack(licenceInfo, prefs, persistenceId);
        }

        boolean isValidIdentify() {
            return filter.isValidIdentify();
        }
    }

    private interface SendFilter {

        boolean isValidTrack(SDKLicenseInfo licenceInfo, Preferences prefs, String persistenceId);

        boolean isValidIdentify();
    };

    private enum SendFilterImpl implements SendFilter {

        ALL_ALWAYS {
            public boolean isValidTrack(SDKLicenseInfo licenceInfo, Preferences prefs, String persistenceId) {
                return true;
            }

            public boolean isValidIdentify() {
                return true;
            }
        },
        TRACK_ALWAYS_IDENTIFY_NEVER {
            public boolean isValidTrack(SDKLicenseInfo licenceInfo, Preferences prefs, String persistenceId) {
                return true;
            }

            public boolean isValidIdentify() {
                return false;
            }
        },
        TRACK_NEVER_IDENTIFY_ALWAYS {
            public boolean isValidTrack(SDKLicenseInfo licenceInfo, Preferences prefs, String persistenceId) {
                return false;
            }

            public boolean isValidIdentify() {
                return true;
            }
        },
        TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE {

            public boolean isValidTrack(SDKLicenseInfo info, Preferences prefs, String persistenceId) {
                // Eval licenses are always tracked and still write the flag. A later non-eval
                // license then sees "true" and is refused.
                if (isEval(info)) {
                    writeValue(prefs, persistenceId);
                    return true;
                }
                else {
                    String oldValue = SendFilterImpl.getValue(prefs, persistenceId);
                    // Any stored value other than "true" (ignoring case), or no value at all,
                    // counts as not yet sent. Example: the first non-eval Reload returns true and
                    // stores "true", and every later one returns false.
                    if (oldValue==null || !oldValue.equalsIgnoreCase(Boolean.TRUE.toString())) {
                        writeValue(prefs, persistenceId);
                        return true;
                    }
                    else {
                        return false;
                    }
                }
            }

            public boolean isValidIdentify() {
                return true;
            }

        };

        private static String getValue(Preferences prefs, String persistenceId) {
            String value = prefs.get(persistenceId);

            return value;
        }

        private static void writeValue(Preferences prefs, String persistenceId) {
            prefs.put(persistenceId, Boolean.toString(true));
        }

		/**
		 * Reached only through shouldTrack, which has already rejected null info.
		 */
		public boolean isEval(SDKLicenseInfo info) {
			return info.isLicenseTypeEval();
		}

    }
}
