package com.talnolio.jdi.event;

import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.JRWrapperProxy;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Wraps events for the IDE: their threads, locations and values are wrapped, and their request is
 * the IDE's own request, also where the event came from a request made for a reloaded class.
 */
public final class JREventWrapper {

  private JREventWrapper() {
  }

  public static Event wrap(JRVirtualMachine vm, Event event) {
    if (event == null || event instanceof JREvent) {
      return event;
    }
    return (Event) JRWrapperProxy.expose(vm, null, event, JREvent.class);
  }

  public static EventIterator wrap(final JRVirtualMachine vm, final EventIterator it) {
    return new EventIterator() {
      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      public Event next() {
        return wrap(vm, it.next());
      }

      @Override
      public Event nextEvent() {
        return wrap(vm, it.nextEvent());
      }

      @Override
      public void remove() {
        it.remove();
      }
    };
  }

  public static Object unwrap(Object event) {
    return JRWrapper.unwrap(event);
  }

  public static Collection<Object> unwrapEventObjects(Collection<Object> events) {
    if (events == null) {
      return null;
    }
    Collection<Object> result = new ArrayList<Object>(events.size());
    for (Object e : events) {
      result.add(unwrap(e));
    }
    return result;
  }
}
