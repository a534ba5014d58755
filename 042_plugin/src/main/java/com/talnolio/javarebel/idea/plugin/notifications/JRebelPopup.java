/*
 * Shows a notification balloon with an icon and HTML text at the bottom-right corner of the
 * current project's window. The three-argument constructor hands the popup to a shared
 * single-thread executor, so queued popups are built one at a time, in the order they were
 * submitted. run builds the balloon on that thread, then moves the showing onto the Swing event
 * thread. The (text, color) constructor only stores values, so its caller has to run the popup.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.awt.RelativePoint;
import com.talnolio.javarebel.idea.plugin.JRebelIcons;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsComponent;

import java.awt.Color;
import java.awt.Point;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Popup.
 */
public class JRebelPopup implements Runnable {
  public static final Color BAD_COLOR = new Color(244, 203, 193);
  public static final Color GOOD_COLOR = new Color(200, 250, 15);
  public static Executor executor = Executors.newSingleThreadExecutor();

  private String text;
  private final long milliseconds;
  private final Color color;

  public JRebelPopup(String text) {
    this(text, 10000);
  }

  public JRebelPopup(String text, long milliseconds) {
    this(text, milliseconds, GOOD_COLOR);
  }

  public JRebelPopup(String text, long milliseconds, Color color) {
    this.text = text;
    this.milliseconds = milliseconds;
    this.color = color;

    // Nothing is queued when notifications are turned off in the settings or there is no text, so
    // such a popup never appears.
    if (!JRebelSettingsComponent.getInstance().getState().getNotifications() || this.text == null) return;

    executor.execute(this);
  }

  public JRebelPopup(String text, Color color) {
    this.text = text;
    this.color = color;
    milliseconds = 0L;
  }

  @Override
  public void run() {
    JBPopupFactory factory = JBPopupFactory.getInstance();
    if (text == null) {
      text = "No message.";
    }
    BalloonBuilder builder = factory.createHtmlTextBalloonBuilder(text, JRebelIcons.JREBEL_ICON_32x32, color, new PopupListener());
    final Balloon balloon = builder
    .setFadeoutTime(milliseconds)
    .setHideOnClickOutside(false)
    .setHideOnKeyOutside(false)
    .setHideOnFrameResize(false)
    .setCloseButtonEnabled(true)
    .setShowCallout(false)
    .createBalloon();
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        try {
          DataContext dataContext = DataManager.getInstance().getDataContext();
          Project project = DataKeys.PROJECT.getData(dataContext);
          JFrame frame = WindowManager.getInstance().getFrame(project);
          // The anchor point is the frame's width and height, which is its bottom-right corner.
          // When no project or frame is found, the resulting NullPointerException is swallowed and
          // the balloon is not shown.
          balloon.show(new RelativePoint(frame, new Point(frame.getWidth(), frame.getHeight())),  Balloon.Position.below);
        } catch (NullPointerException ignore) {
          // ignore
        }
      }
    });
  }

}
