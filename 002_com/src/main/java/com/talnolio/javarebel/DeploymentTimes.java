/*
 * Each public marker writes the current time under its own fixed preference key through one shared
 * helper, so the markers can be called in any order and each touches only its own key.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.Time;

/**
 * Stores timestamps of remoting events in the preferences.
 */
public class DeploymentTimes {

  public static void markAppDeployed() {
    recordTime("remoteserver.deployment.app-deployed-time");
  }

  public static void markUnknownIdTime() {
    recordTime("remoteserver.sync.unknown-id-time");
  }

  public static void markPassMismatchTime() {
    recordTime("remoteserver.sync.pass-mismatch-time");
  }

  public static void markServerPassMissingTime() {
    recordTime("remoteserver.sync.server-pass-missing-time");
  }

  public static void markIdePassMissingTime() {
    recordTime("remoteserver.sync.ide-pass-missing-time");
  }
  
  public static void markDeployedLocally() {
    recordTime("remoteserver.deployment.app-deployed-locally");
  }

  public static void markDeployedNoRemoting() {
    recordTime("remoteserver.deployment.app-deployed-noremoting");
  }

  /**
   * Stores the current millisecond clock as a decimal string in the preferences tied to the plugin
   * metadata file; a later call for the same key overwrites the earlier value, so only the latest
   * event time is kept.
   */
  private static void recordTime(String propertyName) {
    PreferencesFactory.getInstance(PluginConfig.getMetadataFile()).put(propertyName, Long.toString(Time.currentTimeMillis()));
  }

}
