package com.talnolio.javarebel;

/**
 * UNKNOWN is the only state that sends DirectorySource2 to the file system.
 */
enum PathState
{
  /**
   * Path exists in the cache.
   */
  EXISTS,

  /**
   * Path doesn't exist in the cache.
   */
  DOES_NOT_EXIST,

  /**
   * Existence of the path could not be determined from the cache.
   */
  UNKNOWN
}
