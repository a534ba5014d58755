/*
 * Collects pending file-change actions and tells listeners how many distinct ones are waiting. add
 * pushes each action to the front of the list and schedules the TriggerBuffer with a 500 ms
 * waiting time. The buffer later calls back, and the callback calls get and reports the
 * deduplicated count. clear empties the list and reports 0 at once. The list methods synchronize
 * on the instance, while listener registration and notification do not.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.remoting.actions.ActionListListener;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;
import com.talnolio.jrebel.remoting.net.RebelAction;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Thread safe collector for actions
 */
public class ActionList {

  public LinkedList<ActionWrapper> list = new LinkedList<ActionWrapper>();

  public LinkedList<ActionListListener> listeners = new LinkedList<ActionListListener>();

  private static final int waitingTimeMilliseconds = 500;

  private TriggerBuffer notifyBuffer = new TriggerBuffer(new TriggerAction() {
    public void onTrigger(Collection data) {
      Collection<RebelAction> collection = get();
      RebelLog.debug("trigger filechanges to UI: " + collection.size());
      notifyListeners(collection.size());
    }
  }, waitingTimeMilliseconds);

  public ActionList() {
  }

  public synchronized void add(RebelAction action, boolean directoryChanged) {
    list.addFirst(new ActionWrapper(action, directoryChanged));
    notifyBuffer.scheduleTrigger();
  }

  /**
   * Walks the list from newest to oldest and keeps the first wrapper for each source path and
   * directory flag, so repeated changes to one file yield a single action. For example, adding A,
   * B, A returns A, B, with A counted once.
   */
  public synchronized Collection<RebelAction> get() {
    LinkedList<RebelAction> result = new LinkedList<RebelAction>();
    HashSet<ActionWrapper> checker = new HashSet<ActionWrapper>();
    for (ActionWrapper a : list) {
      if (checker.add(a))
        result.add(a.action);
    }
    return result;
  }

  public synchronized void clear() {
    list.clear();
    // Unlike add, clear notifies listeners immediately and while still holding the lock.
    notifyListeners(0);
  }

  public void addListener(ActionListListener listener) {
    listeners.add(listener);
  }

  public boolean removeListener(ActionListListener listener) {
    return listeners.remove(listener);
  }

  public void notifyListeners(int files) {
    for (ActionListListener listener : listeners) {
      listener.listChanged(files);
    }
  }

  public synchronized int size() {
    return list.size();
  }

  private static class ActionWrapper {
    private RebelAction action;
    private boolean isDirectory;

    private ActionWrapper(RebelAction action, boolean isDirectory) {
      this.isDirectory = isDirectory;
      this.action = action;
    }

    @Override
    public boolean equals(Object other) {
      if (other instanceof ActionWrapper) {
        ActionWrapper wrapper = (ActionWrapper) other;
        // Two wrappers are equal when their actions' source files have the same path and their
        // directory flags match.
        return action.rebelFile.getSource().getPath().equals(wrapper.action.rebelFile.getSource().getPath()) && isDirectory == ((ActionWrapper) other).isDirectory;
      } else {
        return false;
      }
    }

    @Override
    public int hashCode() {
      return action.rebelFile.toString().hashCode() + (isDirectory ? 1 : 0);
    }

    @Override
    public String toString() {
      return action.rebelFile.toString();
    }
  }
}
