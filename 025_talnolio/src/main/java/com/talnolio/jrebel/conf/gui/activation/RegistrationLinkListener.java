/*
 * Opens the evaluation registration page for a `NewUserPanel`. It builds the same URL as the
 * panel's own link, but with spaces percent-encoded, and hands it to the shared hyperlink handler
 * as an activated event sourced from the panel. A malformed URL is reported through the panel's
 * error label.
 */
package com.talnolio.jrebel.conf.gui.activation;

import com.talnolio.jrebel.conf.gui.HyperlinkHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.event.HyperlinkEvent;

/**
 * Opens the evaluation registration page for the panel's registration source.
 */
class RegistrationLinkListener implements ActionListener {

  final NewUserPanel panel;

  RegistrationLinkListener(NewUserPanel panel) {
    this.panel = panel;
  }

  public void actionPerformed(ActionEvent e) {
    String regSource = panel.getRegistrationSource();
    // Spaces become `%20`, so `ConfigurationWizard-My IDE` yields
    // `source=ConfigurationWizard-My%20IDE`.
    String urlStr = "http://www.vendor.example/jrebel/offline-registration/?source=" + regSource.replaceAll(" ", "%20");
    try {
      URL url = new URL(urlStr);
      HyperlinkHandler.getInstance().hyperlinkUpdate(new HyperlinkEvent(panel, HyperlinkEvent.EventType.ACTIVATED, url));
    } catch (MalformedURLException e1) {
      // Shows the built address so the user can open it by hand.
      panel.setError(true, "Couldn't contact the server or open the browser. Please go to " + urlStr + " to register.");
    }
  }
}
