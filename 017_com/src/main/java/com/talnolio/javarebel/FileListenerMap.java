package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Map;

/**
 * A map from a key to every value recorded for it. The values of a key are kept in a collection
 * of the class given to create, held in the given backing map.
 */
public class FileListenerMap {
  private final Map map;
  private final Class collectionClass;

  private FileListenerMap(Map map, Class collectionClass) {
    this.map = map;
    this.collectionClass = collectionClass;
  }

  public static FileListenerMap create(Map map, Class collectionClass) {
    return new FileListenerMap(map, collectionClass);
  }

  public synchronized void put(Object key, Object value) {
    Collection values = (Collection) map.get(key);
    if (values == null) {
      try {
        values = (Collection) collectionClass.newInstance();
      } catch (Exception e) {
        throw RebelJarUtil.rethrow(e);
      }
      map.put(key, values);
    }
    values.add(value);
  }

  /**
   * @return the values recorded for the key, or null when there are none
   */
  public synchronized Collection getAll(Object key) {
    return (Collection) map.get(key);
  }
}
