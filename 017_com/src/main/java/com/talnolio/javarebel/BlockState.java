/*
 * Per-thread record of reload blocking. A listener recorded by setRunningListener may call
 * blockEvents to hold back listeners of lower priority, and dispatches deferred meanwhile go back
 * to AbstractReloader when that listener's block ends.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class BlockState {

  /**
   * Dispatches deferred while reload events are blocked.
   */
  private final List entries = new ArrayList();

  private final Map blockedPriorities = new HashMap();

  /**
   * Highest priority among the active blocks; it only counts while blockedPriorities is non-empty,
   * which isBlocked checks first.
   */
  private int maxBlockedPriority;

  private BlockKey blockingListener;

  void setRunningListener(ClassEventDispatcher dispatcher, ListenerEntry listenerEntry) {
    blockingListener = new BlockKey(dispatcher, listenerEntry);
  }

  boolean isBlocked(int listenerPriority) {
    // Example: blocks at 5 and 10 give a max of 10, so priority 7 is blocked and priority 10 is
    // not.
    return !blockedPriorities.isEmpty() && listenerPriority < maxBlockedPriority;
  }

  void blockEvents(int priority) {
    if (blockingListener == null) throw new IllegalStateException("listener not running");
    if (AbstractReloader.getLogger().isTraceEnabled()) {
      AbstractReloader.getLogger().trace("Start blocking reload events for priority '{}' with '{}'.", Integer.valueOf(priority), blockingListener);
    }
    // A listener that blocks twice keeps only its latest priority, since its key is the same.
    blockedPriorities.put(blockingListener, Integer.valueOf(priority));
    maxBlockedPriority = ((Integer)Collections.max(blockedPriorities.values())).intValue();
  }

  void deferDispatch(ClassEventDispatcher r) {
    entries.add(r);
  }

  void unblockEvents(ClassEventDispatcher r, ListenerEntry priority) {
    // Cleared first, so blockEvents fails until setRunningListener is called again.
    blockingListener = null;
    BlockKey key = new BlockKey(r, priority);
    Integer value = (Integer)blockedPriorities.remove(key);
    // If this listener never blocked, the deferred entries stay for a later unblock.
    if (value == null) {
      return;
    }
    if (AbstractReloader.getLogger().isTraceEnabled()) {
      AbstractReloader.getLogger().trace("Stop blocking reload events with '{}'.", key);
    }
    // recalculate max priority
    if (!blockedPriorities.isEmpty()) {
      maxBlockedPriority = ((Integer)Collections.max(blockedPriorities.values())).intValue();
    }
    // run the entries that were blocked
    for (Iterator i = entries.iterator(); i.hasNext();) {
      ClassEventDispatcher dispatcher = (ClassEventDispatcher)i.next();
      if (AbstractReloader.getLogger().isTraceEnabled()) {
        AbstractReloader.getLogger().trace("Resume reload events for class '{}'.", dispatcher.targetClass.getName());
      }
      AbstractReloader.runPendingReload(dispatcher);
    }
    entries.clear();
  }

}
