package org.zeroturnaround.eclipse.notifications;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A notification shown in a small pop-up window: a title with an icon over a content area. The
 * {@link NotificationManager} opens and closes it.
 */
public abstract class PopupNotification {

  private Shell shell;

  public abstract String getTitle();

  /** Null for no icon. */
  public ImageDescriptor getTitleIcon() {
    return null;
  }

  /** How long the pop-up stays open; 0 keeps it open until it is closed. */
  public int getDisplayTimeInMillis() {
    return 0;
  }

  public abstract Control createContentArea(Composite parent);

  /** The pop-up's window while it is open, else null. */
  public Shell getShell() {
    return shell;
  }

  void setShell(Shell shell) {
    this.shell = shell;
  }
}
