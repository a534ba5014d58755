/*
 * Queues user notifications and shows them on one background daemon thread, using a single
 * process-wide instance. Callers build a notification through startNotification; addNotification
 * filters it and puts it into a delay queue, and the processor thread takes each one once its
 * delay has run out. The thread hands it to every registered renderer and fires SHOWN, then either
 * re-queues it or fires REMOVED. The renderer list, the link-listener map and the default producer
 * are shared between callers and the processor thread. The thread starts on the first notification
 * that gets past the settings and block checks.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;

public class UserNotifications {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(UserNotifications.class);
  // lazy initializer
  private static final class UserNotificationInstanceHolder {
    private static final UserNotifications INSTANCE = new UserNotifications();
  }

  /**
   * Copy-on-write, so the processor thread can iterate the renderers while other threads add or
   * remove them.
   */
  private final List<UserNotificationRenderer> notificationRenders = new CopyOnWriteArrayList<>();
  /**
   * DelayQueue.take hands out only elements whose delay has expired, so a notification's delay
   * decides when it is shown.
   */
  private final BlockingQueue<Notification> insideQueue = new DelayQueue<>();
  /**
   * Created in the constructor but started only by startThread, on the first call to
   * addNotification that reaches its try block.
   */
  private final Thread insideThread;
  private final AtomicReference<MessageProducer> defaultMessageProducer = new AtomicReference<>();
  /**
   * Filled from each queued notification's own link map, keyed by link UID, and read back through
   * getLinkClickListener; a later notification with the same UID replaces the earlier listener,
   * and entries are dropped only by reset.
   */
  private final Map<String, NotificationLinkListener> linkClickListenerMap = new ConcurrentHashMap<>();

  private final class InsideQueueProcessor implements Runnable {
    private final UserNotifications context;

    private InsideQueueProcessor(UserNotifications context) {
      this.context = context;
    }

    @Override
    public void run() {
      log.debug("Starting notifications processor for {}", context);
      while (!Thread.currentThread().isInterrupted()) {
        // Infinite loop. Stop only when we get an interrupt
        try {
          Notification notification = insideQueue.take();
          fireNotificationListeners(notification);
        }
        catch (InterruptedException ex) {
          log.debug("InsideQueueProcessor interrupted, msg: {}", ex.getMessage());
          // Re-sets the interrupt flag that take cleared when it threw, so the thread still
          // reports itself as interrupted while it exits.
          Thread.currentThread().interrupt();
          return;
        }
      } // while
    } // run

    private void fireNotificationListeners(Notification notification) {
      // cannot show because no listeners
      boolean mustBePlacedBack = false;
      if (notificationRenders.isEmpty()) {
        mustBePlacedBack = true;
      }
      else if (isNotificationValid(notification)) {
        // Marks promotion links in the message as shown before any renderer runs, so it happens
        // even if every renderer fails.
        processTrackingUrl(notification.getMessage(true));
        for (UserNotificationRenderer l : notificationRenders) {
          try {
            l.renderNotification(context, notification);
          }
          catch (Exception e) {
            // ignore
          }
        }
        for (UserNotificationEventListener nl : notification.getStateListeners()) {
          try {
            nl.onNotificationEvent(NotificationEvent.SHOWN, context, notification);
          }
          catch (Exception e) {
            // ignore
          }
        }

        // A recurring notification that passed its condition and was shown is re-queued. A
        // one-shot notification, or one whose condition failed, falls to the REMOVED branch.
        if (notification.getRepeat() == Repeat.RECURRING) {
          mustBePlacedBack = true;
        }
      }
      if (mustBePlacedBack) {
        // Re-queueing goes through addNotification, which repeats the settings, block and context
        // checks. If one of them rejects the notification it is dropped here, and no REMOVED event
        // fires for it.
        notification.restoreDelayTime();
        addNotification(notification);
      }
      else {
        for (UserNotificationEventListener l : notification.getStateListeners()) {
          try {
            l.onNotificationEvent(NotificationEvent.REMOVED, context, notification);
          }
          catch (Exception e) {
            // ignore
          }
        }
      }
    }

    private boolean isNotificationValid(Notification notification) {
      // A notification without a condition is always valid.
      return notification.getCondition() == null
          || notification.getCondition().isNotificationValid(context, notification);
    }
  }

  public boolean isEmpty() {
    return insideQueue.isEmpty();
  }

  private UserNotifications() {
    insideThread = new Thread(new InsideQueueProcessor(this),
                              "rebel-" + UserNotifications.class.getSimpleName() + "_queueProcessor");
    // Daemon, so the blocking take loop does not keep the JVM alive.
    insideThread.setDaemon(true);
  }

  public static UserNotifications getInstance() {
    return UserNotificationInstanceHolder.INSTANCE;
  }

  public void setDefaultMessageProducer(MessageProducer producer) {
    defaultMessageProducer.set(producer);
  }

  public MessageProducer getDefaultMessageProducer() {
    return defaultMessageProducer.get();
  }

  /**
   * Find if there is any notification id in the queue
   * @param notificationUID the UID to search notification for
   * @return If not null then this notification is already in the queue
   */
  public Notification findNotificationForUID(@NotNull String notificationUID) {
    // Scans a snapshot of the queue, which also holds notifications whose delay has not yet
    // expired. The cost is linear in the queue size.
    for (Object n : insideQueue.toArray()) {
      Notification notify = (Notification)n;
      if (notify.getUID().equals(notificationUID)) {
        return notify;
      }
    }
    return null;
  }

  /**
   * Returns click listener if exists for this UID
   * @param linkUid the link UID
   * @return the registered notification listener or null
   */
  public NotificationLinkListener getLinkClickListener(String linkUid) {
    return linkClickListenerMap.get(linkUid);
  }

  public Notification.Builder startNotification(Repeat repeat, Area area, Level level) {
    return Notification.makeBuilder(this, repeat, area, level);
  }

  /**
   * A notification is rejected silently when notifications are disabled in settings (unless it is
   * unavoidable) or its type is blocked, and it must belong to this instance.
   */
  void addNotification(@NotNull Notification notification) {
    // Unavoidable notifications bypass the user's global on/off setting. These two early returns
    // happen before the try block, so a rejected notification does not start the processor thread.
    if (!notification.isUnavoidable() && !JRebelClientAdapter.getInstance().getClientSettings().isNotificationsEnabled()) {
      return;
    }
    if (NotificationPermissions.isBlockedNotification(notification.getNotificationType())) {
      log.debug("Cannot show {} as it's blocked", notification);
      return;
    }
    try {
      // Only notifications built for this instance are accepted, because the processor passes this
      // instance to renderers and listeners as the context.
      if (this != notification.getContext()) {
        log.warn("Notification coming from different context?");
        return;
      }
      if (insideQueue.add(notification)) {
        log.trace("Adding notification to queue: {}", notification);
        // Link listeners are registered as soon as a notification is queued, so its links can be
        // resolved before it is shown.
        linkClickListenerMap.putAll(notification.getLinkListenerMap());
        for (UserNotificationEventListener nl : notification.getStateListeners()) {
          nl.onNotificationEvent(NotificationEvent.PLACED_TO_QUEUE, this, notification);
        }
      }
    }
    finally {
      // In finally, so the thread is started even when the context check returns early or a
      // PLACED_TO_QUEUE listener throws.
      startThread(insideThread);
    }
  }

  private void startThread(final Thread t) {
    // Double-checked: the cheap state test skips locking once the thread runs, and the recheck
    // under the lock keeps two callers from both calling start, which would throw.
    if (t.getState() != Thread.State.NEW) {
      return;
    }
    synchronized (t) {
      if (t.getState() == Thread.State.NEW) {
        t.start();
      }
    }
  }

  /**
   * Empties the queue and registrations but leaves the processor thread running, so the instance
   * can be reused afterwards.
   */
  public void reset() {
    defaultMessageProducer.set(null);
    insideQueue.clear();
    notificationRenders.clear();
    linkClickListenerMap.clear();
  }

  /**
   * After this the thread is no longer NEW, so startThread never starts it again. Notifications
   * added later stay in the queue unprocessed.
   */
  public void stop() {
    insideThread.interrupt();
    reset();
  }

  /**
   * Add new renderer for notifications handling
   * @param renderer the renderer to be added to queue
   */
  public void addUserNotificationRenderer(@NotNull UserNotificationRenderer renderer) {
    notificationRenders.add(renderer);
  }

  public void removeUserNotificationRenderer(UserNotificationRenderer renderer) {
    notificationRenders.remove(renderer);
  }

  /**
   * Sets a per-link preference for promotion links. For a link ending in "?promotion.x", the key
   * is "promotion.x" and "promotion.x.shown" is set to true. With "&promotion." the key is the
   * text after the last '&'. A failure on one link is logged and the other links are still
   * processed.
   */
  protected static void processTrackingUrl(String messageText) {
    //message is HTML and can include more then one link
    for (String link : HtmlUtils.extractAllLinks(messageText)) {
      try {
        String trimmedKey = null;
        if (link.contains("?promotion.")) {
          trimmedKey = link.substring(link.indexOf('?') + 1);
        }
        else if (link.contains("&promotion.")) {
          trimmedKey = link.substring(link.lastIndexOf('&') + 1);
        }
        if (trimmedKey != null) {
          PreferencesWrapper.getInstance().getBooleanPref(trimmedKey + ".shown", false).setValue(true);
        }
      }
      catch (Exception ex) {
        log.error(ex);
      }
    }
  }
}
