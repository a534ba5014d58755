package com.talnolio.jrebel.conf.gui;

/**
 * What the wizard's navigation buttons act on.
 */
public interface WizardContext {

  NavigationContext getNavigation();

  void help();

  /** Saves the settings and closes the wizard. */
  void finsih();

  /** Closes the wizard without saving. */
  void cancel();
}
