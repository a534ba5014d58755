package com.talnolio.javarebel;

import java.util.Iterator;

import org.zeroturnaround.javarebel.ClassEventListener;

/** Listener that clears the field caches on class events.
 * 
 *
 */
final class ReflectionCacheCleaner implements ClassEventListener {

    /**
     * Removes all cache entries from the reflection mappings that
     * match the given {@link Class} objects.
     */
    public void onClassEvent(int eventType, Class c) {
        
        // remove entries that matches classes
        FieldAccessCache.getDeclaredFieldCacheMap().remove(c);
        FieldAccessCache.getPublicDeclaredFieldCacheMap().remove(c);
        
        // the public field cache may also hold subclasses and implementors
        // of the given class, remove those too
        
        synchronized(FieldAccessCache.getPublicFieldCacheMap()) {
            // The map is locked while its keys are removed through the iterator; any other code
            // that walks or changes this map must lock on it the same way.
            Iterator iter = FieldAccessCache.getPublicFieldCacheMap().keySet().iterator();
            
            while (iter.hasNext()) {
                
                // This matches the class itself and every cached subclass or implementor of it.
                // Every key must be a Class, or the cast throws.
                if (c.isAssignableFrom( (Class) iter.next() )) {
                    iter.remove();
                }
            }
        }
    }

    public int priority() {
        return Integer.MAX_VALUE;
    }
}
