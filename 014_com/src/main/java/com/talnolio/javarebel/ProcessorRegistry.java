/*
 * Holds processors that run for every class plus lists of processors keyed by class name. Removal
 * works by instance or by the loader that defined a processor's class. All lists are
 * copy-on-write, so callers can iterate a returned list while it changes.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

class ProcessorRegistry {

  private final List<ClassBytecodeProcessor> globalProcessors = new CopyOnWriteArrayList<ClassBytecodeProcessor>();

  private final Map<String, List<ClassBytecodeProcessor>> namedProcessors =
      Collections.synchronizedMap(new HashMap<String, List<ClassBytecodeProcessor>>(1));

  public List<ClassBytecodeProcessor> getGlobalProcessors() {
    return globalProcessors;
  }

  public void addGlobalProcessor(ClassBytecodeProcessor proc) {
    globalProcessors.add(proc);
  }

  /**
   * Returns null, not an empty list, for a name never registered, and never creates an entry, so
   * lookups of unknown classes leave the map unchanged.
   */
  public List<ClassBytecodeProcessor> getProcessors(String className) {
    return getOrCreateList(className, false);
  }

  public void addProcessorFor(String className, ClassBytecodeProcessor proc) {
    List<ClassBytecodeProcessor> procs = getOrCreateList(className, true);
    procs.add(proc);
  }

  /**
   * The lock makes get-then-put one step, so two adds for the same new name share one list.
   */
  private List<ClassBytecodeProcessor> getOrCreateList(String className, boolean create) {
    synchronized (namedProcessors) {
      List<ClassBytecodeProcessor> procs = namedProcessors.get(className);
      if (procs == null && create) {
        procs = new CopyOnWriteArrayList<ClassBytecodeProcessor>();
        namedProcessors.put(className, procs);
      }
      return procs;
    }
  }

  /**
   * A processor is removed when its class was defined by classLoader. Lists left empty stay in the
   * map.
   */
  public void removeByLoader(ClassLoader classLoader) {
    Iterator it = globalProcessors.iterator();
    while (it.hasNext()) {
      ClassBytecodeProcessor proc = (ClassBytecodeProcessor)it.next();
      if (classLoader.equals(proc.getClass().getClassLoader())) {
        globalProcessors.remove(proc);
      }
    }

    // The map's lock is held while iterating its values, as a synchronized map requires.
    synchronized (namedProcessors) {
      it = namedProcessors.values().iterator();
      while (it.hasNext()) {
        List<ClassBytecodeProcessor> procs = (List)it.next();
        Iterator it2 = procs.iterator();
        while (it2.hasNext()) {
          ClassBytecodeProcessor proc = (ClassBytecodeProcessor)it2.next();
          if (classLoader.equals(proc.getClass().getClassLoader())) {
            procs.remove(proc);
          }
        }
      }
    }
  }

  public void removeProcessor(ClassBytecodeProcessor proc) {
    globalProcessors.remove(proc);

    synchronized (namedProcessors) {
      Iterator it = namedProcessors.values().iterator();
      while (it.hasNext()) {
        List procs = (List)it.next();
        procs.remove(proc);
      }
    }
  }

}
