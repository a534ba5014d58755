package com.talnolio.jrebel.conf.gui;

import com.talnolio.jrebel.conf.gui.util.ErrorUtil;

import java.awt.Component;
import java.awt.Desktop;
import java.net.URL;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Opens the links that the user clicks in the wizard's pages in the system browser.
 */
public class HyperlinkHandler implements HyperlinkListener {

  private static final HyperlinkHandler instance = new HyperlinkHandler();

  public static HyperlinkHandler getInstance() {
    return instance;
  }

  private HyperlinkHandler() {
  }

  public void hyperlinkUpdate(HyperlinkEvent e) {
    if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
      return;
    }
    try {
      URL url = e.getURL() != null ? e.getURL() : new URL(e.getDescription());
      Desktop.getDesktop().browse(url.toURI());
    } catch (Exception ex) {
      Object source = e.getSource();
      ErrorUtil.showError(source instanceof Component ? (Component) source : null, ex);
    }
  }
}
