/*
 * Keeps one defined copy of a hidden class per MarkerContext, each defined from the latest class
 * bytes against the current version of the host class. The constructor puts the given hidden class
 * in the cache under the host's module. getOrDefine defines any missing entry. While doing so it
 * registers itself in HiddenClassTransformer's thread-local context, so the transform and
 * registration of that definition reuse this cache.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.VersionFacade;
import com.talnolio.reload.MarkerContext;
import com.talnolio.reload.ReloadSupport;

import java.util.HashMap;
import java.util.Map;

public class HiddenClassCache {

    private static final Logger2 log = Logger2.getLogger("HiddenClass");

    private final Map<MarkerContext, Class<?>> classCache = new HashMap<MarkerContext, Class<?>>();
    private final Class<?> hostClass;
    private final Class<?> hiddenClass;

    private byte[] classBytes;

    public HiddenClassCache(Class<?> hiddenClass, Class<?> hostClass, byte[] classBytes) {
        this.hostClass = hostClass;
        this.hiddenClass = hiddenClass;
        this.classBytes = classBytes;
        this.classCache.put(ReloadSupport.getModule(hostClass), hiddenClass);
    }

    public Class<?> getHiddenClass() {
        return hiddenClass;
    }

    public synchronized Class<?> defineClass(MarkerContext ctx, byte[] cBytes) {
        // New bytes only matter for contexts not yet cached; entries that already exist keep the
        // class they were defined with.
        classBytes = cBytes;
        return getOrDefine(ctx);
    }

    public synchronized Class<?> getOrDefine(MarkerContext ctx) {
        Class<?> targetClass = classCache.get(ctx);

        if (targetClass == null) {
            Class<?> currentClass = VersionFacade.getCurrentClass(hostClass);
            HiddenClassTransformer.setContext(ctx, this);
            try {
                targetClass = ClassDefiner.defineHiddenClass(currentClass, classBytes);
                classCache.put(ctx, targetClass);
            } catch (Throwable t) {
                log.error(t);
            } finally {
                // The context is cleared in finally, so a failed definition does not leave this
                // cache attached to the thread.
                HiddenClassTransformer.clearContext();
            }
        }

        return targetClass;
    }
}
