package com.talnolio.config;

import com.talnolio.config.gui.activation.ActivationDialog;
import com.talnolio.config.gui.activation.StandaloneJRebelClientAdapter;
import com.talnolio.config.metricsconsent.StandaloneMetricsConsent;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Entry point of the standalone activation wizard.
 */
public class Config {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(Config.class);
  
  /**
   * Returns false on any failure so the caller can try the next look and feel; only a success is
   * logged.
   */
  private static boolean setLookAndFeel(String className) {
    try {
      UIManager.setLookAndFeel(className);
      log.debug("Look and feel is :" + className);
      return true;
    } catch (Exception x) {
      // just continue to the next one then
    }
    return false;
  }

  public static void main(String... args) {
    // show the activation and wizard and exit
    // 1. init
    StandaloneJRebelClientAdapter.init();
    // Both initialisations run before the opt-out check, so revoking consent can rely on them.
    Watcher.init();

    // check if user decided to opt out from personal data reporting
    if (args.length == 1 && "-disable-personal-reporting".equals(args[0])) {
      StandaloneMetricsConsent.revokeConsent();
      return;
    }

    // 1. tune the app name
    System.setProperty("com.apple.mrj.application.apple.menu.about.name", "JRebel Activation Wizard");

    // 2. pick the look and feel, Windows first, GTK as fallback
    if (!setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel"))
      setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");

    // 3. show the activation dialog
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        ActivationDialog.show();
      }
    });
  }
}
