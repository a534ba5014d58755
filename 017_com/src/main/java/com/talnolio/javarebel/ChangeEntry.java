/*
 * Pairs one planned path with its ChangeAction and records whether it was applied and whether its
 * event fired. applied is set only when action.apply returns normally, so undo and undoFire skip
 * entries that a failed run never reached.
 */
package com.talnolio.javarebel;

import java.io.IOException;

class ChangeEntry {

  private final ChangeAction action;

  private final String path;

  private boolean applied = false;

  private boolean fired = false;

  public ChangeEntry(ChangeAction action, String path) {
    this.action = action;
    this.path = path;
  }

  public void apply() throws IOException {
    action.apply(path);
    applied = true;
  }

  public void undo() throws IOException {
    if (applied) {
      action.undo(path);
    }
  }

  public void fire() {
    if (applied) {
      action.fireApplied(path);
      fired = true;
    }
  }

  public void undoFire() {
    if (fired) {
      action.fireUndone(path);
    }
  }

  static String getPath(ChangeEntry entry) {
    return entry.path;
  }

}
