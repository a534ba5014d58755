/*
 * Hands a versioned instance to the CacheManager singleton's register method and does nothing
 * more.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.reload.CacheManager;

public class ClearCacheRegistrar {
  public static void registerJaveleonClearCache(VersionedObject instance) {
    CacheManager.getInstance().register(instance);
  }
}
