package com.talnolio.javarebel;

import java.util.Iterator;

import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * ProxyCacheCleaner is an event listener which listens to refreshes, which calls it's
 * <code>onClassEvent</code> method. This method removes all entries from {@link ReloadableMethods}
 * if they are implementing this {@link Class}.
 */
final class ProxyCacheCleaner implements ClassEventListener {
    
    /**
     * Removes all cache entries from the reflection mappings that
     * match the given {@link Class} objects.
     */
    public void onClassEvent(int eventType, Class c) {
        
        // remove entries that matches classes
        ReloadableMethods.getDeclaredCacheMap().remove(c);
        // The declared caches are keyed by the exact class only.
        ReloadableMethods.getPublicDeclaredCacheMap().remove(c);
        
        // check for sub classes
        
        synchronized(ReloadableMethods.getPublicCacheMap()) {
            // Subclass and implementor entries are removed through the iterator while the map's
            // lock is held.
            Iterator iter = ReloadableMethods.getPublicCacheMap().keySet().iterator();
            
            while (iter.hasNext()) {
                
                // Every key must be a Class, and the given class itself also matches.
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
