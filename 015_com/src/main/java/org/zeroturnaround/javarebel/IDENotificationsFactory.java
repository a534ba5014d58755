package org.zeroturnaround.javarebel;

/**
 * Gives access to the shared {@link IDENotifications} of the agent.
 */
public final class IDENotificationsFactory {

  private static final IDENotifications INSTANCE = create();

  private IDENotificationsFactory() {
  }

  /**
   * Loaded by name, so the SDK needs no compile-time link to the core; a failure leaves this class
   * uninitialized.
   */
  private static IDENotifications create() {
    try {
      return (IDENotifications) Class.forName("com.talnolio.javarebel.IdeNotificationSender").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize IDENotifications", e);
    }
  }

  public static IDENotifications getInstance() {
    return INSTANCE;
  }
}
