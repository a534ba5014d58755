/*
 * Holds weakly referenced unwrappers registered by subclasses and chains an object through each
 * live one in registration order.
 */
package org.zeroturnaround.javarebel.spring;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

// Static manager for bean unwrappers
public abstract class JrBeanWrapper {
  private static final List<WeakReference<JrBeanWrapper>> unwrappers = Collections.synchronizedList(new ArrayList<WeakReference<JrBeanWrapper>>());

  public static Object unwrap(Object obj) {
    synchronized(unwrappers) {
      for (Iterator<WeakReference<JrBeanWrapper>> iterator = unwrappers.iterator(); iterator.hasNext();) {
        JrBeanWrapper wrapper = iterator.next().get();
        if (wrapper == null) {
          // Collected unwrappers are removed during iteration, so the list's lock is held across
          // the whole loop.
          iterator.remove();
        } else {
          // Each unwrapper receives the previous one's output.
          obj = wrapper.doUnwrap(obj);
        }
      }
    }
    return obj;
  }

  protected static void register(JrBeanWrapper wrapper) {
    unwrappers.add(new WeakReference<JrBeanWrapper>(wrapper));
  }

  protected abstract Object doUnwrap(Object obj);

}
