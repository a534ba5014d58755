/*
 * Records which classes reference members of one owner, each member keyed by a SymbolTable index
 * built from its name and descriptor. References go into a normal map or a special map, chosen by
 * MemberReference.isSpecial. Within this class each map serves as its own lock and is synchronized
 * around every access. Dependents are held in weak sets, so an unloaded referencing class drops
 * out without explicit removal.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

public class MemberReferences {

  /**
   * Both maps are package-visible because DependencyManager reads them directly while holding the
   * same monitor.
   */
  final Map<Integer, Collection<Class<?>>> normalRefs = new HashMap<>();
  final Map<Integer, Collection<Class<?>>> specialRefs = new HashMap<>();

  void addReference(Class<?> clazz, MemberReference memberReference) {
    Integer member = SymbolTable.getOrAddIndex(memberReference.getName(), memberReference.getDescriptor());
    Map<Integer, Collection<Class<?>>> collection = memberReference.isSpecial() ? specialRefs : normalRefs;
    synchronized (collection) {
      Collection<Class<?>> dependents = collection.computeIfAbsent(member, member2 -> {
        return Collections.newSetFromMap(new WeakHashMap<Class<?>, Boolean>(1));
      });
      dependents.add(clazz);
    }
  }

  /**
   * The symbol index is added if missing even for a lookup. The result is a copy, so callers can
   * iterate without holding the lock; an unknown member yields an empty list.
   */
  public Collection<Class<?>> getReferences(String fieldName, String fieldDesc, boolean special) {
    Integer member = SymbolTable.getOrAddIndex(fieldName, fieldDesc);
    Map<Integer, Collection<Class<?>>> collection = special ? specialRefs : normalRefs;
    synchronized (collection) {
      Collection<Class<?>> dependents = collection.get(member);
      return dependents != null ? new HashSet<>(dependents) : Collections.<Class<?>>emptyList();
    }
  }

  /**
   * Name "" with descriptor ";" is the pair DependencyManager.addNamedReference records for
   * whole-class references.
   */
  public Collection<Class<?>> getAllReferences() {
    return getReferences("", ";", false);
  }

  public Collection<Class<?>> getAllReferencingClasses() {
    Collection<Class<?>> set = new HashSet<>();
    synchronized (normalRefs) {
      for (Collection<Class<?>> refs : normalRefs.values()) {
        set.addAll(refs);
      }
    }
    synchronized (specialRefs) {
      for (Collection<Class<?>> refs : specialRefs.values()) {
        set.addAll(refs);
      }
    }
    return set;
  }

  /**
   * Locks this instance's map before the other's, then unions the dependents per index, creating a
   * weak set for each index not yet present. The other instance is only read.
   */
  void mergeFrom(MemberReferences other) {

    synchronized (normalRefs) {
      synchronized (other.normalRefs) {
        for (Map.Entry<Integer, Collection<Class<?>>> e : other.normalRefs.entrySet()) {
          Integer member = e.getKey();
          Collection<Class<?>> dependents = normalRefs.get(member);
          if (dependents == null) {
            dependents = Collections.newSetFromMap(new WeakHashMap<Class<?>, Boolean>(1));
            normalRefs.put(member, dependents);
          }
          dependents.addAll(e.getValue());
        }
      }
    }

    synchronized (specialRefs) {
      synchronized (other.specialRefs) {
        for (Map.Entry<Integer, Collection<Class<?>>> e : other.specialRefs.entrySet()) {
          Integer member = e.getKey();
          Collection<Class<?>> dependents = specialRefs.get(member);
          if (dependents == null) {
            dependents = Collections.newSetFromMap(new WeakHashMap<Class<?>, Boolean>(1));
            specialRefs.put(member, dependents);
          }
          dependents.addAll(e.getValue());
        }
      }
    }

  }
}
