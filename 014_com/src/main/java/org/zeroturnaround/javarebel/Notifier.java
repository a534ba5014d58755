/*
 * Declares the messaging calls for IDE-related logging. The four level-named methods take only a
 * text, while notify() also carries an ID, a level and a type. The nested classes form closed sets
 * of constants, because their private constructors allow no instances besides the ones declared
 * inside them.
 */
package org.zeroturnaround.javarebel;

/**
 * IDE related logging messages.
 *
 */
public interface Notifier {

  public void debug(String message);
  public void info(String message);
  public void warn(String message);
  public void error(String message);
  /**
   * The level and type must be among the constants declared in the nested classes below.
   */
  public void notify(String messageID, String message, IDENotificationLevel level, IDENotificationType type);

  /**
   * Notification level of IDE notifications.
   */
  public static final class IDENotificationLevel {
    public static final IDENotificationLevel INFO = new IDENotificationLevel("INFO");
    public static final IDENotificationLevel WARN = new IDENotificationLevel("WARN");
    public static final IDENotificationLevel ERROR = new IDENotificationLevel("ERROR");

    private IDENotificationLevel(String name) {
      this.name = name;
    }

    final public String name;
  }

  /**
   * Notification type of IDE notifications.
   */
  public static final class IDENotificationType {
    public static final IDENotificationType LICENSE_SERVER2 = new IDENotificationType("licenseServer2");
    public static final IDENotificationType RELOAD = new IDENotificationType("reload");

    private IDENotificationType(String name) {
      this.name = name;
    }

    final public String name;
  }

}
