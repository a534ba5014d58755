// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.ui.popup.JBPopupFactory in its newer form
// (balloon builders) that replaces the openapi 7.0.3 one; the IDE provides the real one.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.MessageType;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.event.HyperlinkListener;

public abstract class JBPopupFactory {

  public static JBPopupFactory getInstance() {
    return ApplicationManager.getApplication().getService(JBPopupFactory.class);
  }

  public abstract BalloonBuilder createHtmlTextBalloonBuilder(String htmlContent, Icon icon, Color fillColor, HyperlinkListener listener);

  public abstract BalloonBuilder createHtmlTextBalloonBuilder(String htmlContent, MessageType messageType, HyperlinkListener listener);

  public abstract BalloonBuilder createDialogBalloonBuilder(JComponent content, String title);
}
