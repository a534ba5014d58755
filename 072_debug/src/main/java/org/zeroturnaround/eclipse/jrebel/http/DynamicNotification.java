package org.zeroturnaround.eclipse.jrebel.http;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.zeroturnaround.eclipse.notifications.PopupNotification;

/** A notification whose title, text and level are given when it is made. */
public class DynamicNotification extends PopupNotification {

  public enum Level {
    INFO, WARNING, ERROR
  }

  private final String title;
  private final String text;
  private final Level level;

  public DynamicNotification(String title, String text, Level level) {
    this.title = title;
    this.text = text;
    this.level = level;
  }

  @Override
  public String getTitle() {
    return title;
  }

  /** Errors stay until closed; the others close after ten seconds. */
  @Override
  public int getDisplayTimeInMillis() {
    return level == Level.ERROR ? 0 : 10000;
  }

  @Override
  public Control createContentArea(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    container.setLayout(new FillLayout());
    new Label(container, SWT.WRAP).setText(text);
    return container;
  }
}
