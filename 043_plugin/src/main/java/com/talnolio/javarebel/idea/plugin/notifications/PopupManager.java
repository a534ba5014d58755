/*
 * Builds and shows notification popups through the JRebelPopup builder. execute drops the popup
 * when notifications are off in the client settings or when the same text was accepted less than 3
 * seconds earlier; otherwise it hands the popup to a single shared background thread. There, a
 * plain popup becomes an IdeaBalloon shown at once. A custom notification instead joins a queue
 * and is shown on the Swing thread one at a time, with the next one starting when the current one
 * reports closing. The singleton's lastText, lastTime, busy and queue are shared by all popups.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;

import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkListener;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;

/**
 * Shows popups while preventing too many popups at once.
 */
public class PopupManager {

  /**
   * Text longer than this with no existing <br/> is wrapped at word boundaries.
   */
  private static final int MAX_CHARS_IN_TEXT_LINE = 70;
  /**
   * This value controls how often we can show identical notifications in milliseconds.
   * If less, then it is considered repetitive
   */
  private static final long REPETITIVE_PERIOD = 3000;

  /**
   * One thread for every popup, so run calls happen one at a time in the order execute was called.
   */
  private static final Executor executor = Executors.newSingleThreadExecutor();
  /**
   * Holds custom notifications still waiting to be shown; it also serves as the lock for
   * queuePopup and nextPopup.
   */
  private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
  /**
   * An empty text and time zero mean the first popup is never treated as repetitive.
   */
  private volatile String lastText = "";
  private volatile long lastTime = 0;
  /**
   * True from the moment a custom notification is handed to Swing until its onClose.
   */
  private volatile boolean busy = false;

  private static PopupManager instance;

  public synchronized static PopupManager getInstance() {
    if (instance == null) {
      instance = new PopupManager();
    }
    return instance;
  }

  private PopupManager() {
  }

  public JRebelPopup create() {
    // Popups built here carry a null project.
    return new JRebelPopup(null);
  }

  public JRebelPopup create(Project context) {
    return new JRebelPopup(context);
  }

  @SuppressWarnings("unused")
  public class JRebelPopup implements Runnable {

    private CustomNotification customNotification;
    private PopupData data = new PopupData();

    private JRebelPopup(Project context) {
      data.setProject(context);
    }

    public JRebelPopup setCustomNotification(CustomNotification customNotification) {
      this.customNotification = customNotification;
      return this;
    }

    /**
     * Executes the popup.
     * Prevents execution if popups are disabled with client settings or when previous popup is same.
     */
    public void execute() {
      // The setting is read when execute is called, not when the popup shows.
      if (!JRebelClientAdapter.getInstance().getClientSettings().isNotificationsEnabled()) {
        return;
      } else if (isRepetitive()) {
        return;
      }
      executor.execute(this);
    }

    private boolean isRepetitive() {
      // Example: same text accepted at 10 000 ms; at 12 000, 10 000 > 9 000 holds and it is
      // dropped; at 13 500, 10 000 > 10 500 fails, so it shows and lastTime becomes 13 500.
      // Dropped calls never move lastTime.
      if (lastText.equals(data.getText()) && lastTime > System.currentTimeMillis() - REPETITIVE_PERIOD) {
        return true;

      } else {
        lastTime = System.currentTimeMillis();
        // A popup with null text keeps the previous text for the next comparison.
        lastText = (data.getText() == null ? lastText : data.getText());
        return false;
      }
    }

    public JRebelPopup setText(String text) {
      data.setText(split(text));
      return this;
    }

    private String split(String s) {
      // Whitespace is removed before the search, so "<br />" also counts as already wrapped;
      // wrapping collapses whitespace runs to single spaces and leaves a trailing space.
      if (s.length() > MAX_CHARS_IN_TEXT_LINE && !s.replaceAll("\\s+", "").contains("<br/>")) {
        StringBuilder result = new StringBuilder();
        StringBuilder strb = new StringBuilder();
        for (String word : s.split("\\s+")) {
          // With a 66-character line, a 5-letter word gives 71 > 70, so <br/> goes in first; the
          // length check keeps a single word longer than 70 from producing an empty line.
          if (strb.length() > 0 && (strb.length() + word.length()) > MAX_CHARS_IN_TEXT_LINE) {
            result.append(strb.toString());
            result.append("<br/>");
            strb.delete(0, strb.length());
          }
          strb.append(word).append(" ");
        }
        result.append(strb.toString());
        return result.toString();
      } else {
        return s;
      }
    }

    public JRebelPopup setError() {
      return setType(PopupData.Type.ERROR);
    }

    public JRebelPopup setWarning() {
      return setType(PopupData.Type.WARNING);
    }

    public JRebelPopup setTitle(String title) {
      data.setTitle(title);
      return this;
    }

    public JRebelPopup setType(PopupData.Type type) {
      data.setType(type);
      return this;
    }

    public PopupData.Type getType() {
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

    public void run() {
      if (customNotification != null) {
        // The close listener is added before queueing, so closing frees the queue for the next
        // one.
        customNotification.addListener(new CustomNotification.NotificationListener() {
          public void onClose() {
            popupDone();
          }
        });
        queuePopup(new Runnable() {
          public void run() {
            customNotification.showNotification();
          }
        });
      } else {
        // Stands in for popups built without setText.
        if (data.getText() == null) {
          data.setText("Message missing.");
        }
        Level level;
        // Any type other than ERROR or WARNING maps to INFO.
        switch (data.getType()) {
          case ERROR:
            level = Level.ERROR;
            break;
          case WARNING:
            level = Level.WARNING;
            break;
          default:
            level = Level.INFO;
            break;
        }
        // Balloons skip the queue and busy flag and are shown straight from the executor thread.
        IdeaBalloon balloon = new IdeaBalloon(data.getTitle(), data.getText(), level, false);
        balloon.setProject(data.getProject());
        balloon.show();
      }
    }

    private void queuePopup(Runnable runnable) {
      // Adding and checking busy under one lock means only a caller that finds the queue idle
      // starts a popup.
      synchronized (queue) {
        queue.add(runnable);
        if (!busy) {
          nextPopup();
        }
      }
    }

  }

  private void popupDone() {
    // Called from a custom notification's onClose, which frees the queue before the next one is
    // taken.
    busy = false;
    nextPopup();
  }

  private void nextPopup() {
    synchronized (queue) {
      // An empty queue leaves busy false after popupDone, so the next queuePopup starts its popup
      // at once.
      if (!queue.isEmpty()) {
        busy = true;
        Runnable runnable = queue.removeFirst();
        // Shown on the Swing event thread; busy stays true until that notification closes.
        SwingUtilities.invokeLater(runnable);
      }
    }
  }


}
