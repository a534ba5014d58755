package com.talnolio.javarebel;

import java.net.URL;

/**
 * For caching config files.
 */
public interface ConfigCache {

  /**
   * A null result is treated as a miss by callers.
   */
  RebelConfig3 getCached(URL resource);

  /**
   * The URL may be null, and config may be null to record a failed load.
   */
  void putCached(URL resource, RebelConfig3 config);
}
