/*
 * Keeps, per thread, a reference count for each class name and loader pair under instrumentation.
 * enter adds one, exit removes one and drops the entry when it reaches zero, and isInstrumenting
 * reports whether a pair has an entry. Since the map is thread local, one thread never sees
 * another thread's active instruments.
 */
package com.talnolio.javarebel;

import java.util.Map;

public class InstrumentTracker {

    private final ThreadLocal activeInstruments = new OwnerThreadLocal(this);

    /**
     * enclosed instrumentation is performed separately since it may take
     * place in different classloaders. we thus track the state of active instruments.
     */
    public void enter(final String cname, final ClassLoader loader) {
      InstrumentKey key = makeKey(cname, loader);
      RefCounter c = (RefCounter) ((Map)activeInstruments.get()).get(key);
      if (c == null) {
        ((Map)activeInstruments.get()).put(key, new RefCounter(1));
      } else {
        c.increment();
      }
    }

    /**
     * Requires a matching earlier enter on the same thread for the same name and loader.
     */
    public void exit(String enclosingClassName, ClassLoader loader) {
       InstrumentKey key = makeKey(enclosingClassName, loader);
       RefCounter c = (RefCounter) ((Map)activeInstruments.get()).get(key);
       c.decrement();
       if (c.intValue() == 0) {
         ((Map)activeInstruments.get()).remove(key);
       }
    }

    public boolean isInstrumenting(String className, ClassLoader loader) {
      InstrumentKey key = makeKey(className, loader);
      Object c = ((Map)activeInstruments.get()).get(key);
      return (c != null);
    }

    private static InstrumentKey makeKey(final String cname, final ClassLoader loader) {
      return new InstrumentKey(cname, loader);
    }
  }
