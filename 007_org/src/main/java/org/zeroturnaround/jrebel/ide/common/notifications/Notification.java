package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;

/**
 * A user notification waiting in the queue of {@link UserNotifications}. It becomes due when its
 * delay has passed; a recurring one is put back with its recurring delay after each showing.
 * Built with {@link Builder}, which {@link UserNotifications#startNotification} hands out.
 */
public class Notification implements Delayed {

  /** Delay before showing when the builder is not told otherwise. */
  static final long DEFAULT_DELAY = TimeUnit.SECONDS.toMillis(10);

  private static final AtomicLong sequence = new AtomicLong();

  private final UserNotifications context;
  private final Repeat repeat;
  private final Area area;
  private final Level level;
  private final String uid;
  private final long order = sequence.incrementAndGet();
  private MessageProducer messageProducer;
  private UserNotificationCondition condition;
  private NotificationType notificationType;
  private boolean unavoidable;
  private long delayBeforeFirstShow = DEFAULT_DELAY;
  private long delayBeforeRecurringShow = DEFAULT_DELAY;
  private long timeToShow;
  private long timeToStartFadeoff;
  private final List<UserNotificationEventListener> stateListeners = new CopyOnWriteArrayList<>();
  private final Map<String, String> properties = new HashMap<>();
  private final Map<String, NotificationLinkListener> linkListeners = new HashMap<>();
  private volatile long dueAt;

  private Notification(UserNotifications context, Repeat repeat, Area area, Level level) {
    this.context = context;
    this.repeat = repeat;
    this.area = area;
    this.level = level;
    this.uid = "notification-" + order;
  }

  static Builder makeBuilder(UserNotifications context, Repeat repeat, Area area, Level level) {
    return new Builder(new Notification(context, repeat, area, level));
  }

  public UserNotifications getContext() {
    return context;
  }

  public Repeat getRepeat() {
    return repeat;
  }

  public Area getArea() {
    return area;
  }

  public Level getLevel() {
    return level;
  }

  public String getUID() {
    return uid;
  }

  public MessageProducer getMessageProducer() {
    return messageProducer != null ? messageProducer : context.getDefaultMessageProducer();
  }

  /**
   * @param html true for HTML markup, false for plain text; empty when there is no producer
   */
  public String getMessage(boolean html) {
    MessageProducer producer = getMessageProducer();
    return producer == null ? "" : producer.getMessage(html);
  }

  public UserNotificationCondition getCondition() {
    return condition;
  }

  public NotificationType getNotificationType() {
    return notificationType;
  }

  /** An unavoidable notification is queued even when the user has turned notifications off. */
  public boolean isUnavoidable() {
    return unavoidable;
  }

  public String getProperty(String key) {
    return properties.get(key);
  }

  public List<UserNotificationEventListener> getStateListeners() {
    return stateListeners;
  }

  public Map<String, NotificationLinkListener> getLinkListenerMap() {
    return Collections.unmodifiableMap(linkListeners);
  }

  /** How long a renderer keeps the notification on screen, 0 for its own default. */
  public long getTimeToShowInMilliseconds() {
    return timeToShow;
  }

  /** After how long on screen a renderer starts to fade the notification out, 0 for never. */
  public long getTimeToStartFadeoff() {
    return timeToStartFadeoff;
  }

  /** Makes the notification due again after its recurring delay. */
  void restoreDelayTime() {
    dueAt = System.currentTimeMillis() + delayBeforeRecurringShow;
  }

  @Override
  public long getDelay(@NotNull TimeUnit unit) {
    return unit.convert(dueAt - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
  }

  @Override
  public int compareTo(@NotNull Delayed other) {
    if (other == this) {
      return 0;
    }
    long diff = getDelay(TimeUnit.MILLISECONDS) - other.getDelay(TimeUnit.MILLISECONDS);
    if (diff == 0 && other instanceof Notification) {
      diff = order - ((Notification) other).order;
    }
    return diff < 0 ? -1 : diff > 0 ? 1 : 0;
  }

  @Override
  public String toString() {
    return "Notification[" + uid + ", " + repeat + ", " + area + ", " + level + ", " + messageProducer + "]";
  }

  public static final class Builder {
    private final Notification notification;

    private Builder(Notification notification) {
      this.notification = notification;
    }

    public Builder setMessage(MessageProducer producer) {
      notification.messageProducer = producer;
      return this;
    }

    public Builder setCondition(UserNotificationCondition condition) {
      notification.condition = condition;
      return this;
    }

    public Builder setUnavoidable() {
      notification.unavoidable = true;
      return this;
    }

    public Builder setUnavoidable(UserNotificationCondition condition) {
      return setCondition(condition).setUnavoidable();
    }

    public Builder setType(NotificationType type) {
      notification.notificationType = type;
      return this;
    }

    public Builder addProperty(String key, String value) {
      notification.properties.put(key, value);
      return this;
    }

    public Builder addStateListener(UserNotificationEventListener listener) {
      notification.stateListeners.add(listener);
      return this;
    }

    public Builder addLinkListener(NotificationLinkListener.UID link, NotificationLinkListener listener) {
      notification.linkListeners.put(link.getUid(), listener);
      return this;
    }

    /**
     * @param onlyOnce when true, clicks after the first one do nothing
     */
    public Builder addLinkListener(NotificationLinkListener.UID link, final NotificationLinkListener listener, boolean onlyOnce) {
      if (!onlyOnce) {
        return addLinkListener(link, listener);
      }
      final AtomicBoolean clicked = new AtomicBoolean();
      return addLinkListener(link, new NotificationLinkListener() {
        @Override
        public void onClick() {
          if (clicked.compareAndSet(false, true)) {
            listener.onClick();
          }
        }
      });
    }

    /** Shows the notification as soon as it is sent. */
    public Builder immediate() {
      notification.delayBeforeFirstShow = 0;
      return this;
    }

    /** Sets the delay before the first showing and between recurring showings. */
    public Builder setDelayBeforeShow(long millis) {
      notification.delayBeforeFirstShow = millis;
      notification.delayBeforeRecurringShow = millis;
      return this;
    }

    public Builder setDelayBeforeFirstShow(long millis) {
      notification.delayBeforeFirstShow = millis;
      return this;
    }

    public Builder setDelayBeforeRecurringShow(long millis) {
      notification.delayBeforeRecurringShow = millis;
      return this;
    }

    public Builder setTimeToShowInMilliseconds(long millis) {
      notification.timeToShow = millis;
      return this;
    }

    public Builder setTimeToStartFadeoff(long millis) {
      notification.timeToStartFadeoff = millis;
      return this;
    }

    /** Puts the notification into the queue; it becomes due after its first delay. Returns its uid. */
    public String send() {
      notification.dueAt = System.currentTimeMillis() + notification.delayBeforeFirstShow;
      notification.context.addNotification(notification);
      return notification.uid;
    }
  }
}
