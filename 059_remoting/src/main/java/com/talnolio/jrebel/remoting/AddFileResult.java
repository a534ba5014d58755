package com.talnolio.jrebel.remoting;

/**
 * What became of a file handed to a {@link Transaction}.
 */
public enum AddFileResult {
  /** Queued for upload. */
  OK,
  /** Its content equals what the server has; nothing to upload. */
  NOT_CHANGED,
  /** The transaction already holds a change of the same remote path. */
  ALREADY_IN_TRANSACTION
}
