package com.talnolio.javarebel.idea.plugin.remoting.actions;

import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;
import com.talnolio.jrebel.remoting.Project.FileAction;
import com.talnolio.jrebel.remoting.net.OpType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Temporary storage for collecting file actions for the same module.
 */
public class ActionList {

  private static final Log log = Log.getInstance(ActionList.class);

  /**
   * Holds one list per module and reuses it. create clears the list, so a second create for the
   * same module drops the actions gathered so far. Access is guarded by the class lock.
   */
  private static final Map<Module, ActionList> cache = new HashMap<Module, ActionList>();

  /**
   * Copy-on-write, so iterating the list in makeListOfActions works on a snapshot.
   */
  public final List<ActionWrapper> list = new CopyOnWriteArrayList<ActionWrapper>();

  /**
   * Passed to the TriggerBuffer as its wait time.
   */
  private static final int waitingTimeMilliseconds = 500;

  private final TriggerBuffer<?> notifyBuffer = new TriggerBuffer<Object>(
    new TriggerAction<Object>() {

      @Override
      public void onTrigger(Collection<Object> o) {
        List<FileAction> collection = makeListOfActions();
        log.debug("trigger filechanges to UI: " + collection.size());
      }
    },
    waitingTimeMilliseconds);

  public static synchronized ActionList create(Module module) {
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

  public synchronized void addAction(FileAction action, boolean isDirectory) {
    // Appended, so the list runs oldest first and the wrappers for a path are seen in the order
    // the actions happened.
    list.add(new ActionWrapper(action, isDirectory));
    notifyBuffer.scheduleTrigger();
  }

  public synchronized List<FileAction> makeListOfActions() {
    List<FileAction> result = new ArrayList<FileAction>();
    Set<ActionWrapper> checker = new HashSet<ActionWrapper>();

    log.debug("getting the list of RebelActions. ActionWrapper's size " + list.size());
    for (ActionWrapper a : list) {

      // Keeps one action per path and directory flag. When the kept action is fileDeleted, or a
      // newer one is, the newer action for the same path replaces it. For example, create A
      // followed by delete A gives the list [create A, delete A], and the result is [delete A].
      if (checker.add(a)) {
        log.debug("adding wrapper with type " + a.action.opType + ": " + a.action.src.getPath());
        result.add(a.action);
      } else {

        log.debug("ignoring wrapper with type "
          + a.action.opType + ": " + a.action.src.getPath());
        ActionWrapper existing = findEqual(a, checker);
        if (existing != null) {
          log.debug("  existing type " + existing.action.opType);
          if (existing.action.opType.equals(OpType.fileDeleted) || a.action.opType.equals(OpType.fileDeleted)) {
            checker.remove(existing);
            // Removes by FileAction equality, not by wrapper equality.
            boolean resultRemoved = result.remove(existing.action);
            log.debug("  resultRemoved " + resultRemoved);
            if (checker.add(a)) {
              log.debug("  replacing wrapper "
                + existing.action.opType + " with " + a.action.opType);
              result.add(a.action);
            } else {
              log.debug("  Error: cannot add previously removed element to checker set.");
            }
          }
        }
      }

    }
    log.debug("result size " + result.size());
    for (FileAction a : result) {
      log.debug("action: " + a.opType + " " + a.src.getPath());
    }

    return result;
  }

  private ActionWrapper findEqual(ActionWrapper toFind, Collection<ActionWrapper> collection) {
    // A linear scan is used because HashSet cannot return its stored element. The stored instance,
    // not the probe, is returned.
    for (ActionWrapper s : collection) {
      if (s.equals(toFind)) {
        return s;
      }
    }
    return null;
  }

  public synchronized void clear() {
    list.clear();
  }

  public synchronized int size() {
    return list.size();
  }

  /**
   * Wraps a file action; two wrappers are equal when they have the same
   * source path and the same directory flag.
   */
  private static class ActionWrapper {

    private FileAction action;
    private boolean isDirectory;

    private ActionWrapper(FileAction action, boolean isDirectory) {
      this.isDirectory = isDirectory;
      this.action = action;
    }

    @Override
    public boolean equals(Object other) {
      // Two wrappers are equal when they share the source path and the directory flag; the
      // operation type is ignored.
      if (other instanceof ActionWrapper) {
        ActionWrapper wrapper = (ActionWrapper) other;
        return action.src.getPath().equals(wrapper.action.src.getPath())
          && isDirectory == ((ActionWrapper) other).isDirectory;
      }
      else {
        return false;
      }
    }

    @Override
    public int hashCode() {
      return action.toString().hashCode() + (isDirectory ? 1 : 0);
    }

    @Override
    public String toString() {
      return action.toString();
    }
  }
}
