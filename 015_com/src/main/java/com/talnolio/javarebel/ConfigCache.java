package com.talnolio.javarebel;

import java.net.URL;

/**
 * Cache of parsed rebel configurations, ie. <tt>rebel.xml</tt> files, by the URL of the configuration resource. Used by {@link RebelXmlLocator}.
 */
public interface ConfigCache {

  /**
   * RebelXmlLocator treats a null result as a miss and resolves again.
   */
  RebelConfig getConfig(URL url);

  /**
   * The data may be null when a resource produced no config.
   */
  void putConfig(URL url, RebelConfig data);

}
