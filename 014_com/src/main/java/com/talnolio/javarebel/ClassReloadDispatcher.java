/*
 * Delivers a reload event for one class to a queue of listener entries, one at a time, in the
 * order of the collection it was given. While dispatch runs, the class sits in AbstractReloader's
 * shared running-class set; it is taken out when the queue drains or dispatch pauses. Before each
 * listener the blocking-state handler is told the entry is starting. If the handler reports that
 * entry's priority as blocking, the entry goes back into the queue and the dispatcher registers
 * itself as a pending reload, so a later dispatch() call resumes from that same listener.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.LinkedList;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class ClassReloadDispatcher {

  final Class<?>                clazz;
  final LinkedList<ListenerEntry>     listeners;
  final BlockingState               handler;

  ClassReloadDispatcher(Class<?> cl, Collection<ListenerEntry> list, BlockingState blockHandler) {
    clazz = cl;
    // The list is copied so entries can be removed and put back without touching the caller's
    // collection.
    listeners = new LinkedList<ListenerEntry>(list);
    handler = blockHandler;
  }

  void dispatch() {
    AbstractReloader.runningClasses.add(clazz);
    while (!listeners.isEmpty()) {
      ListenerEntry entry = listeners.removeFirst();
      ClassEventListener listener = entry.getListener();
      // An entry whose listener unwraps to null is removed from the registry and skipped without
      // starting it.
      if (listener == null) {
        AbstractReloader.removeListenerEntry(entry);
        continue;
      }

      try {
        handler.startListener(this, entry);
        if (handler.isBlocking(entry.getPriority())) {
          // The entry goes back at the head, so a resumed dispatch retries this listener before
          // any later one.
          listeners.addFirst(entry);
          handler.addPendingReload(this);
          AbstractReloader.runningClasses.remove(clazz);

          if (AbstractReloader.log.isTraceEnabled()) {
            AbstractReloader.log.trace("Block reload event for class '{}' for listener '{}' priority '{}'.", clazz.getName(), MiscUtil.dumpToString(listener), entry.getPriority());
          }

          return;
        }

        if (AbstractReloader.log.isTraceEnabled()) {
          AbstractReloader.log.trace("Run ClassEventListener.EVENT_RELOADED for class '{}' for listener '{}' priority '{}'.", clazz.getName(), MiscUtil.dumpToString(listener), entry.getPriority());
        }

        listener.onClassEvent(ClassEventListener.EVENT_RELOADED, clazz);

        if (AbstractReloader.log.isTraceEnabled()) {
          AbstractReloader.log.trace("Completed ClassEventListener.EVENT_RELOADED for class '{}' for listener '{}' priority '{}'.", clazz.getName(), MiscUtil.dumpToString(listener), entry.getPriority());
        }
      } catch (Throwable e) {
        AbstractReloader.log.errorEcho("An error occured in " + MiscUtil.dumpToString(listener) + " a "
            + PluginConfig.getImplementationTitle()
            + " plugin while handling a class reload event:", e);
        // A failing listener is logged and the loop moves on to the next entry, unless fatal
        // plugin loading is configured, in which case the error is rethrown.
        if (PluginConfig.isFatalPluginLoading()) {
          RebelJarUtil.rethrow(e);
        }
      } finally {
        // This runs on every path, including the blocking return and a rethrow, so each
        // startListener call is paired with stopListener.
        handler.stopListener(this, entry);
      }
    }

    AbstractReloader.runningClasses.remove(clazz);
  }
}
