package com.talnolio.javarebel;

/**
 * Possible statuses when resolving a path in directory or jar contents cache.
 */
enum PathStatus {
  /** Given path existence has been cached and exists in underlying file hierarchy. */
  EXISTS,
  /** Given path existence has been cached and doesn't exist in underlying file hierarchy. */
  DOES_NOT_EXIST,
  /** We haven't collected the contents information yet. */
  UNKNOWN
}
