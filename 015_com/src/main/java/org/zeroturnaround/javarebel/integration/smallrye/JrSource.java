package org.zeroturnaround.javarebel.integration.smallrye;

import java.util.Map;

/**
 * A source of configuration properties in the form of a map
 */
public interface JrSource {

  /**
   * Called on each detected change. The returned map replaces all current properties.
   */
  public Map<String, String> jrLoad();

}
