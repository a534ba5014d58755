/*
 * Handles link clicks inside popup HTML. A link whose description is openAdvancedPage, in any
 * letter case, closes the owning balloon if one was given and opens the advanced settings. Any
 * other activated link opens its URL in the browser.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.ui.popup.Balloon;
import com.talnolio.javarebel.idea.plugin.actions.OpenAdvancedSettingsAction;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class PopupListener implements HyperlinkListener {

  private Balloon sourceBalloon;

  public PopupListener() {
  }

  public PopupListener(Balloon sourceBalloon) {
    this.sourceBalloon = sourceBalloon;
  }

  @Override
  public void hyperlinkUpdate(HyperlinkEvent e) {
    // Only clicks act here; hover enter and exit events are ignored.
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      if ("openAdvancedPage".equalsIgnoreCase(e.getDescription())) {

        if (sourceBalloon != null) {
          sourceBalloon.dispose();
        }

        OpenAdvancedSettingsAction.open();

      } else {
        BrowserUtil.launchBrowser(e.getURL().toString());
      }
    }
  }
}
