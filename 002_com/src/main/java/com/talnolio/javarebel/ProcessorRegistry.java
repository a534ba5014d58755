/*
 * Stores processors for one scope: an unnamed list applied to every class, and lists keyed by
 * slashed class name. Names starting with '*' are also indexed in wildcards by their last segment.
 * getByName uses that index to append suffix matches after the exact ones. Removal goes by
 * processor or by the loader of the processor's class.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

class ProcessorRegistry {
  private final List<ClassBytecodeProcessor> unnamed = new CopyOnWriteArrayList<ClassBytecodeProcessor>();

  /**
   * Keys are slashed names or '*' patterns; BytecodeProcessorRegistry.getRegisteredClassNames
   * reads it directly.
   */
  final Map<String,List<ClassBytecodeProcessor>> byName = new ConcurrentHashMap<String,List<ClassBytecodeProcessor>>(1);
  /**
   * Maps a last name segment to the '*' patterns indexed under it.
   */
  private final Map<String,List<String>> wildcards = new ConcurrentHashMap<String,List<String>>(1);

  ProcessorRegistry() {
  }

  public List<ClassBytecodeProcessor> getUnnamed() {
    return unnamed;
  }

  public void addUnnamed(ClassBytecodeProcessor cbp) {
    unnamed.add(cbp);
  }

  /**
   * Exact matches go first, then wildcards.
   */
  public List<ClassBytecodeProcessor> getByName(String dottedClassName) {
    List<ClassBytecodeProcessor> exact = lookup(byName, dottedClassName, false);
    // If no wildcards are in use, skip this.
    if (!wildcards.isEmpty()) {
      int ix = dottedClassName.lastIndexOf('/');
      String last = ix != -1 ? dottedClassName.substring(ix + 1) : dottedClassName;
      List<String> wildcardPatterns = lookup(wildcards, last, false);
      if (wildcardPatterns != null) {
        List<ClassBytecodeProcessor> result = new ArrayList<ClassBytecodeProcessor>();
        // exact match first
        if (exact != null) {
          result.addAll(exact);
        }
        for (String ptrn : wildcardPatterns) {
          // Not *actually* a wildcard: plain old endsWith.
          if (dottedClassName.endsWith(ptrn.substring(1))) {
            List<ClassBytecodeProcessor> list = lookup(byName, ptrn, false);
            if (list != null) {
              result.addAll(list);
            }
          }
        }
        return result;
      }
    }
    // no wildcards to consider
    return exact;
  }

  /**
   * A name starting with '*' is also indexed by its last segment for suffix matching.
   */
  public void addByName(String ClassName, ClassBytecodeProcessor cbp) {
    lookup(byName, ClassName, true).add(cbp);

    if (ClassName.startsWith("*")) {
      int ix = ClassName.lastIndexOf('/');
      // Without a '/', only the leading '*' is dropped, so "*Foo" is indexed under "Foo".
      String last = ix != -1 ? ClassName.substring(ix + 1) : ClassName.substring(1);
      lookup(wildcards, last, true).add(ClassName);
    }
  }

  private <T> List<T> lookup(Map<String,List<T>> map, String key, boolean create) {
    if (create) {
      // computeIfAbsent creates the list atomically, so concurrent adds for one name share it.
      return map.computeIfAbsent(key, k -> new CopyOnWriteArrayList<T>());
    }
    return map.get(key);
  }

  public void removeLoader(ClassLoader cl) {
    for (ClassBytecodeProcessor cbp : unnamed) {
      if (cl.equals(cbp.getClass().getClassLoader())) {
        unnamed.remove(cbp);
      }
    }
    for (List<ClassBytecodeProcessor> list : byName.values()) {
      for (ClassBytecodeProcessor cbp : list) {
        if (cl.equals(cbp.getClass().getClassLoader())) {
          list.remove(cbp);
        }
      }
    }
  }

  /**
   * removeAll with a singleton drops every duplicate registration; entries in wildcards stay.
   */
  public void removeProcessor(ClassBytecodeProcessor cbp) {
    Set<ClassBytecodeProcessor> singleton = Collections.singleton(cbp);
    unnamed.removeAll(singleton);
    for (List<ClassBytecodeProcessor> list : byName.values()) {
      list.removeAll(singleton);
    }
  }
}
