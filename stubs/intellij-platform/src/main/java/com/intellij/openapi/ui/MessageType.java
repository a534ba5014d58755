// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.ui.MessageType (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.openapi.ui;

import java.awt.Color;

import javax.swing.Icon;

public final class MessageType {

  public static final MessageType ERROR = new MessageType(Messages.getErrorIcon(), new Color(0xffcccc), new Color(0xff0000));
  public static final MessageType INFO = new MessageType(Messages.getInformationIcon(), new Color(0xbaeeba), new Color(0x008000));
  public static final MessageType WARNING = new MessageType(Messages.getWarningIcon(), new Color(0xf9f78e), new Color(0xe0a000));

  private final Icon defaultIcon;
  private final Color popupBackground;
  private final Color foreground;

  private MessageType(Icon defaultIcon, Color popupBackground, Color foreground) {
    this.defaultIcon = defaultIcon;
    this.popupBackground = popupBackground;
    this.foreground = foreground;
  }

  public Icon getDefaultIcon() {
    return defaultIcon;
  }

  public Color getPopupBackground() {
    return popupBackground;
  }

  public Color getTitleForeground() {
    return foreground;
  }
}
