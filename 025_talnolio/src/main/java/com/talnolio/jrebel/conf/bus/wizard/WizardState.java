/*
 * Declares the wizard's settings as getter and setter pairs, plus registration of
 * WizardStateListener objects that hear about changes. In WizardStateImpl, each setter stores its
 * value before notifying, and getServersAvailable is derived from getJavaVersion.
 */
package com.talnolio.jrebel.conf.bus.wizard;

import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.bus.option.FileOption;

public interface WizardState {

  Item getIDE();

  void setIDE(Item ide);
  
  boolean isMavenUsed();

  void setMavenUsed(boolean mavenUsed);
  
  boolean isApplicationConfiguredManually();
  
  void setApplicationConfiguredManually(boolean enabled);

  /**
   * Has no setter; WizardStateImpl computes it from getIDE.
   */
  boolean isStartContainerFromIDESupported();
  
  boolean isStartServerFromIDE();
  
  void setStartServerFromIDE(boolean startContainerFromIDE);

  Item getJavaVersion();

  void setJavaVersion(Item javaVersion);

  Item getOperatingSystem();

  void setOperatingSystem(Item operatingSystem);

  Item[] getServersAvailable();

  Item getServer();

  void setServer(Item server);

  void addListener(WizardStateListener listener);

  void removeListener(WizardStateListener listener);

  int getRedeployTime();

  void setRedeployTime(int time);

  /**
   * Returns a FileOption object rather than a plain value; WizardStateImpl returns the same
   * instance on every call.
   */
  FileOption licenseFile();

  boolean hasValidLicense();

  void setHasValidLicense(boolean status);

  boolean isConnectionPossible();

  void setConnectionPossible(boolean status);

  boolean isRegistrationCompleted();

  void setRegistrationCompleted(boolean status);

}
