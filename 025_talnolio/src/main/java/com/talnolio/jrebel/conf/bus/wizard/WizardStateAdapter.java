/*
 * Implements every WizardStateListener callback as an empty method, so a subclass overrides only
 * the events it handles.
 */
package com.talnolio.jrebel.conf.bus.wizard;

import com.talnolio.jrebel.conf.bus.Item;

/**
 * A callback added to WizardStateListener must be added here too, or this class no longer
 * compiles.
 */
public class WizardStateAdapter implements WizardStateListener {

  public void ideChanged(Item ide) {
  }
  public void mavenUsedChanged(boolean mavenUsed) {
  }
  public void applicationConfiguredManuallyChanged(boolean enabled) {
  }
  public void startServerFromIDEChanged(boolean startContainerFromIDE) {
  }
  public void javaVersionChanged(Item javaVersion) {
  }
  public void operatingSystemChanged(Item operatingSystem) {
  }
  public void serverChanged(Item server) {
  }
  public void redeployTimeChanged(int redeployTime) {
  }
  public void connectionStatusChanged(boolean connectionStatus) {
  }
  public void licenseStatusChanged(boolean hasValidLicense) {
  }
  public void registrationCompleted(boolean completed) {
  }
  
}
