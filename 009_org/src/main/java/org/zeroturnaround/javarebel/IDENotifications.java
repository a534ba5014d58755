package org.zeroturnaround.javarebel;

public interface IDENotifications {

  /**
   * Interface to an IDE-specific notification system.
   *
   * @param title the title of the notification. Not the user notification "subject", but rather whatever gets
   *              displayed in the IDE so user learns the source of the notification.
   * @param message arbitrary string that is displayed to user as the notification, preferably more than one line.
   * @param level particular level status of the notification in the IDE console, e.g. ERROR, INFO, etc
   * @param type more specific status about the notification
   */
  void notify(String title, String message, IDENotificationLevel level, IDENotificationType type);

  /**
   * A type-safe enumeration: the constructor is private, so only the constants below exist. No
   * equals is defined, so instances compare by identity.
   */
  public static final class IDENotificationLevel {
    public static final IDENotificationLevel INFO = new IDENotificationLevel("INFO");
    public static final IDENotificationLevel WARN = new IDENotificationLevel("WARN");
    /**
     * Shares the name "WARN" with WARN, so toString cannot tell them apart; only a reference
     * comparison separates WARN_QUIET from WARN.
     */
    public static final IDENotificationLevel WARN_QUIET = new IDENotificationLevel("WARN");
    public static final IDENotificationLevel ERROR = new IDENotificationLevel("ERROR");
    public static final IDENotificationLevel OFF = new IDENotificationLevel("OFF");

    public final String name;

    private IDENotificationLevel(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * A notification category (name) with an optional refinement (subtype). Several constants share
   * a name, such as "licenseServer" and "rebelXmlError", and differ only by subtype. Identity is
   * the only equality.
   */
  public static final class IDENotificationType {
    public static final IDENotificationType LICENSE_SERVER = new IDENotificationType("licenseServer");
    public static final IDENotificationType LICENSE_SERVER_LEASE_OBTAIN_FAILURE = new IDENotificationType("licenseServer", "leaseObtainFail");
    public static final IDENotificationType LICENSE_SERVER_LEASE_UPDATE_FAILURE = new IDENotificationType("licenseServer", "leaseUpdateFail");
    public static final IDENotificationType RELOAD = new IDENotificationType("reload");
    /**
     * The arguments are in the order name, subtype: the name is "fsnotifyError" and the subtype is
     * "fsnotify".
     */
    public static final IDENotificationType FSNOTIFY = new IDENotificationType("fsnotifyError", "fsnotify");
    public static final IDENotificationType REBEL_XML_ERROR_PARSE = new IDENotificationType("rebelXmlError", "parse");
    public static final IDENotificationType REBEL_XML_ERROR_IO = new IDENotificationType("rebelXmlError", "io");
    public static final IDENotificationType REBEL_XML_ERROR_INVALID_WAR_DIR = new IDENotificationType("rebelXmlError", "invalidWarDir");
    public static final IDENotificationType REBEL_XML_ERROR_INVALID_WAR_FILE = new IDENotificationType("rebelXmlError", "invalidWarFile");
    public static final IDENotificationType REBEL_XML_ERROR_INVALID_LINK_VALUE = new IDENotificationType("rebelXmlError", "invalidLinkValue");
    public static final IDENotificationType REBEL_XML_ERROR_INVALID_CLASSPATH_ELEMENT = new IDENotificationType("rebelXmlError", "invalidClasspathElement");
    public static final IDENotificationType REBEL_XML_ERROR_DUPLICATE_CLASSPATH_ELEMENT = new IDENotificationType("rebelXmlError", "duplicateClasspathElement");
    public static final IDENotificationType REBEL_XML_ERROR_INVALID_FALLBACK_VALUE = new IDENotificationType("rebelXmlError", "invalidFallbackValue");
    public static final IDENotificationType XREBEL_PROMOTION = new IDENotificationType("xRebelPromotion");
    public static final IDENotificationType UPDATE = new IDENotificationType("update");
    public static final IDENotificationType LICENSING_ERROR = new IDENotificationType("licensingError");
    public static final IDENotificationType RELOAD_CALLBACK = new IDENotificationType("reloadCallback");

    public final String name;
    public final String subtype;

    private IDENotificationType(String name, String subtype) {
      this.name = name;
      this.subtype = subtype;
    }

    /**
     * Types built from a name alone have a null subtype, so readers of subtype must handle null.
     */
    private IDENotificationType(String name) {
      this(name, null);
    }

    @Override
    public String toString() {
      // The subtype is left out, so all REBEL_XML_ERROR_* constants print as "rebelXmlError".
      return name;
    }
  }

}
