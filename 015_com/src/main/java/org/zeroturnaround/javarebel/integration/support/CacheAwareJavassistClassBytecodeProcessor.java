/*
 * Puts a shared cache in front of a Javassist transformation. process builds a key from the class
 * name, the input bytes, this processor and the policy's extra key, and on a hit returns the
 * stored bytes without transforming. On a miss it runs the normal transformation and stores the
 * result under that key. Subclasses override getCachingPolicy to opt out or to fold environment
 * flags into the key.
 */
package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.javarebel.ClassBytecodeProcessorCache;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {
    private static final Logger log = LoggerFactory.getLogger("CBP-Cache");
    private static final ClassBytecodeProcessorCache cbpCache =
        IntegrationFactory.getInstance().getClassBytecodeProcessorCache();

    @Override
    protected final byte[] process(ClassPool cp, ClassLoader loader, String className, byte[] bytes)
        throws Exception
    {
        CachingPolicy cachePolicy = getCachingPolicy(cp, loader);
        String cacheKey = null;
        // NEVER is compared by identity. ALWAYS and NEVER both carry a null key, so only the
        // instance tells them apart.
        if (cachePolicy != CachingPolicy.NEVER) {
            cacheKey = cbpCache.computeKey(className, bytes, this, cachePolicy.getKey());
            // With a null key, both the lookup here and the later put are skipped, and the class
            // is simply transformed.
            if (cacheKey != null) {
                byte[] result = cbpCache.get(cacheKey);
                if (result != null) {
                    log.trace("Found cached bytes for {} on {}", getClass().getName(), className);
                    return result;
                }
            }
        }
        byte[] result = super.process(cp, loader, className, bytes);
        if (cacheKey != null) {
            log.trace("Caching transformation of {} on {}", getClass().getName(), className);
            cbpCache.put(cacheKey, result);
        }
        return result;
    }

    /**
     * Defaults to caching with no extra key. Override this when the output depends on anything
     * besides the class bytes, such as which classes the loader can see.
     */
    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader loader) {
        return CachingPolicy.ALWAYS;
    }

    public static class CachingPolicy {
        public static final CachingPolicy ALWAYS = new CachingPolicy(null);
        public static final CachingPolicy NEVER = new CachingPolicy(null);

        private final String key;
        private CachingPolicy(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * The single-flag form is chosen for one argument and gives key "1" or "0".
         */
        public static CachingPolicy keyOnFlags(boolean flag) {
            return new CachingPolicy(flag ? "1" : "0");
        }

        /**
         * Appends one character per flag in order; for example, (true, false, true) gives key
         * "101".
         */
        public static CachingPolicy keyOnFlags(boolean... flags) {
            StringBuilder key = new StringBuilder();
            for (boolean flag: flags) {
                key.append(flag ? '1' : '0');
            }
            return new CachingPolicy(key.toString());
        }

        /**
         * Keys on which of the named classes the pool can find, so bytes transformed while a class
         * was present are not reused when it is absent.
         */
        public static CachingPolicy keyOnClasses(ClassPool cp, String... classNames) {
            boolean[] flags = new boolean[classNames.length];
            for (int i = 0; i < classNames.length; i ++) {
                flags[i] = JavassistUtil.hasClass(cp, classNames[i]);
            }
            return keyOnFlags(flags);
        }

        public static CachingPolicy withKey(String cacheKey) {
            return new CachingPolicy(cacheKey);
        }
    }
}
