/*
 * Calls onTimer repeatedly by chaining one-shot user notifications, each of which uses this object
 * as both its condition and its state listener. When the condition is checked, onTimer runs. When
 * the notification is reported removed, a new one is scheduled after the loop delay, unless the
 * looper has been deactivated.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.jrebel.ide.common.notifications.producers.StandardMessageProducerFactory;

abstract public class Looper implements UserNotificationEventListener, UserNotificationCondition {

  private static final long serialVersionUID = -2024443585020966949L;

  /**
   * An AtomicBoolean lets deactivate and the notification callback see the same flag, and its
   * compare-and-set makes deactivation happen exactly once.
   */
  private final AtomicBoolean deactivated = new AtomicBoolean(false);
  private final long delay;
  
  /**
   * @param eventDelay delay between calls to onTimer
   * @param delayBeforeFirstEvent delay before the first call to onTimer; negative values count as zero
   */
  public Looper(long eventDelay, long delayBeforeFirstEvent) {
    this.delay = Math.max(0, eventDelay);
    // The first notification is sent during construction, before any subclass constructor body has
    // run.
    makeTimerNotification(Math.max(0, delayBeforeFirstEvent));
  }
  
  abstract public void onTimer(UserNotifications source);

  public void deactivate() {
    // Only the first call succeeds; any later call throws IllegalStateException.
    if (!deactivated.compareAndSet(false, true)) {
      throw new IllegalStateException("Already deactivated");
    }
  }
  
  public boolean isActive() {
    return !deactivated.get();
  }
  
  private void makeTimerNotification(long delay) {
    UserNotifications.getInstance()
      .startNotification(Repeat.ONCE, Area.UNDEFINED, Level.UNDEFINED)
      .addStateListener(this)
      .setCondition(this).setMessage(StandardMessageProducerFactory.asString("__LOOPER__:" + getClass().getName()))
      .setDelayBeforeShow(delay)
      .send();
  }
  
  @Override
  public final void onNotificationEvent(
    NotificationEvent event,
    UserNotifications source,
    Notification notification
  ) {
    // Only removal reschedules. A notification that is already pending when deactivate is called
    // is not cancelled, so onTimer can still run once more.
    if (event == NotificationEvent.REMOVED && !deactivated.get()) {
      makeTimerNotification(delay);
    }
  }

  @Override
  public final boolean isNotificationValid(
    UserNotifications source,
    Notification notification
  ) {
    // Calls onTimer on every check and always reports the condition as invalid.
    onTimer(source);
    return false;
  }  
}
