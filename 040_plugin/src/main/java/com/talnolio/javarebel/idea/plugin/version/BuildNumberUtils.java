package com.talnolio.javarebel.idea.plugin.version;

/**
 * Reads the running IDE's build number in the form its platform version supports.
 */
public interface BuildNumberUtils {

  /**
   * The build number as "baseline.build", e.g. "173.3942".
   */
  String getBuildNumber();
}
