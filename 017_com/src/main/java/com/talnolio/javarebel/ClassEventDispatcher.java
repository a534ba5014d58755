/*
 * Delivers a reload event for one class to a snapshot of listener entries, one at a time in list
 * order. While this runs, the class is marked in AbstractReloader's running set. The BlockState
 * handler is told about each entry and can halt delivery by priority. The halted entry goes back
 * to the front of the list, so a later dispatch call on the same dispatcher starts again from it.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.LinkedList;

import org.zeroturnaround.javarebel.ClassEventListener;

class ClassEventDispatcher
{
  final Class targetClass;
  final LinkedList listeners;
  final BlockState handler;
  
  ClassEventDispatcher(Class targetClass, Collection listeners, BlockState handler)
  {
    this.targetClass = targetClass;
    // Copies the given collection, so entries removed during dispatch leave the caller's
    // collection untouched.
    this.listeners = new LinkedList(listeners);
    this.handler = handler;
  }
  
  void dispatch() {
    AbstractReloader.getRunningListeners().add(this.targetClass);
    while (!this.listeners.isEmpty()) {
      ListenerEntry entry = (ListenerEntry)this.listeners.removeFirst();
      ClassEventListener listener = entry.getListener();
      if (listener != null) {
        try
        {
          this.handler.addEntry(this, entry);
          
          // When the handler blocks this priority, the entry is re-queued at the head and the
          // dispatcher is handed to lockFor. The class then leaves the running set before
          // returning, and the finally block still calls unblockEvents for this entry.
          if (this.handler.isBlocked(ListenerEntry.priorityOf(entry))) {
            this.listeners.addFirst(entry);
            this.handler.lockFor(this);
            AbstractReloader.getRunningListeners().remove(this.targetClass);
            if (AbstractReloader.getLogger().isTraceEnabled()) {
              AbstractReloader.getLogger().trace("Block reload event for class '{}' for listener '{}' priority '{}'.", new Object[] { this.targetClass.getName(), RebelJarUtil.dumpToString(listener), Integer.valueOf(ListenerEntry.priorityOf(entry)) });
            }
            return;
          }
          
          if (AbstractReloader.getLogger().isTraceEnabled()) {
            AbstractReloader.getLogger().trace("Run ClassEventListener.EVENT_RELOADED for class '{}' for listener '{}' priority '{}'.", new Object[] { this.targetClass.getName(), RebelJarUtil.dumpToString(listener), Integer.valueOf(ListenerEntry.priorityOf(entry)) });
          }
          
          listener.onClassEvent(1, this.targetClass);
          if (AbstractReloader.getLogger().isTraceEnabled()) {
            AbstractReloader.getLogger().trace("Completed ClassEventListener.EVENT_RELOADED for class '{}' for listener '{}' priority '{}'.", new Object[] { this.targetClass.getName(), RebelJarUtil.dumpToString(listener), Integer.valueOf(ListenerEntry.priorityOf(entry)) });
          }
        } catch (Throwable t) {
          // A listener failure is logged and delivery continues with the next entry. When fatal
          // plugin loading is configured, the throwable is rethrown instead.
          AbstractReloader.getLogger().errorEcho("An error occured in " + RebelJarUtil.dumpToString(listener) + " a " + PluginConfig.getImplementationTitle() + " plugin while handling a class reload event:", t);
          
          if (PluginConfig.isFatalPluginLoading()) {
            RebelJarUtil.rethrow(t);
          }
        }
        finally {
          this.handler.unblockEvents(this, entry);
        }
      } else {
        // the listener is gone, drop its entry
        AbstractReloader.removeEntry(entry);
      }
    }
    
    AbstractReloader.getRunningListeners().remove(this.targetClass);
  }
}
