/*
 * Holds processors that apply to every class and, separately, lists keyed by class name. All lists
 * are copy-on-write, so callers iterate a snapshot while others add or remove, and removeLoader
 * can remove inside its own loops. getProcessorsFor returns null for a name never registered,
 * while addProcessorFor creates the list. Removal empties lists but leaves their keys in the map.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

class ProcessorList {
  private final List<ClassBytecodeProcessor> loaderProcessors = new CopyOnWriteArrayList<ClassBytecodeProcessor>();
  /**
   * Package-visible, and handed out live by the registry's getIntegrationProcessors; steps that
   * must happen together lock the map itself.
   */
  final Map<String, List<ClassBytecodeProcessor>> processorsByClass = Collections.synchronizedMap(new HashMap<String, List<ClassBytecodeProcessor>>(1));

  public List<ClassBytecodeProcessor> getLoaderProcessors() {
    return loaderProcessors;
  }

  public void addLoaderProcessor(ClassBytecodeProcessor processor) {
    loaderProcessors.add(processor);
  }

  public List<ClassBytecodeProcessor> getProcessorsFor(String classname) {
    return getOrCreateList(classname, false);
  }

  public void addProcessorFor(String classname, ClassBytecodeProcessor processor) {
    getOrCreateList(classname, true).add(processor);
  }

  /**
   * Lookup and creation happen under one lock, so concurrent adders for a name share a single
   * list.
   */
  private List<ClassBytecodeProcessor> getOrCreateList(String className, boolean create) {
    List<ClassBytecodeProcessor> list;

    synchronized (processorsByClass) {
      list = processorsByClass.get(className);
      if (list == null && create) {
        list = new CopyOnWriteArrayList<ClassBytecodeProcessor>();
        processorsByClass.put(className, list);
      }

      return list;
    }
  }

  public void removeLoader(ClassLoader classLoader) {
    for (ClassBytecodeProcessor processor : loaderProcessors) {
      if (classLoader.equals(processor.getClass().getClassLoader())) {
        loaderProcessors.remove(processor);
      }
    }

    synchronized (processorsByClass) {
      for (List<ClassBytecodeProcessor> list : processorsByClass.values()) {
        for (ClassBytecodeProcessor processor : list) {
          if (classLoader.equals(processor.getClass().getClassLoader())) {
            list.remove(processor);
          }
        }
      }
    }
  }

  /**
   * Removes every occurrence, matched by equals, from the loader-wide list and from all per-class
   * lists.
   */
  public void removeProcessor(ClassBytecodeProcessor processor) {
    loaderProcessors.removeAll(Collections.singleton(processor));

    synchronized (processorsByClass) {
      for (List<ClassBytecodeProcessor> list : processorsByClass.values()) {
        list.removeAll(Collections.singleton(processor));
      }
    }
  }
}
