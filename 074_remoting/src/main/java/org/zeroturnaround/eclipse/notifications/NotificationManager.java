package org.zeroturnaround.eclipse.notifications;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens notifications as pop-up windows in the bottom right corner of the screen, on the display
 * thread, and keeps track of the open ones.
 */
public final class NotificationManager {

  private static final List<PopupNotification> open = new CopyOnWriteArrayList<PopupNotification>();

  private NotificationManager() {
  }

  /** Must be called on the display thread. */
  public static void notify(final PopupNotification notification) {
    final Display display = Display.getDefault();
    Shell shell = new Shell(display, SWT.ON_TOP | SWT.TOOL | SWT.TITLE | SWT.CLOSE);
    shell.setText(notification.getTitle());
    shell.setLayout(new GridLayout(2, false));
    if (notification.getTitleIcon() != null) {
      final Image icon = notification.getTitleIcon().createImage(false);
      if (icon != null) {
        new Label(shell, SWT.NONE).setImage(icon);
        shell.addDisposeListener(e -> icon.dispose());
      }
    }
    Label title = new Label(shell, SWT.NONE);
    title.setText(notification.getTitle());
    notification.createContentArea(shell).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
    shell.addDisposeListener(e -> {
      open.remove(notification);
      notification.setShell(null);
    });
    notification.setShell(shell);
    open.add(notification);
    shell.pack();
    Rectangle screen = display.getPrimaryMonitor().getClientArea();
    Rectangle size = shell.getBounds();
    shell.setLocation(screen.x + screen.width - size.width, screen.y + screen.height - size.height);
    shell.open();
    if (notification.getDisplayTimeInMillis() > 0) {
      display.timerExec(notification.getDisplayTimeInMillis(), () -> close(notification));
    }
  }

  /** The first open notification of the given type, or null. */
  public static PopupNotification findOpen(Class<? extends PopupNotification> type) {
    for (PopupNotification notification : open) {
      if (type.isInstance(notification)) {
        return notification;
      }
    }
    return null;
  }

  public static void close(PopupNotification notification) {
    Shell shell = notification.getShell();
    if (shell != null && !shell.isDisposed()) {
      shell.dispose();
    }
  }
}
