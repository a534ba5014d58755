package com.talnolio.jrebel.conf.gui;

/**
 * A wizard page that can show help; the wizard's Help button calls it.
 */
public interface Helper {

  void help();
}
