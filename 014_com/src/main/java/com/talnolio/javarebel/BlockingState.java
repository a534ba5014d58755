/*
 * Per-thread bookkeeping for listener priorities: startListener records the running dispatcher and
 * listener, blockEvents stores that pair with a priority, and blockPriority holds the highest
 * stored priority. isBlocking is true only while some block exists and the asked priority is
 * lower; for example, blocks at 5 and 10 hold back priority 7 until the 10 block stops. When a
 * blocking listener stops, every reload deferred through addPendingReload moves to the thread's
 * pending-reload map.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BlockingState {

  private final List<ClassReloadDispatcher> pendingReloads = new ArrayList<ClassReloadDispatcher>();
  private final Map<BlockKey, Integer> blockedListeners = new HashMap<BlockKey, Integer>();
  private int blockPriority;
  private BlockKey currentListener;

  void startListener(ClassReloadDispatcher reload, ListenerEntry listener) {
    currentListener = new BlockKey(reload, listener);
  }

  boolean isBlocking(int priority) {
    return !blockedListeners.isEmpty()
        && priority < blockPriority;
  }

  void blockEvents(int priority) {

    if (currentListener == null)
      throw new IllegalStateException("listener not running");

    if (AbstractReloader.log.isTraceEnabled())
      AbstractReloader.log.trace("Start blocking reload events for priority '{}' with '{}'.", priority, currentListener);

    blockedListeners.put(currentListener, priority);
    blockPriority = Collections.max(blockedListeners.values());
  }

  void addPendingReload(ClassReloadDispatcher reload) {
    pendingReloads.add(reload);
  }

  void stopListener(ClassReloadDispatcher reload, ListenerEntry listener) {

    currentListener = null;
    BlockKey key = new BlockKey(reload, listener);
    Object priority = blockedListeners.remove(key);
    if (priority == null)
      return;

    if (AbstractReloader.log.isTraceEnabled())
      AbstractReloader.log.trace("Stop blocking reload events with '{}'.", key);

    // blockPriority keeps its old value when the map empties, but isBlocking checks emptiness
    // first, so that value is never used.
    if (!blockedListeners.isEmpty())
      blockPriority = Collections.max(blockedListeners.values());

    for (ClassReloadDispatcher pendingReload : pendingReloads) {
      if (AbstractReloader.log.isTraceEnabled())
        AbstractReloader.log.trace("Resume reload events for class '{}'.", pendingReload.clazz.getName());
      AbstractReloader.pushPendingReload(pendingReload);
    }
    pendingReloads.clear();
  }

}
