/*
 * Static wrapper around one PersistentByteStore opened when the class loads; if opening yields
 * null it logs a warning once, put returns -1 and get returns null.
 */
package com.talnolio.javarebel;

class BytecodeCache {
  private BytecodeCache() {
  }
  
  private static final PersistentByteStore cache = PersistentByteStore.open("retr", "retr.tmp");

  static {
    if (cache == null)
      ReTransformCache.log.warn("Creation of bytecode cache failed, class retransformation may fail.");
  }

  public static int put(byte[] bytes)
  {
    if (cache == null) {
      return -1;
    }

    return cache.put(bytes);
  }

  public static byte[] get(int id) {
    if (cache == null) {
      return null;
    }

    return cache.get(id);
  }
}
