package org.zeroturnaround.javarebel;

/**
 * Fixed set of notification kinds. The constructor is private, so these constants are the only
 * instances and can be compared by identity.
 */
public final class Notifier$IDENotificationType {
  /** Notification relating to the lic server */
  public static final Notifier$IDENotificationType LICENSE_SERVER = new Notifier$IDENotificationType("licenseServer");
  /** Notification relating to the class reload */
  public static final Notifier$IDENotificationType RELOAD = new Notifier$IDENotificationType("reload");
  /** Notification relating to the XRebel promotion */
  public static final Notifier$IDENotificationType XREBEL_PROMOTION = new Notifier$IDENotificationType("xRebelPromotion");
  /** Notification relating to the plugin update */
  public static final Notifier$IDENotificationType UPDATE = new Notifier$IDENotificationType("update");
  /** Notification relating to the licensing error */
  public static final Notifier$IDENotificationType LICENSING_ERROR = new Notifier$IDENotificationType("licensingError");

  /**
   * String form of the kind, as given to each constant.
   */
  public final String /** Unique name. */name;

  private Notifier$IDENotificationType(String name) {
    this.name = name;
  }
}
