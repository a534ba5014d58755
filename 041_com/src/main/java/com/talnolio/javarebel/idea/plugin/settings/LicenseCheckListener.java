package com.talnolio.javarebel.idea.plugin.settings;

/**
 * Told the outcome of a LicenseCheck.
 */
public interface LicenseCheckListener {

  void onValid();

  void onInvalid();
}
