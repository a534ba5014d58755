/*
 * Collects pending remote actions from several threads and hands each file's newest one out once.
 * add() pushes to the front, so the list runs newest first. getAndRemoveAll() keeps the first
 * wrapper seen for each file path and directory flag, returns those actions newest first, and
 * empties the list. If a file is added and then deleted, only the delete comes back.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.talnolio.jrebel.remoting.net.RebelAction;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

public class ActionList {

  public LinkedList<ActionWrapper> list = new LinkedList<ActionWrapper>();

  /**
   * Equality uses only the file path text and the directory flag, not the action kind, which lets
   * a newer action shadow an older one for the same file.
   */
  private class ActionWrapper {
    private RebelAction action;
    private boolean isDirectory;

    private ActionWrapper(RebelAction action, boolean isDirectory) {
      this.isDirectory = isDirectory;
      this.action = action;
    }

    @Override
    public boolean equals(Object other) {
      if(other instanceof ActionWrapper) {
        return this.action.rebelFile.toString().equals(((ActionWrapper)other).action.rebelFile.toString()) && this.isDirectory == ((ActionWrapper)other).isDirectory;
      }
      return false;
    }

    @Override
    public int hashCode() {
      return this.action.rebelFile.toString().hashCode() + (this.isDirectory ? 1:0);
    }
  }

  public synchronized void add(RebelAction action, boolean isDirectory) {
    this.list.addFirst(new ActionWrapper(action, isDirectory));
  }

  public synchronized Collection<RebelAction> getAndRemoveAll() {
    LinkedList<RebelAction> result = new LinkedList<RebelAction>();
    HashSet<ActionWrapper> checker = new HashSet<ActionWrapper>();
    for(ActionWrapper wrapper : this.list) {
      if(checker.add(wrapper)) {
        result.add(wrapper.action);
      }
    }
    this.list.clear();
    return result;
  }

  public synchronized int size() {
    return this.list.size();
  }
}
