package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collection helpers of the agent, in the form of java.util.Collections: synchronized,
 * unmodifiable, empty and single-element views, map-backed sets, sorting and search.
 */
public final class CollectionUtil {

  private CollectionUtil() {}

  public static <K, V> Map<K, V> synchronizedMap(Map<K, V> map) {
    return Collections.synchronizedMap(map);
  }

  public static <T> Set<T> synchronizedSet(Set<T> set) {
    return Collections.synchronizedSet(set);
  }

  public static <T> List<T> synchronizedList(List<T> list) {
    return Collections.synchronizedList(list);
  }

  public static <T> List<T> unmodifiableList(List<? extends T> list) {
    return Collections.unmodifiableList(list);
  }

  /**
   * A set view of the (empty) map's keys; the map's values only ever hold Boolean.TRUE.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static <E> Set<E> newSetFromMap(Map<E, ?> map) {
    return Collections.newSetFromMap((Map<E, Boolean>) (Map) map);
  }

  public static <T> Set<T> emptySet() {
    return Collections.emptySet();
  }

  public static <T> List<T> emptyList() {
    return Collections.emptyList();
  }

  public static <T> Set<T> singleton(T o) {
    return Collections.singleton(o);
  }

  public static <T> Set<T> singletonSet(T o) {
    return Collections.singleton(o);
  }

  /**
   * A modifiable copy, so callers can iterate it without holding the lock of the original.
   */
  public static <T> Set<T> copyOf(Set<? extends T> set) {
    return new HashSet<T>(set);
  }

  @SafeVarargs
  public static <T> List<T> asList(T... a) {
    return Arrays.asList(a);
  }

  public static <T> Comparator<T> reverseOrder(Comparator<T> cmp) {
    return Collections.reverseOrder(cmp);
  }

  public static <T extends Comparable<? super T>> void sort(List<T> list) {
    Collections.sort(list);
  }

  public static <T> void sort(List<T> list, Comparator<? super T> c) {
    Collections.sort(list, c);
  }

  public static <T> int binarySearch(List<? extends T> list, T key, Comparator<? super T> c) {
    return Collections.binarySearch(list, key, c);
  }

  /**
   * The class itself with all its superclasses and interfaces, Object left out.
   */
  public static Set<Class<?>> supertypesOf(Class<?> cls) {
    Set<Class<?>> types = new HashSet<Class<?>>();
    addSupertypes(cls, types);
    return types;
  }

  private static void addSupertypes(Class<?> cls, Set<Class<?>> types) {
    if (cls == null || cls == Object.class || !types.add(cls)) {
      return;
    }
    addSupertypes(cls.getSuperclass(), types);
    for (Class<?> iface : cls.getInterfaces()) {
      addSupertypes(iface, types);
    }
  }

  /**
   * Returns o unchanged, or throws ClassCastException when it is not null and not of the given
   * type.
   */
  public static <E> E checkedValue(E o, Class<E> type) {
    if (o != null && !type.isInstance(o)) {
      throw new ClassCastException("Attempt to insert " + o.getClass() + " element into collection with element type " + type);
    }
    return o;
  }
}
