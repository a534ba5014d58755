package com.talnolio.javarebel;

/**
 * Registers objects with the cache clear manager.
 *
 */
public class CacheRegistration {

    /**
     * Delegates registration to the shared CacheClearManager instance.
     */
    public static void registerJaveleonClearCache(Reloadable obj) {
        CacheClearManager.getInstance().register(obj);
    }
}
