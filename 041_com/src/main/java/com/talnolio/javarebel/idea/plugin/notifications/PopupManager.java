/*
 * Builds notification popups and shows them one at a time. One PopupManager exists per registered
 * BalloonFactory class and is cached in a static map; callers get one through getInstance,
 * configure a JRebelPopup with its chained setters and call execute. execute drops the popup when
 * a configuration property turns notifications off, when user settings do (unless showAlways is
 * set), or when the same text was accepted within the last three seconds; otherwise it hands the
 * popup to a shared single-thread executor. There, run either shows an IdeaBalloon at once or puts
 * the display on the manager's queue, where the busy flag and nextPopup keep one queued popup on
 * screen and each close starts the next.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.ui.awt.RelativePoint;
import com.talnolio.javarebel.idea.plugin.Util;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;
import com.talnolio.javarebel.idea.plugin.notifications.popup.BalloonFactory;
import com.talnolio.javarebel.idea.plugin.notifications.popup.RegularBalloonFactory;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsState;

import java.awt.Component;
import java.awt.Point;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkListener;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;

public class PopupManager {

  /**
   * Set once in the static initializer; when true, execute never shows anything, including
   * showAlways popups.
   */
  private static boolean FORCE_OFF = false;

  private Log log = LoggerManager.getInstance().getLogger("Notifications");
  /**
   * Window in milliseconds within which a popup with the same text as the last accepted one is
   * dropped.
   */
  private static final long REPETITIVE_PERIOD = 3000;
  /**
   * Used by the no-argument getInstance; setDefaultBalloonFactory only switches it to a class that
   * is already registered.
   */
  private static Class<? extends BalloonFactory> defaultBalloonFactory = RegularBalloonFactory.class;

  /**
   * Shared by all managers, so popups from every manager are prepared on one background thread in
   * submission order.
   */
  private static final Executor executor = Executors.newSingleThreadExecutor();
  private static final Map<Class<? extends BalloonFactory>, BalloonFactory> registeredFactories = new HashMap<Class<? extends BalloonFactory>, BalloonFactory>();
  /**
   * Caches one manager per factory class, so every caller asking for the same class shares that
   * manager's queue and repeat check.
   */
  private static final Map<Class<? extends BalloonFactory>, PopupManager> factories =  new HashMap<Class<? extends BalloonFactory>, PopupManager>();

  static {
    // Only the text "true", ignoring case, turns popups off; a missing property leaves them on.
    FORCE_OFF = Boolean.toString(true).equalsIgnoreCase(JRebelConfiguration.getDefault()
      .getCustomProperty("rebel.intellij.notifications.off"));

    if (FORCE_OFF) {
      new IdeaBalloon("JRebel notifications disabled",
        "All JRebel popups have been disabled - rebel.intellij.notifications.off=true",
        Level.INFO, false).show();
    }
  }

  public static synchronized void registerFactory(BalloonFactory factory) {
    // Keyed by the runtime class, so registering a second instance of the same class replaces the
    // first.
    registeredFactories.put(factory.getClass(), factory);
  }

  public static synchronized void setDefaultBalloonFactory(Class<? extends BalloonFactory> factory) {
    if (registeredFactories.get(factory) != null) {
      defaultBalloonFactory = factory;
    } else {
      throw new IllegalArgumentException("Factory " + factory.getSimpleName() + " is not registered");
    }
  }

  public static synchronized PopupManager getInstance() {
    return PopupManager.getInstance(defaultBalloonFactory);
  }

  /**
   * Creates and caches a manager on first request; an unregistered class throws
   * IllegalStateException before anything is cached, so a call made after registration still
   * succeeds.
   */
  public static synchronized PopupManager getInstance(Class<? extends BalloonFactory> factoryType) {
    PopupManager manager = factories.get(factoryType);
    if (manager == null) {
      manager = new PopupManager(registeredFactories.get(factoryType));
      if (registeredFactories.get(factoryType) == null) {
        throw new IllegalStateException("The factory " + factoryType.getSimpleName() + " is not registered.");
      }
      factories.put(factoryType, manager);
    }
    return manager;
  }

  private PopupManager(BalloonFactory abstractBalloonFactory) {
    factory = abstractBalloonFactory;
  }

  private final BalloonFactory factory;
  /**
   * Pending display tasks, guarded by the list's own monitor; nextPopup runs each one on the Swing
   * event thread.
   */
  private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
  private final JBPopupListener closeListener = createPopupClosedListener();

  /**
   * Shared by every popup of this manager: lastText and lastTime drive the repeat check, and busy
   * is true while a queued popup is on screen.
   */
  private volatile String lastText = "";
  private volatile long lastTime = 0;
  private volatile boolean busy = false;

  public JRebelPopup create() {
    return new JRebelPopup(null);
  }

  public JRebelPopup create(Project context) {
    return new JRebelPopup(context);
  }

  /**
   * Text longer than this many characters (70) is wrapped at word boundaries by split.
   */
  private final static int MAX_CHARS_IN_TEXT_LINE = 0x46;

  public class JRebelPopup implements Runnable {

    private PopupData data = new PopupData();
    private JBPopupListener balloonListener;
    private CustomNotification customNotification;

    public JRebelPopup setShowAlways() {
      data.setShowAlways(true);
      return this;
    }

    public JRebelPopup(Project context) {
      data.setProject(context);
    }

    public JRebelPopup setBalloonListener(JBPopupListener listener) {
      balloonListener = listener;
      return this;
    }

    /**
     * Shows the given notification, which has its own window, in place of a balloon.
     */
    public JRebelPopup setCustomNotification(CustomNotification customNotification) {
      this.customNotification = customNotification;
      return this;
    }

    public void execute() {
      if ((!FORCE_OFF)) {
        if (JRebelSettingsState.getSettings().getNotifications() ||
            data.isShowAlways()) {
          if (!isRepetitive()) {
            executor.execute(this);
          }
        }
      }
    }

    /**
     * Reports a repeat when the text equals the last accepted text and that text was accepted less
     * than REPETITIVE_PERIOD ago; otherwise it records this popup as the latest. For example, the
     * same text at 1000 ms and again at 2500 ms is dropped, but at 1000 ms and 4500 ms both are
     * shown. A null text refreshes lastTime but keeps the previous lastText.
     */
    private boolean isRepetitive() {
      if (lastText.equals(data.getText()) && lastTime > (System.currentTimeMillis() - REPETITIVE_PERIOD)) {
        return true;
      }
      // else this is not a repetitive message
      lastTime = System.currentTimeMillis();
      lastText = data.getText() == null ? lastText : data.getText();

      return false;
    }

    public JRebelPopup setText(String text) {
      data.setText(split(text));
      return this;
    }

    /**
     * Inserts <br/> before any word that would push the current line past MAX_CHARS_IN_TEXT_LINE.
     * Text that is short enough, or that already contains <br/> (checked with whitespace removed,
     * so "<br />" counts), is returned unchanged. Runs of whitespace become single spaces, and
     * each line keeps a trailing space.
     */
    private String split(String s) {
      if (s.length() > MAX_CHARS_IN_TEXT_LINE) {
        if (!s.replaceAll("\\s+", "").contains("<br/>")) {
          StringBuilder result = new StringBuilder();
          StringBuilder strb = new StringBuilder();
          for (String word : s.split("\\s+")) {
            // The length check is skipped for the first word on a line, so a single word longer
            // than the limit stays whole on its own line.
            if (strb.length() > 0) {
              if (strb.length() + word.length() > MAX_CHARS_IN_TEXT_LINE) {
                result.append(strb.toString());
                result.append("<br/>");
                strb.delete(0, strb.length());
              }
            }
            strb.append(word + " ");
          }
          result.append(strb.toString());
          s = result.toString();
        }
      }

      return s;
    }

    /**
     * run maps type 2 to Level.ERROR and type 1 to Level.WARNING; any other standard type becomes
     * Level.INFO.
     */
    public JRebelPopup setError() {
      PopupData data = this.data;
      return setType(2);
    }

    public JRebelPopup setWarning() {
      PopupData data = this.data;
      return setType(1);
    }

    public JRebelPopup setTitle(String title) {
      data.setTitle(title);
      return this;
    }

    public JRebelPopup setType(int type) {
      data.setType(type);
      return this;
    }

    public int getType() {
      return data.getType();
    }


    public JRebelPopup setDuration(TimeAmount amount) {
      data.setMilliseconds(amount.toMilliseconds());
      return this;
    }

    public JRebelPopup setListener(HyperlinkListener listener) {
      data.setListener(listener);
      return this;
    }

    public JRebelPopup setCustomProperty(String key, Object value) {
      data.setCustomProperty(key, value);
      return this;
    }

    public Object getCustomProperty(String key) {
      return data.getCustomProperty(key);
    }

    /**
     * Custom notifications and factory-made balloons both wait in the queue; standard types are
     * shown at once as an IdeaBalloon and never touch busy or the queue.
     */
    @Override
    public void run() {
      if (customNotification != null) {
        // It waits for its turn in the popup queue like a balloon, and closing its window frees
        // the queue for the next popup.
        customNotification.addListener(new CustomNotification.NotificationListener() {
          public void onClose() {
            busy = false;
            nextPopup();
          }
        });
        synchronized (queue) {
          queue.add(new Runnable() {
            public void run() {
              customNotification.showNotification();
            }
          });
          if (!busy) nextPopup();
        }
        return;
      }

      // An unset text is replaced so that the popup still shows something.
      if (data.getText() == null) {
        data.setText("Message missing.");
      }

      if (data.isStandardType()) {
        Level level;
        switch (data.getType()) {
        case 2:
          level = Level.ERROR;
          break;
        case 1:
          level = Level.WARNING;
          break;
        default:
          level = Level.INFO;
        }
        new IdeaBalloon(data.getTitle(), data.getText(), level, false).setProject(data.getProject()).show();
      }
      else {

        // A null balloon means nothing is shown and nothing is queued, so the queue is not
        // blocked.
        final Balloon balloon = factory.make(data);
        if (balloon == null) {
          return;
        }

        if (balloonListener != null) {
          balloon.addListener(balloonListener);
        }
        // closeListener clears busy and starts the next queued popup when this balloon closes.
        balloon.addListener(closeListener);

        Runnable runnable = new Runnable() {
          @Override
          public void run() {
            try {
              // Runs on the Swing thread and anchors the balloon at the bottom-right corner of the
              // project's visible frame.
              Component frame = Util.findVisibleFrame(data.getProject());
              if (frame != null) {
                log.debug("Notification: " + data.getText());
                balloon.show(new RelativePoint(frame, new Point(frame.getWidth(), frame.getHeight())), Balloon.Position.below);
                return;
              }
            }
            catch (NullPointerException e) {
              log.log(data.getText());
            }
            // When no frame is found, or a NullPointerException only logged the text, no close
            // event will follow, so the queue is advanced here.
            busy = false;
            nextPopup();
          }
        };

        // The popup starts at once only when nothing is on screen; otherwise it waits for the
        // current popup's close event.
        synchronized (queue) {
          queue.add(runnable);
          if (!busy) nextPopup();
        }

      }
    }

    /**
     * Defers execute, so the on/off and repeat checks apply when the returned Runnable runs, not
     * when it is created.
     */
    public Runnable toRunnable() {
      return new Runnable() {
        @Override
        public void run() {
          execute();
        }
      };
    }

  }

  public JBPopupListener createPopupClosedListener() {
    return new JBPopupListener() {
      @Override
      public void beforeShown(LightweightWindowEvent lightweightWindowEvent) {
      }

      @Override
      public void onClosed(LightweightWindowEvent lightweightWindowEvent) {
        busy = false;
        nextPopup();
      }
    };
  }

  /**
   * Marks busy and posts the oldest task to the Swing event thread; with an empty queue, busy
   * keeps its value, which after a close is false.
   */
  private void nextPopup() {
    synchronized (queue) {
      if (!queue.isEmpty()) {
        busy = true;
        SwingUtilities.invokeLater(queue.removeFirst());
      }
    }
  }

}
