/*
 * Entry point for the standalone activation wizard. main creates the logging adapter, tries to set
 * a native Swing look and feel, and builds the JRebel client from a jar path. It then opens the
 * activation dialog on the Swing event thread. The public static client is also read by the
 * adapter for version and trial queries.
 */
package com.talnolio.config;

import com.talnolio.config.gui.activation.ActivationDialog;
import com.talnolio.config.gui.activation.JRebelClient;
import com.talnolio.config.gui.activation.StandaloneJRebelClientAdapter;

import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingFactory;

/**
 * Thinks all necessary configs to show activation dialog.
 *
 */
public class Config {

  private static File rebelJar;

  /**
   * Set once in main; StandaloneJRebelClientAdapter reads it for the version property and trial
   * checks, and those trial checks return null while it is still unset.
   */
  public static JRebelClient jrebelClient;

  /**
   * Returns true only if the named look and feel was installed; any failure, such as a missing
   * class or an unsupported platform, yields false so the caller can try the next one.
   */
  private static boolean setLookAndFeel(String className) {
    try {
      UIManager.setLookAndFeel(className);
      StandaloneJRebelClientAdapter.getInstance().debug("Look and feel is :" + className);
      return true;
    } catch (Exception ex){
      // ignore: javax.swing.UnsupportedLookAndFeelException
      //         java.lang.ClassNotFoundException: com.sun.java.swing.plaf.windows.WindowsLookAndFeel
      // and others
      return false;
    }
  }

  public static void main(String[] args) throws Exception {
    // Runs first so the adapter instance exists before setLookAndFeel logs through getInstance.
    StandaloneJRebelClientAdapter.init();

    System.setProperty("com.apple.mrj.application.apple.menu.about.name", "JRebel Activation Wizard");
    boolean set = setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
    // Short-circuit or: GTK is tried only when the Windows look and feel could not be set; if both
    // fail, the default look and feel stays.
    set = set || setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");

    // The first argument, if given, is the client jar path; otherwise jrebel.jar one directory
    // above the working directory is used.
    if (args.length > 0) {
      jrebelClient = new JRebelClient(new File(args[0]));
    } else {
      jrebelClient = new JRebelClient(new File(".." + File.separator + "jrebel.jar"));
    }

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        ActivationDialog.show(jrebelClient);
      }
    });
  }

  public static Licensing getLicensing() {
    return LicensingFactory.getInstance(rebelJar);
  }
}
