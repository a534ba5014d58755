/*
 * Wraps a JDI EventSet as a read-only collection whose contents are the events as returned by the
 * VM's eventManager().handleEvents, not the raw set. The constructor records the event thread,
 * builds a JRSuspendStrategy for this set, and then runs handleEvents with that strategy.
 * Iterators wrap each event through JREventWrapper, resume goes through the suspend strategy, and
 * several failures are handed to ExceptionFilter.processException, whose result is returned.
 * Mutating collection methods log a warning and then throw UnsupportedOperationException.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.event.VMStartEvent;
import com.talnolio.jdi.JRMirror;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;
import com.talnolio.jdi.util.JRSuspendStrategy;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Wrapper for {@link EventSet}
 */
public class JREventSet extends JRMirror implements EventSet {

  private static final Logger log = Logger.getLogger("eventset");

  /**
   * Events that handleEvents kept or produced. size, isEmpty, contains and iteration read this
   * list rather than the underlying set.
   */
  private final List<Event> events;
  private final JRSuspendStrategy suspendStrategy;
  private final ThreadReference eventThread;

  public JREventSet(JRVirtualMachine vm, EventSet underlying) {
    super(vm, underlying);
    this.eventThread = getEventThread(underlying);
    // The strategy receives this before events is assigned, so anything it does with this set
    // during construction or inside handleEvents sees events still null.
    this.suspendStrategy = new JRSuspendStrategy(this, underlying);
    this.events = vm.eventManager().handleEvents(suspendStrategy, getEvents(underlying));
  }

  /**
   * Returns the thread of the first event whose type is one of the five checked here, skipping
   * events of other types. It returns null when no event carries a thread, for example an empty
   * set.
   */
  private ThreadReference getEventThread(EventSet underlying) {
    EventIterator it = underlying.eventIterator();
    while (it.hasNext()) {
      Event e = it.nextEvent();
      if (e instanceof ClassPrepareEvent) return ((ClassPrepareEvent) e).thread();
      if (e instanceof LocatableEvent) return ((LocatableEvent) e).thread();
      if (e instanceof ThreadDeathEvent) return ((ThreadDeathEvent) e).thread();
      if (e instanceof ThreadStartEvent) return ((ThreadStartEvent) e).thread();
      if (e instanceof VMStartEvent) return ((VMStartEvent) e).thread();
    }
    return null; // no thread
  }

  private static List<Event> getEvents(EventSet eventSet) {
    final List<Event> result = new ArrayList<Event>();
    for (EventIterator it = eventSet.eventIterator(); it.hasNext();) {
      result.add(it.nextEvent());
    }
    return result;
  }

  public ThreadReference getEventThread() {
    return eventThread;
  }

  @Override
  protected EventSet underlying() {
    return (EventSet)super.underlying();
  }

  @Override
  public EventIterator eventIterator() {
    try {
      // Iterates the processed list, not the underlying set, and wraps the iterator as a whole.
      return JREventWrapper.wrap(jrVirtualMachine(), new EventIt(events.iterator()));
    }
    catch (Throwable thr) {
      return (EventIterator)ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * Adapts a plain Iterator to EventIterator. next and nextEvent advance the same cursor, so
   * mixing them skips no events.
   */
  private static class EventIt implements EventIterator {
    final Iterator<Event> it;
    EventIt(Iterator<Event> it) {
      this.it = it;
    }
    @Override
    public boolean hasNext() {
      return it.hasNext();
    }
    @Override
    public Event next() {
      return it.next();
    }
    @Override
    public Event nextEvent() {
      return it.next();
    }
    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  @Override
  public void resume() {
    // The VM is told the thread state changed before the strategy resumes, matching the order used
    // by the thread wrapper's invalidate.
    jrVirtualMachine().threadStateChanged();
    try {
      suspendStrategy.onResume();
    }
    catch (Throwable thr) {
      log.error(thr);
      ExceptionFilter.processException(this, thr);
    }
  }

  @Override
  public int suspendPolicy() {
    try {
      return underlying().suspendPolicy();
    }
    catch (Throwable thr) {
      // The filter's result is unboxed as an Integer, so it must return one for this call.
      return ((Integer) ExceptionFilter.processException(this, thr)).intValue();
    }
  }

  @Override
  public int size() {
    return events.size();
  }

  @Override
  public boolean isEmpty() {
    return events.isEmpty();
  }

  @Override
  public boolean contains(Object o) {
    // Iterators wrap events on the way out, so a wrapped argument is unwrapped first so that it is
    // compared with the stored form.
    if (o instanceof JREvent) {
      o = JREventWrapper.unwrap(o);
    }
    return events.contains(o);
  }

  @Override
  public Iterator<Event> iterator() {
    try {
      final Iterator<Event> it = events.iterator();
      if (it == null) {
        return null;
      } else {
        return new Iterator<Event>() {
          @Override
          public boolean hasNext() {
            return it.hasNext();
          }
          @Override
          public Event next() {
            return JREventWrapper.wrap(jrVirtualMachine(), it.next());
          }
          @Override
          public void remove() {
            // Removal is passed to the list's own iterator, so whether it succeeds depends on the
            // list handleEvents returned, unlike remove(Object), which always throws.
            it.remove();
          }
        };
      }
    }
    catch (Throwable thr) {
      return (Iterator<Event>) ExceptionFilter.processException(this, thr);
    }
  }

  @Override
  public Object[] toArray() {
    final Object[] objects = events.toArray();
    // Unlike iterator(), which wraps, this returns the stored events passed through
    // unwrapEventObjects, and null if that returns null.
    final Collection<Object> unwrapped = JREventWrapper.unwrapEventObjects(Arrays.asList(objects));
    return unwrapped == null ? null : unwrapped.toArray();
  }

  @Override
  public <T> T[] toArray(T[] a) {
    ExceptionFilter.warning(this, "Called toArray()");
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean add(Event o) {
    ExceptionFilter.warning(this, "Called add(Event)");
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean remove(Object o) {
    ExceptionFilter.warning(this, "Called remove(Object)");
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean containsAll(Collection<?> c) {
    ExceptionFilter.warning(this, "Called containsAll(Collection)");
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addAll(Collection<? extends Event> c) {
    ExceptionFilter.warning(this, "Called addAll(Collection)");
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean retainAll(Collection<?> c) {
    ExceptionFilter.warning(this, "Called retainAll(Collection)");
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    ExceptionFilter.warning(this, "Called removeAll(Collection)");
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    ExceptionFilter.warning(this, "Called clear()");
    throw new UnsupportedOperationException();
  }

}
