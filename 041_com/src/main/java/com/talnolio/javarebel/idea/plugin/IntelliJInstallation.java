/*
 * Stores IDE-installation-wide string values by key, forwarding each read and write straight to
 * the settings object from JRebelSettingsState.getSettings(); that object is looked up on every
 * call and nothing is cached in this class.
 */
package com.talnolio.javarebel.idea.plugin;

import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsState;
import com.talnolio.jrebel.ide.common.IdeStorage;

public class IntelliJInstallation extends IdeStorage {

  public static final String KEY_SYNC_ON_BUILD_TO_REMOTE_SERVERS = "com.talnolio.jrebel.intellij.remoting.syncOnBuildToRemoteServers";
  public static final String KEY_REMOTE2_MIGRATION_COMPLETED = "com.talnolio.jrebel.intellij.remoting.Remote2ModuleSpecificServerMigrationCompleted";

  @Override
  public String getString(final String key) {
    return JRebelSettingsState.getSettings().readIdeInstallationStorage(key);
  }

  @Override
  public void setString(final String key, final String value) {
    JRebelSettingsState.getSettings().writeIdeInstallationStorage(key, value);
  }
}
