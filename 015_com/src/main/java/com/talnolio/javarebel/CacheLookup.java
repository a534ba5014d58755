package com.talnolio.javarebel;

/**
 * Cache lookup.
 */
interface CacheLookup {

  /**
   * Looks up for path presence.
   */
  PathStatus lookup(String absoluteUnifiedPath);
}
