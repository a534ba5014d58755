/*
 * Builds and shows plugin popups through a singleton. Callers create a JRebelPopup, fill it with
 * chained setters and call execute. execute drops the popup when notifications are off or the same
 * text was shown less than three seconds ago, and otherwise runs it on one background thread. A
 * plain popup is shown directly as an IdeaBalloon. A popup with a CustomNotification is queued
 * instead, and queued notifications are shown one at a time on the Swing event thread, each
 * releasing the next through its done listener.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkListener;

import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;

public class PopupManager {

  /**
   * A single worker thread, so run() calls happen in the order execute submitted them.
   */
  private static final Executor executor = ExecutorUtil.newSingleThreadExecutor("rebel-ide-popup-%d");
  private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
  /**
   * lastText and lastTime describe the last popup that passed the repetition check and are shared
   * by all popups.
   */
  private volatile String lastText = "";
  private volatile long lastTime = 0;
  /**
   * True from the moment a queued notification is handed to the event thread until its listener
   * calls popupDone.
   */
  private volatile boolean busy = false;
  /**
   * Milliseconds within which a popup with identical text is suppressed.
   */
  private static final long REPETITIVE_PERIOD = 3000L;
  /**
   * Line width used by split when wrapping text.
   */
  private static final int MAX_CHARS_IN_TEXT_LINE = 70;

  private static PopupManager instance;

  public static synchronized PopupManager getInstance() {
    if (instance == null) {
      instance = new PopupManager();
    }
    return instance;
  }

  private PopupManager() {}

  public JRebelPopup create() {
    return new JRebelPopup(null);
  }

  public JRebelPopup create(Project context) {
    return new JRebelPopup(context);
  }

  public class JRebelPopup implements Runnable {

    private PopupData data;
    private CustomNotification customNotification;

    private JRebelPopup(Project context) {
      data = new PopupData();
      data.setProject(context);
    }

    public JRebelPopup setCustomNotification(CustomNotification customNotification) {
      this.customNotification = customNotification;
      return this;
    }

    public void execute() {
      // Suppressed popups never reach the executor. isRepetitive records the text and time as a
      // side effect whenever it returns false.
      if (!(JRebelClientAdapter.getInstance().getClientSettings().isNotificationsEnabled()) || isRepetitive()) {
        return;
      }
      PopupManager.executor.execute(this);
    }

    private boolean isRepetitive() {
      // Example: "Reloaded" passes at t=10000. The same text at t=12000 gives 10000 > 9000, so it
      // is suppressed. At t=13500, 10000 > 10500 is false, so it is shown and lastTime becomes
      // 13500.
      if (lastText.equals(data.getText()) && lastTime > System.currentTimeMillis() - REPETITIVE_PERIOD) {
        return true;
      }
      else {
        lastTime = System.currentTimeMillis();
        // A null text keeps the previous lastText, but lastTime is still reset.
        lastText = data.getText() == null ? lastText : data.getText();
        return false;
      }
    }

    public JRebelPopup setText(String text) {
      data.setText(split(text));
      return this;
    }

    private String split(String text) {
      // Text of at most 70 characters, or text already holding <br/>, is returned unchanged.
      // Whitespace is stripped before the search, so "<br />" also counts.
      if (text.length() <= MAX_CHARS_IN_TEXT_LINE || text.replaceAll("\\s+", "").contains("<br/>")) {
        return text; //do not wrap if short or has one of <br/> 
      }

      StringBuilder result = new StringBuilder();
      StringBuilder strb = new StringBuilder();

      // Greedy wrap: a word starts a new line when the current line, including its trailing space,
      // plus the word exceeds 70. For example, a 65-character line plus a 6-letter word gives 71,
      // so the line breaks. A single word longer than 70 stays whole on its own line, and runs of
      // whitespace collapse to one space.
      for (String word : text.split("\\s+")) {
        if (strb.length() > 0 && strb.length() + word.length() > MAX_CHARS_IN_TEXT_LINE) {
          result.append(strb.toString());
          result.append("<br/>");
          strb.delete(0, strb.length());
        }
        strb.append(word).append(" ");
      }
      result.append(strb.toString());
      return result.toString();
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

    public JRebelPopup setListener(HyperlinkListener listener) {
      data.setListener(listener);
      return this;
    }

    public void run() {
      // Custom notifications skip the balloon path and its defaults. The done listener is added
      // before queuing so that the notification's completion frees the queue.
      if (this.customNotification != null) {
        customNotification.addListener(() -> {
          popupDone();
        });
        queuePopup(() -> {
          customNotification.showNotification();
        });
        return;
      }
      // Replaces missing text with a placeholder so the balloon never gets null text.
      if (data.getText() == null) {
        data.setText("Message missing.");
      }

      final Level level;
      // ERROR and WARNING map to the matching levels; any other type becomes INFO.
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

      new IdeaBalloon(data.getTitle(), data.getText(), level, false).setProject(data.getProject()).show();
    }

    private void queuePopup(Runnable runnable) {
      // Holding the queue lock makes the add, the busy check and nextPopup's removal one atomic
      // step.
      synchronized (queue) {
        queue.add(runnable);
        if (!busy) {
          nextPopup();
        }
      }
    }

  }

  /**
   * Called from a notification's done listener; clears busy and shows the next queued
   * notification, if there is one.
   */
  private void popupDone() {
    busy = false;
    nextPopup();
  }

  private void nextPopup() {
    synchronized (queue) {
      if (!queue.isEmpty()) {
        busy = true;
        // busy is set before the runnable goes to the event thread, so later queuePopup calls only
        // enqueue until popupDone runs.
        SwingUtilities.invokeLater(queue.removeFirst());
      }
    }
  }

}
