/*
 * Keeps bytecode processors in two groups: a global list and per-class-name lists made on first
 * add. Both use copy-on-write lists, so callers can iterate while others add or remove. The lock
 * in getList keeps two callers from making separate lists for one name. removeProcessor takes a
 * processor out of the global list and out of every per-class list.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

class ClassBytecodeRegistry {

  private final List processors = new CopyOnWriteArrayList();
  private final Map processorsByClass =
    Collections.synchronizedMap(new HashMap(1));


  private ClassBytecodeRegistry() { }

  public List getProcessors() {
    return processors;
  }

  public void addProcessor(ClassBytecodeProcessor p) {
    processors.add(p);
  }

  /**
   * Returns null, not an empty list, when nothing was ever added for the name. Lists are never
   * dropped, so a name whose processors were all removed gives an empty list.
   */
  public List getProcessors(String className) {
    return getList(className, false);
  }

  public void addProcessor(String className, ClassBytecodeProcessor p) {
    getList(className, true).add(p);
  }

  private List getList(String className, boolean create) {
    synchronized (processorsByClass) {
      List l = (List) processorsByClass.get(className);
      if (l == null && create) {
        l = new CopyOnWriteArrayList();
        processorsByClass.put(className, l);
      }
      return l;
    }
  }

  public void removeProcessor(ClassBytecodeProcessor p) {
    processors.remove(p);
    synchronized (processorsByClass) {
      for (Iterator it = processorsByClass.values().iterator(); it.hasNext(); ) {
        List v = (List) it.next();
        v.remove(p);
      }
    }
  }

  ClassBytecodeRegistry(MainClassBuilder marker) {
    this();
  }

}
