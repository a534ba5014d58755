package com.talnolio.jdi.exceptionfilter;

import com.talnolio.jdi.util.log.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the IDE's listeners what happens to the debugger integration of a debug session.
 */
public final class StaticNotifier {

  private static final Logger log = Logger.getLogger("notifier");

  public enum Event {
    /** Params: the JRVirtualMachine. */
    ATTACHED,
    /** Params: the unwrapped VirtualMachine and the Throwable; the integration is off for it. */
    CANT_ATTACH
  }

  public interface Listener {
    void onDebuggerIntegrationEvent(Event e, Object... params);
  }

  private static final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

  private StaticNotifier() {
  }

  public static void addListener(Listener listener) {
    listeners.add(listener);
  }

  /**
   * A listener that fails is logged and the others are still told.
   */
  public static void notify(Event e, Object... params) {
    for (Listener l : listeners) {
      try {
        l.onDebuggerIntegrationEvent(e, params);
      }
      catch (Throwable t) {
        log.error(t);
      }
    }
  }
}
