/*
 * Acts as a Set that forwards every operation to one of two backing sets, chosen on each call by
 * GlassFishReloader.isReloading(). getMergedResult folds the old instance into the temporary set
 * and returns that temporary set.
 */
package org.zeroturnaround.jrebel.core.glassfish.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;

/**
 * Wraps the old instance and temporary field value.
 * As long as we are reloading, the temporary set will be returned.
 */
public class OrderedSetProxy<T> implements Set<T>{
  private Set<T> wrappedOldInstance;
  private Set<T> mutableTemporary;

  public OrderedSetProxy(Set<T> wrappedOldInstance, Set<T> mutableTemporary) {
    this.wrappedOldInstance = wrappedOldInstance;
    this.mutableTemporary = mutableTemporary;
  }

  /**
   * The flag is read on every call, so consecutive calls can hit different sets, and an iterator
   * taken during reloading keeps walking the temporary set even after reloading ends.
   */
  private Set<T> getCurrentSet() {
    if(GlassFishReloader.isReloading()) {
      return mutableTemporary;
    } else {
      return wrappedOldInstance;
    }
  }

  /**
   * Mutates mutableTemporary in place and ignores the reloading flag; elements already present are
   * kept only once, so a temporary {c} merged with an old {a, c} becomes a set holding c and a.
   */
  public Set<T> getMergedResult() {
    mutableTemporary.addAll(wrappedOldInstance);
    return mutableTemporary;
  }

  @Override
  public int size() {
    return getCurrentSet().size();
  }

  @Override
  public boolean isEmpty() {
    return getCurrentSet().isEmpty();
  }

  @Override
  public boolean contains(Object o) {
    return getCurrentSet().contains(o);
  }

  @Override
  public Iterator<T> iterator() {
    return getCurrentSet().iterator();
  }

  @Override
  public Object[] toArray() {
    return getCurrentSet().toArray();
  }

  @Override
  public <T1> T1[] toArray(T1[] a) {
    return getCurrentSet().toArray(a);
  }

  @Override
  public boolean add(T t) {
    return getCurrentSet().add(t);
  }

  @Override
  public boolean remove(Object o) {
    return getCurrentSet().remove(o);
  }

  @Override
  public boolean containsAll(Collection<?> c) {
    return getCurrentSet().containsAll(c);
  }

  @Override
  public boolean addAll(Collection<? extends T> c) {
    return getCurrentSet().addAll(c);
  }

  @Override
  public boolean retainAll(Collection<?> c) {
    return getCurrentSet().retainAll(c);
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    return getCurrentSet().removeAll(c);
  }

  @Override
  public void clear() {
    getCurrentSet().clear();
  }

  @Override
  public String toString() {
    return getCurrentSet().toString();
  }
}
