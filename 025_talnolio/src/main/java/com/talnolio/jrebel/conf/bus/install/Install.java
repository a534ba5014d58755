package com.talnolio.jrebel.conf.bus.install;

import com.talnolio.jrebel.conf.bus.WizardConfigImpl;

import java.io.IOException;

/**
 * The installer's step: writes the default settings file of a new installation (an existing one
 * is kept).
 */
public final class Install {

  private Install() {
  }

  public static void execute() {
    WizardConfigImpl config = new WizardConfigImpl();
    if (config.getFile().isFile()) {
      System.out.println("Settings kept in " + config.getFile());
      return;
    }
    try {
      config.save();
      System.out.println("Settings written to " + config.getFile());
    } catch (IOException e) {
      System.err.println("Could not write " + config.getFile() + ": " + e.getMessage());
    }
  }
}
