/*
 * Set view that routes every operation to one of two backing sets, chosen by
 * GlassFishReloader.isReloading(): the temporary set during a reload and the original set
 * otherwise. After a reload, getMergedResult copies the original elements into the temporary set
 * and returns that set, so the merged order depends on the temporary set's own type.
 */
package org.zeroturnaround.jrebel.glassfish.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.zeroturnaround.jrebel.glassfish.GlassFishReloader;

public class OrderedSetProxy<T> implements Set<T> {

  private Set<T> wrappedOldInstance;
  
  private Set<T> mutableTemporary;
  
  public OrderedSetProxy(Set<T> wrappedOldInstance, Set<T> mutableTemporary) {
    this.wrappedOldInstance = wrappedOldInstance;
    this.mutableTemporary = mutableTemporary;
  }
  
  /**
   * The flag is checked on every call, so an iterator obtained before the flag changes keeps
   * walking the set it came from.
   */
  private Set<T> getCurrentSet() {
    if (GlassFishReloader.isReloading()) {
      return mutableTemporary;
    } else {
      return wrappedOldInstance;
    }
  }
  
  /**
   * Mutates mutableTemporary in place; repeating the call adds nothing new, because elements
   * already present are not added again.
   */
  public Set<T> getMergedResult() {
    mutableTemporary.addAll(wrappedOldInstance);
    return mutableTemporary;
  }

  public int size() {
    return getCurrentSet().size();
  }

  public boolean isEmpty() {
    return getCurrentSet().isEmpty();
  }

  public boolean contains(Object o) {
    return getCurrentSet().contains(o);
  }

  public Iterator<T> iterator() {
    return getCurrentSet().iterator();
  }

  public Object[] toArray() {
    return getCurrentSet().toArray();
  }

  public <T1> T1[] toArray(T1[] a) {
    return getCurrentSet().toArray(a);
  }

  public boolean add(T t) {
    return getCurrentSet().add(t);
  }

  public boolean remove(Object o) {
    return getCurrentSet().remove(o);
  }

  public boolean containsAll(Collection<?> c) {
    return getCurrentSet().containsAll(c);
  }

  public boolean addAll(Collection<? extends T> c) {
    return getCurrentSet().addAll(c);
  }

  public boolean retainAll(Collection<?> c) {
    return getCurrentSet().retainAll(c);
  }

  public boolean removeAll(Collection<?> c) {
    return getCurrentSet().removeAll(c);
  }

  public void clear() {
    getCurrentSet().clear();
  }
  
  public String toString() {
    return getCurrentSet().toString();
  }
}
