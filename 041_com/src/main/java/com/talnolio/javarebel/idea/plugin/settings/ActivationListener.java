package com.talnolio.javarebel.idea.plugin.settings;

/**
 * Told by an Activator when an activation attempt has finished, whatever its outcome.
 */
public interface ActivationListener {

  void onActivationChanged();
}
