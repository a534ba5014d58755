/*
 * Deprecated base for repeating timer callbacks built on the notification queue. Each cycle queues
 * a hidden one-shot notification whose condition runs onTimer and then always reports the
 * notification as invalid, so it is never displayed. When that notification is reported as
 * REMOVED, a new one is queued with the configured delay, until deactivate stops the chain.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

@Deprecated 
public abstract class Looper implements UserNotificationEventListener, UserNotificationCondition {

  private final AtomicBoolean deactivated = new AtomicBoolean(false);

  private final long delay;

  /**
   * Creates a new Looper and schedules the first event
   * @param eventDelay Milliseconds delay between each event
   * @param delayBeforeFirstEvent Milliseconds delay before the first event happens
   */
  public Looper(long eventDelay, long delayBeforeFirstEvent) {
    // Negative delays are clamped to zero; the first notification is queued from inside the
    // constructor.
    this.delay = Math.max(0, eventDelay);
    makeTimerNotification(Math.max(0, delayBeforeFirstEvent));
  }

  public abstract void onTimer(UserNotifications source);

  public void deactivate() {
    // A second deactivate call throws instead of passing silently. Deactivation only stops
    // re-queuing, so the notification already queued still runs onTimer once.
    if (!deactivated.compareAndSet(false, true)) {
      throw new IllegalStateException("Already deactivated");
    }
  }

  public boolean isActive() {
    return !deactivated.get();
  }

  /**
   * The message text only names the subclass; the notification is never meant to show.
   */
  private void makeTimerNotification(long delay) {
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.UNDEFINED, Level.UNDEFINED)
        .addStateListener(this)
        .setCondition(this)
        .setMessage(new HtmlMessageProducer("JRebel", "__LOOPER__:" + getClass().getName()))
        .setDelayBeforeFirstShow(delay)
        .send();
  }

  @Override
  public final void onNotificationEvent(NotificationEvent event, UserNotifications source, Notification notification) {
    if (event == NotificationEvent.REMOVED && !deactivated.get()) {
      makeTimerNotification(delay);
    }
  }

  @Override
  // Condition is one-time only
  public final boolean isNotificationValid(UserNotifications source, Notification notification) {
    onTimer(source);
    return false;
  }
}
