/*
 * Registers bytecode processors either for all classes or for one class name, and removes them one
 * at a time or by the class loader that defined them. Per-class lists are created on demand under
 * the map lock and never removed, so a class name that once had processors keeps a list, possibly
 * empty. Lists are copy-on-write, so readers can iterate them while processors are added or
 * removed.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Keeps global processors and per-class-name processors, each in its own CopyOnWriteArrayList.
 */
class ClassBytecodeProcessors
{

  private final List processors = new CopyOnWriteArrayList();
  /**
   * Maps a class name to a CopyOnWriteArrayList of processors registered for that name only.
   */
  private final Map processorsByClass = Collections.synchronizedMap(new HashMap(1));

  private ClassBytecodeProcessors()
  {
  }

  public List getProcessors()
  {
    // Returns the live list, so callers see later additions and removals.
    return processors;
  }

  public void addProcessor(ClassBytecodeProcessor processor)
  {
    processors.add(processor);
  }

  public List getProcessorsFor(String className)
  {
    // Returns null for a class name that never had a processor added.
    return getOrCreateProcessors(className, false);
  }

  public void addProcessorFor(String className, ClassBytecodeProcessor processor)
  {
    getOrCreateProcessors(className, true).add(processor);
  }

  private List getOrCreateProcessors(String className, boolean create)
  {
    synchronized (processorsByClass)
    {
      List list = (List)processorsByClass.get(className);
      if (list == null && create)
      {
        list = new CopyOnWriteArrayList();
        processorsByClass.put(className, list);
      }
      return list;
    }
  }

  public void removeProcessorsOf(ClassLoader loader)
  {
    // CopyOnWriteArrayList iterates a snapshot, so removing inside this loop does not throw
    // ConcurrentModificationException.
    for (ClassBytecodeProcessor processor : (List<ClassBytecodeProcessor>)processors)
    {
      if (loader.equals(processor.getClass().getClassLoader()))
      {
        processors.remove(processor);
      }
    }
    // Iterating a synchronized map's values requires holding its lock.
    synchronized (processorsByClass)
    {
      for (List list : (Collection<List>)processorsByClass.values())
      {
        for (ClassBytecodeProcessor processor : (List<ClassBytecodeProcessor>)list)
        {
          if (loader.equals(processor.getClass().getClassLoader()))
          {
            list.remove(processor);
          }
        }
      }
    }
  }

  public void removeProcessor(ClassBytecodeProcessor processor)
  {
    processors.remove(processor);
    synchronized (processorsByClass)
    {
      for (List list : (Collection<List>)processorsByClass.values())
      {
        list.remove(processor);
      }
    }
  }

  /**
   * The marker argument is not used; this constructor only forwards to the private one.
   */
  ClassBytecodeProcessors(AccessMarker2 marker)
  {
    this();
  }
}
