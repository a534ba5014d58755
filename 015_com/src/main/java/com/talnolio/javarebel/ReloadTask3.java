package com.talnolio.javarebel;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Runs the reload listeners of one class for SDKReloaderImpl. The listener list is a private copy.
 * When a running listener blocks lower priorities, the held-back listener goes back to the head of
 * the list and the task waits in the thread's ReloadContext2; a later run() resumes from there.
 */
class ReloadTask3 implements Runnable {

  final Class<?> reloadClass;
  private final LinkedList<ListenerEntry> listeners;
  private final ReloadContext2 context;

  ReloadTask3(Class<?> reloadClass, Collection<ListenerEntry> listeners, ReloadContext2 context) {
    this.reloadClass = reloadClass;
    this.listeners = new LinkedList<ListenerEntry>(listeners);
    this.context = context;
  }

  @Override
  public void run() {
    Set<Class<?>> reloading = SDKReloaderImpl.reloadingClasses.get();
    reloading.add(reloadClass);
    try {
      while (!listeners.isEmpty()) {
        ListenerEntry entry = listeners.removeFirst();
        ClassEventListener listener = entry.getListener();
        // the listener has been garbage collected
        if (listener == null) {
          SDKReloaderImpl.removeListenerEverywhere(entry);
          continue;
        }

        context.startListener(this, entry);
        try {
          if (context.isBlocked(entry.getPriority())) {
            listeners.addFirst(entry);
            context.deferReload(this);
            if (SDKReloaderImpl.log.isTraceEnabled()) {
              SDKReloaderImpl.log.trace("Block reload event for class '{}' for listener '{}' priority '{}'.",
                  reloadClass.getName(), MiscUtil.dumpToString(listener), entry.getPriority());
            }
            return;
          }
          listener.onClassEvent(ClassEventListener.EVENT_RELOADED, reloadClass);
        } catch (Throwable e) {
          SDKReloaderImpl.log.errorEcho("An error occured in " + MiscUtil.dumpToString(listener) + " a "
              + RebelConfig.getImplementationTitle2() + " plugin while handling a class reload event", e);
        } finally {
          context.stopListener(this, entry);
        }
      }
    } finally {
      reloading.remove(reloadClass);
    }
  }
}
