package com.talnolio.jrebel.remoting.event;

import com.talnolio.jrebel.remoting.net.RebelAction;

/**
 * An {@link EventListener} that ignores every event; subclasses override the ones they need.
 */
public class BaseEventListener implements EventListener {

  @Override
  public void transactionStarting() {
  }

  @Override
  public void transactionStarted() {
  }

  @Override
  public void synchronizationStarting() {
  }

  @Override
  public void synchronizationFinished() {
  }

  @Override
  public void fileAdded(RebelAction action) {
  }

  @Override
  public void fileUploadStarting(RebelAction file) {
  }

  @Override
  public void fileUploaded(RebelAction file, boolean isSuccess) {
  }

  @Override
  public void commitStarting() {
  }

  @Override
  public void commited(boolean isSuccess) {
  }

  @Override
  public void rollbackStarting() {
  }

  @Override
  public void rolledBack(boolean isSuccess) {
  }

  @Override
  public void finished(boolean isSuccess) {
  }
}
