package com.talnolio.jrebel.remoting.event;

import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.net.RebelAction;

/**
 * Told about the steps of a remoting {@link Transaction}.
 */
public interface EventListener {

  void transactionStarting();

  void transactionStarted();

  void synchronizationStarting();

  void synchronizationFinished();

  void fileAdded(RebelAction action);

  /** The queued files are about to be sent to the server. */
  default void transactionUploadBegins(Transaction transaction) {
  }

  void fileUploadStarting(RebelAction file);

  void fileUploaded(RebelAction file, boolean isSuccess);

  void commitStarting();

  void commited(boolean isSuccess);

  void rollbackStarting();

  void rolledBack(boolean isSuccess);

  void finished(boolean isSuccess);
}
