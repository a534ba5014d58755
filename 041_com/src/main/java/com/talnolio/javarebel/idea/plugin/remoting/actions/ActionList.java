/*
 * Keeps one shared list of pending file actions per Module, handed out by create, which empties it
 * on every call. File actions are appended with a directory flag, and makeListOfActions folds them
 * into one action per path and flag. Listeners get the folded count through notifyBuffer after
 * each add, or 0 at once on clear. The collections are copy-on-write, and the mutating methods
 * synchronize on the instance, the same monitor callers can hold to group several calls.
 */
package com.talnolio.javarebel.idea.plugin.remoting.actions;

import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.net.OpType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Per-module list of pending file actions.
 */
public class ActionList {

  private final Log log = Log.getInstance("Remoting Events");
  /**
   * Entries are only ever added here, so every create for the same Module returns the same
   * instance and any listeners added earlier stay attached.
   */
  private static final Map<Module, ActionList> cache = new HashMap<Module, ActionList>();

  public final List<ActionListListener> listeners = new CopyOnWriteArrayList<ActionListListener>();

  public final List<ActionWrapper> list = new CopyOnWriteArrayList<ActionWrapper>();

  private static final int waitingTimeMilliseconds = 500;

  /**
   * Each addAction schedules this trigger; when it fires it rebuilds the folded list and reports
   * that size, so listeners see the count after merging, not size().
   */
  private final TriggerBuffer<?> notifyBuffer = new TriggerBuffer<Object>(
      new TriggerAction<Object>() {
        @Override
        public void onTrigger(Collection<Object> data) {
          List<Project.FileAction> collection =
              ActionList.this.makeListOfActions();
          log.debug("trigger filechanges to UI: " + collection.size());
          notifyListeners(collection.size());
        }
      }, waitingTimeMilliseconds);

  /**
   * Clearing on every call means a new engine for a module starts with no pending actions and
   * listeners hear 0, even when the instance is reused.
   */
  public synchronized static ActionList create(Module module) {
    ActionList list = cache.get(module);
    if (list == null) {
      list = new ActionList();
      cache.put(module, list);
    }
    list.clear();
    return list;
  }

  private ActionList() {
  }

  public synchronized void addAction(Project.FileAction action, boolean isDirectory) {
    // Appended, so makeListOfActions meets the actions for a path in the order they happened.
    list.add(new ActionWrapper(action, isDirectory));
    notifyBuffer.scheduleTrigger();
  }

  /**
   * Removes duplicates by path plus directory flag, walking from oldest to newest. A newer action
   * takes the place of a kept fileDeleted, and a newer fileDeleted takes the place of a kept action.
   * For example, modify then delete on /a gives [modify, delete] and yields [delete].
   */
  public synchronized List<Project.FileAction> makeListOfActions() {
    List<Project.FileAction> result = new ArrayList<Project.FileAction>();
    Set<ActionWrapper> checker = new HashSet<ActionWrapper>();
    log.debug("getting the list of RebelActions. ActionWrapper's size "
        + list.size());

    // A later action whose path and flag match a kept one is dropped unless either of the two is
    // fileDeleted, so create then modify on /a keeps only create.
    for (ActionWrapper a : list) {
      if (checker.add(a)) { // if element existed, this add will return false
        // Add if there were no equivalent action
        log.debug("adding wrapper with type " + a.action.opType + ": "
            + a.action.src.getPath());
        result.add(a.action);
      } else {
        log.debug("ignoring wrapper with type " + a.action.opType + ": "
            + a.action.src.getPath());
        // get FileAction already in the result and perform necessary update
        ActionWrapper existing = findEqual(a, checker);
        if (existing != null) {
          log.debug("  existing type " + existing.action.opType);
          if (existing.action.opType.equals(OpType.fileDeleted) || a.action.opType.equals(OpType.fileDeleted)) {
            // Undo previous delete operation
            checker.remove(existing);
            // The replacement is appended, so it moves to the end: [modify /a, modify /b, delete
            // /a] gives [modify /b, delete /a].
            boolean resultRemoved = result.remove(existing.action);
            log.debug("  resultRemoved " + resultRemoved);
            // Now add that item as normal
            if (checker.add(a)) {
              log.debug("  replacing wrapper " + existing.action.opType
                  + " with " + a.action.opType);
              result.add(a.action);
            } else {
              log
                  .debug("  Error: cannot add previously removed element to checker set.");
            }
          }
        }
      }
    }
    log.debug("result size " + result.size());

    for (Project.FileAction a : result) {
      log.debug("action: " + a.opType + " "
          + a.src.getPath());
    }

    return result;
  }

  /**
   * HashSet offers no lookup that returns its stored element, so this scans for the instance kept
   * earlier and gives null when none matches.
   */
  private ActionWrapper findEqual(ActionWrapper toFind,
      Collection<ActionWrapper> collection) {
    for (ActionWrapper s : collection) {
      if (s.equals(toFind)) {
        return s;
      }
    }
    return null;
  }

  /**
   * Listeners are told 0 straight away on the caller's thread, not through notifyBuffer.
   */
  public synchronized void clear() {
    this.list.clear();
    notifyListeners(0);
  }

  public void addListener(ActionListListener listener) {
    this.listeners.add(listener);
  }

  public boolean removeListener(ActionListListener listener) {
    return this.listeners.remove(listener);
  }

  /**
   * Iterating the copy-on-write list lets a listener add or remove listeners during the call; it
   * runs on whichever thread calls, including the trigger's.
   */
  public void notifyListeners(int files) {
    for (ActionListListener listener : this.listeners) {
      listener.listChanged(files);
    }
  }

  /**
   * Raw count including duplicates, so it can exceed makeListOfActions().size(); it is 0 only when
   * nothing was added since the last clear.
   */
  public synchronized int size() {
    return this.list.size();
  }


  /**
   * Identity is path plus directory flag; equals leaves out the op type, so actions on the same
   * path collide.
   */
  private static class ActionWrapper {
    private Project.FileAction action;
    private boolean isDirectory;

    private ActionWrapper(Project.FileAction action, boolean isDirectory) {
      this.isDirectory = isDirectory;
      this.action = action;
    }

    @Override
    public boolean equals(Object other) {
      if (other instanceof ActionWrapper) {
        ActionWrapper wrapper = (ActionWrapper) other;
        return (this.action.src.getPath().equals(wrapper.action.src.getPath()))
            && this.isDirectory == ((ActionWrapper) other).isDirectory;
      }
      return false;
    }

    @Override
    public int hashCode() {
      return this.action.toString().hashCode() + (isDirectory ? 1 : 0);
    }

    @Override
    public String toString() {
      return this.action.toString();
    }
  }
}
