/*
 * One callback per WizardState setting, each receiving the new value; WizardStateImpl calls them
 * after storing that value.
 */
package com.talnolio.jrebel.conf.bus.wizard;

import com.talnolio.jrebel.conf.bus.Item;

public interface WizardStateListener {

  void ideChanged(Item ide);
  
  void mavenUsedChanged(boolean mavenUsed);
  
  void applicationConfiguredManuallyChanged(boolean enabled);
  
  void startServerFromIDEChanged(boolean startServerFromIDE);
  
  void javaVersionChanged(Item javaVersion);
  
  void operatingSystemChanged(Item operatingSystem);

  void serverChanged(Item server);

  void redeployTimeChanged(int time);

  void connectionStatusChanged(boolean status);

  void licenseStatusChanged(boolean status);

  /**
   * Called on every setRegistrationCompleted, even when the flag stays the same.
   */
  void registrationCompleted(boolean status);
  
}
