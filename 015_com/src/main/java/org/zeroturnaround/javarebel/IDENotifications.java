/*
 * Declares how the program sends notifications to an IDE and to other attached consoles, with each
 * message's level and type given as fixed constant objects. Both constant classes have private
 * constructors, so the instances declared here are the only ones. Neither class overrides equals,
 * so they compare by identity.
 */
package org.zeroturnaround.javarebel;

/**
 * This interface is used to notify IDE developer about certain events.
 * 
 */
public interface IDENotifications {

    /**
     * Declares the possible notification levels.
     */
    public static final class IDENotificationLevel {
        /**
         * Text form of the level, returned unchanged by toString.
         */
        public final String name;
        public static final IDENotificationLevel INFO = new IDENotificationLevel("INFO");
        public static final IDENotificationLevel WARN = new IDENotificationLevel("WARN");
        // quiet variant of WARN, shares its name
        public static final IDENotificationLevel WARN_QUIET = new IDENotificationLevel("WARN");
        public static final IDENotificationLevel ERROR = new IDENotificationLevel("ERROR");
        public static final IDENotificationLevel OFF = new IDENotificationLevel("OFF");

        private IDENotificationLevel(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Declares the possible notification types.
     */
    public static final class IDENotificationType {

        /**
         * Category of the notification; several constants share one name, e.g. three use
         * "licenseServer".
         */
        public final String name;
        /**
         * Finer kind within the name, or null when built with the one-argument constructor.
         */
        public final String subtype;

        private IDENotificationType(String name, String subtype) {
            this.name = name;
            this.subtype = subtype;
        }

        private IDENotificationType(String name) {
            this(name, null);
        }

        /**
         * Only the name is returned, so LICENSE_SERVER and its two lease failure types print the
         * same text and differ only by subtype.
         */
        @Override
        public String toString() {
            return name;
        }

        public static final IDENotificationType LICENSE_SERVER =
                new IDENotificationType("licenseServer");
        public static final IDENotificationType LICENSE_SERVER_LEASE_OBTAIN_FAILURE =
                new IDENotificationType("licenseServer", "leaseObtainFail");
        public static final IDENotificationType LICENSE_SERVER_LEASE_UPDATE_FAILURE =
                new IDENotificationType("licenseServer", "leaseUpdateFail");
        public static final IDENotificationType RELOAD = new IDENotificationType("reload");
        /**
         * Name and subtype differ in wording here: the name is "fsnotifyError" and the subtype is
         * "fsnotify".
         */
        public static final IDENotificationType FSNOTIFY = new IDENotificationType("fsnotifyError", "fsnotify");
        /**
         * All rebelXmlError types share one name and differ by subtype: parse, io, invalid war
         * dir, invalid war file, link value, classpath element, duplicate classpath element and
         * fallback value.
         */
        public static final IDENotificationType REBEL_XML_ERROR_PARSE = new IDENotificationType("rebelXmlError", "parse");
        public static final IDENotificationType REBEL_XML_ERROR_IO = new IDENotificationType("rebelXmlError", "io");
        public static final IDENotificationType REBEL_XML_ERROR_INVALID_WAR_DIR =
                new IDENotificationType("rebelXmlError", "invalidWarDir");
        public static final IDENotificationType REBEL_XML_ERROR_INVALID_WAR_FILE =
                new IDENotificationType("rebelXmlError", "invalidWarFile");
        public static final IDENotificationType REBEL_XML_ERROR_INVALID_LINK_VALUE =
                new IDENotificationType("rebelXmlError", "invalidLinkValue");
        public static final IDENotificationType REBEL_XML_ERROR_INVALID_CLASSPATH_ELEMENT =
                new IDENotificationType("rebelXmlError", "invalidClasspathElement");
        public static final IDENotificationType REBEL_XML_ERROR_DUPLICATE_CLASSPATH_ELEMENT =
                new IDENotificationType("rebelXmlError", "duplicateClasspathElement");
        public static final IDENotificationType REBEL_XML_ERROR_INVALID_FALLBACK_VALUE =
                new IDENotificationType("rebelXmlError", "invalidFallbackValue");
        public static final IDENotificationType XREBEL_PROMOTION = new IDENotificationType("xRebelPromotion");
        public static final IDENotificationType UPDATE = new IDENotificationType("update");
        public static final IDENotificationType LICENSING_ERROR = new IDENotificationType("licensingError");
        public static final IDENotificationType RELOAD_CALLBACK = new IDENotificationType("reloadCallback");
        public static final IDENotificationType STARTED_CALLBACK = new IDENotificationType("startedCallback");
        public static final IDENotificationType CONFIGURED_CALLBACK = new IDENotificationType("configuredCallback");
        public static final IDENotificationType BUILD_INFO_CONSOLE_MESSAGE = new IDENotificationType("buildInfoConsoleMessage");
        /**
         * The only type named "log"; its subtype is "echo".
         */
        public static final IDENotificationType LOG_ECHO = new IDENotificationType("log", "echo");
    }

    /**
     * Displays a notification in the IDE.
     * 
     * @param title Notification title
     * @param text Notification text
     * @param level Notification level
     * @param type Notification type
     */
    public void notify(String title, String text, IDENotificationLevel level, IDENotificationType type);

    /**
     * Notify other consoles that are attached to the JVM than the IDE console
     */
    public void consoleNotify(String title, String text, IDENotificationLevel level, IDENotificationType type);
}
