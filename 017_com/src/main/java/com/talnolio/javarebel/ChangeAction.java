/*
 * Base for one kind of file change that is applied and undone per relative path; constructing one
 * registers its empty entry list in the owner's pendingActions.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.util.ArrayList;

abstract class ChangeAction {

  private final FileChangeSet owner;

  public ChangeAction(FileChangeSet owner) {
    this.owner = owner;
    FileChangeSet.getPendingActions(owner).put(this, new ArrayList());
  }

  void onPlanned(String path) {
  }

  abstract void apply(String path) throws IOException;

  abstract void undo(String path) throws IOException;

  void fireApplied(String path) {
  }

  void fireUndone(String path) {
  }

}
