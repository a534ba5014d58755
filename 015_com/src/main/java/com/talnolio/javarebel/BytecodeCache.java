package com.talnolio.javarebel;

/**
 * File-backed store of instrumented class bytes, addressed by integer keys.
 */
class BytecodeCache {

  private BytecodeCache() {} // hide

  private static final FileBackedCache cache = FileBackedCache.create("retr", "retr.tmp");

  static {
    // After a failed creation, store returns -1 and load returns null without logging again.
    if(cache == null) {
      RetransformCache.LOG.warn("Creation of bytecode cache failed, class retransformation may fail.");
    }
  }

  public static int store(byte[] classCode) {
    if(cache == null) {
      return -1; // don't make noise here
    }
    return cache.store(classCode);
  }

  public static byte[] load(int cacheKey) {
    if(cache == null) {
      return null; // don't make noise here
    }

    return cache.load(cacheKey);
  }
}
