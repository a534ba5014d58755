/*
 * Starts the standalone activation tool. It registers the standalone client adapter, starts the
 * licensing watcher and picks a Swing look and feel, then opens the activation dialog on the event
 * dispatch thread.
 */
package com.talnolio.config;

import com.talnolio.config.gui.activation.ActivationDialog;
import com.talnolio.config.gui.activation.StandaloneJRebelClientAdapter;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class Config {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(Config.class);

  /**
   * Returns false instead of throwing when the class is missing or unsupported here, so main can
   * try another.
   */
  private static boolean setLookAndFeel(String className) {
    try {
      UIManager.setLookAndFeel(className);
      log.debug("Look and feel is :" + className);
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  public static void main(String[] args) throws Exception
  {
    // Registers the standalone adapter, so later getInstance calls in the activation classes get
    // it.
    StandaloneJRebelClientAdapter.init();
    Watcher.init();
    System.setProperty("com.apple.mrj.application.apple.menu.about.name", "JRebel Activation Wizard");
    // Tries Windows first, then GTK; if both fail, the default look and feel stays.
    if (!setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel"))
      setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");

    SwingUtilities.invokeLater(() -> ActivationDialog.show());

  }

}
