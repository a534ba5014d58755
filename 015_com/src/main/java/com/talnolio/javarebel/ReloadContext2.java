package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-thread record, for SDKReloaderImpl, of the listeners that block lower listener priorities
 * and of the reload tasks held back meanwhile. Reached through ReloadContextThreadLocal only.
 */
class ReloadContext2 {

  private final List<ReloadTask3> deferred = new ArrayList<ReloadTask3>();
  /**
   * Keyed by the (task, listener entry) pair that asked for the block.
   */
  private final Map<List<Object>, Integer> blocks = new HashMap<List<Object>, Integer>();
  private int blockPriority;
  private List<Object> running;

  void startListener(ReloadTask3 task, ListenerEntry entry) {
    running = Arrays.<Object>asList(task, entry);
  }

  /**
   * Priorities strictly below the highest block wait.
   */
  boolean isBlocked(int priority) {
    return !blocks.isEmpty() && priority < blockPriority;
  }

  void blockListeners(int priority) {
    if (running == null) {
      throw new IllegalStateException("listener not running");
    }
    blocks.put(running, priority);
    blockPriority = Collections.max(blocks.values());
  }

  void deferReload(ReloadTask3 task) {
    deferred.add(task);
  }

  /**
   * When the stopping listener had blocked, the held-back tasks go back to this thread's pending
   * reloads.
   */
  void stopListener(ReloadTask3 task, ListenerEntry entry) {
    running = null;
    if (blocks.remove(Arrays.<Object>asList(task, entry)) == null) {
      return;
    }
    if (!blocks.isEmpty()) {
      blockPriority = Collections.max(blocks.values());
    }
    for (ReloadTask3 t : deferred) {
      SDKReloaderImpl.addPendingReload(t);
    }
    deferred.clear();
  }
}
