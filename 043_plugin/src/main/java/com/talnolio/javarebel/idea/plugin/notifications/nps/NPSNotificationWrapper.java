/*
 * Adapts the shared NPS dialog to the plugin's CustomNotification contract. Showing it calls the
 * NPS listener's onShow before making it visible. Disposing it notifies the registered close
 * listeners once, then reports either a cancel or the chosen rating. It also supplies plugin icons
 * for the dialog and places it near the right edge of its parent frame.
 */
package com.talnolio.javarebel.idea.plugin.notifications.nps;

import com.talnolio.javarebel.idea.plugin.notifications.CustomNotification;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijEnvironmentOptions;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Icon;
import javax.swing.JFrame;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.ide.common.nps.NPSListener;
import org.zeroturnaround.jrebel.ide.common.nps.NPSNotification;

public class NPSNotificationWrapper extends NPSNotification implements CustomNotification {
  private final List<NotificationListener> listeners = new ArrayList<NotificationListener>();
  /**
   * Guards dispose so the close listeners and the NPS outcome fire at most once, even when dispose
   * is called repeatedly or from several threads.
   */
  private final AtomicBoolean disposed = new AtomicBoolean();
  private final NPSListener npsListener;

  public NPSNotificationWrapper(JFrame parent, @NotNull NPSListener listener) {
    super(parent);
    npsListener = listener;
  }

  @Override
  public void showNotification() {
    npsListener.onShow();
    setVisible(true);
  }

  @Override
  public Icon getIconForID(IconID id) {
    switch (id) {
      case CLOSE_VIEW_ECLIPSE:
        return RebelImage.CLOSE_NPS_POPUP.getIcon();
      case JREBEL_WHITE_THEME_ICON:
        return RebelImage.JREBEL_WHITE_30X30.getIcon();
      default:
        // Any icon id other than the two handled here is treated as a failure and thrown as an
        // Error.
        throw new Error("Unexpected Icon id : " + id);
    }
  }

  @Override
  public void dispose() {
    // super.dispose runs on every call, but only the first call gets past the compareAndSet.
    super.dispose();
    if (disposed.compareAndSet(false, true)) {
      for (NotificationListener listener : listeners) {
        listener.onClose();
      }

      int rating = getRating();
      // A negative rating means none was chosen, so it is reported as a cancel rather than a
      // selection.
      if (rating < 0) {
        npsListener.onCancel();
      } else {
        npsListener.onSelected(rating);
      }
    }
  }

  public void addListener(@NotNull NotificationListener listener) {
    listeners.add(listener);
  }

  @Override
  public void relocateNotification() {
    Rectangle parentBounds = parent.getBounds();
    // Right edge 30 px inside the parent's right edge: a parent at x=100 with width 1200 and a
    // dialog 400 wide gives x = 100 + 1200 - 400 - 30 = 870.
    int x = parentBounds.x + parentBounds.width - getSize().width - 30;
    int y;
    // With new-style notifications the dialog sits 50 px below the parent's top; otherwise its
    // bottom sits 50 px above the parent's bottom.
    if (IntellijEnvironmentOptions.usesNewNotifications()) {
      y = parentBounds.y + 50;
    } else {
      y = parentBounds.y + parentBounds.height - getSize().height - 50;
    }

    Point loc = new Point(x, y);

    setLocation(loc);
  }
}
