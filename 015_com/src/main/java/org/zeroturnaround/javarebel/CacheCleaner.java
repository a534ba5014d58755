package org.zeroturnaround.javarebel;

/**
 * An object holding caches that are cleared when classes are reloaded.
 *
 * @see Integration#addCacheCleaner(CacheCleaner)
 */
public interface CacheCleaner {

  void jrClearCache();
}
