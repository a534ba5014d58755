package org.zeroturnaround.jrebel.client.update;

/**
 * Tells which version of the IDE plug-in is the latest one offered to this IDE.
 */
public interface PluginLatestVersionProvider {

  /**
   * @return the version, or null when it is not known.
   */
  String getLatestVersion();
}
