/*
 * Initializing the class registers up to two reload listeners. One looks up each reloaded class's
 * ObjectStreamClass inside a monitor keyed by OBJECT_STREAM_CACHE_KEY. The other is registered
 * only when the class named by REPOSITORY_ID_CLASS_NAME and its static field are found
 * reflectively; it is a CacheEvictionListener that removes reloaded classes from that static
 * cache. isClearObjectStreamClass reports whether the monitor is active, meaning such a lookup is
 * running.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * Registers class reload listeners that refresh serialization related caches.
 */
public class ObjectStreamCacheHandler {
    static final CoreLogger LOG = CoreLogger.getInstance("Core");
    /**
     * Built from this class's identity string plus a fixed suffix.
     */
    static final String OBJECT_STREAM_CACHE_KEY =
        RebelUtils.identityToString(ObjectStreamCacheHandler.class)
        + "ObjectStreamCache";

    static {
        // Both registrations run once, when this class is first initialized.
        registerEventListener();
        registerCacheListener();
    }

    private static void registerEventListener() {
        ReloaderFactory.getInstance().addClassReloadListener(new ObjectStreamCacheListener());
    }

    public static boolean isClearObjectStreamClass() {
        return MonitorUtil.isActive(OBJECT_STREAM_CACHE_KEY);
    }

    /**
     * A missing class or field is logged at info and ends registration quietly; only failures
     * while reading the field are logged as errors.
     */
    private static void registerCacheListener() {
        Class repositoryId;
        try {
            repositoryId = Class.forName(REPOSITORY_ID_CLASS_NAME);
        } catch (ClassNotFoundException e) {
            LOG.info("Not found: {}", REPOSITORY_ID_CLASS_NAME);

            return;
        }

        Field cache;
        try {
            cache = repositoryId.getDeclaredField(CLASS_TO_REP_STR_FIELD);
        } catch (NoSuchFieldException e) {
            LOG.info("Not found: {}.{}", REPOSITORY_ID_CLASS_NAME, CLASS_TO_REP_STR_FIELD);

            return;
        }

        try {
            cache.setAccessible(true);

            // A null target reads the field as static.
            Object cacheObject = cache.get(null);

            // The listener holds the object read from the field, so its evictions act on that same
            // cache.
            ReloaderFactory.getInstance().addClassReloadListener(
                new CacheEvictionListener(cacheObject));
        } catch (Exception e) {
            LOG.error(null, e);
        }
    }

    /** Class that holds the static repository id cache. */
    private static final String REPOSITORY_ID_CLASS_NAME =
        "com.sun.corba.se.impl.util.RepositoryId";

    /** Name of the static cache field. */
    private static final String CLASS_TO_REP_STR_FIELD =
        "classToRepStr";
}
