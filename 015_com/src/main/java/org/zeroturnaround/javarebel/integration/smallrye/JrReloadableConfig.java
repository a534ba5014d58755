package org.zeroturnaround.javarebel.integration.smallrye;

import java.util.Map;

/**
 * Signals that configuration source may have it's properties reloaded.
 */
public interface JrReloadableConfig {

  /**
   * Returns the name of the configuration source.
   */
  String getName();

  /**
   * Updates configuration properties with given.
   */
  public void jrSetProperties(Map<String, String> newProperties);

}
