package com.talnolio.javarebel;

import java.net.URL;

/**
 * Cache for parsed rebel.xml files and their content.
 */
public interface ConfigCache {

  /**
   * Lookup the cache for 'rebel.xml' at given URL.
   * 
   * @return Returns devrebel configuration. May return null for missing entry
   *         or configuration.
   */
  ParsedConfig lookupConfig(URL url);

  /**
   * Store parsed 'rebel.xml' file into cache.
   */
  void storeConfig(URL url, ParsedConfig config);
}
