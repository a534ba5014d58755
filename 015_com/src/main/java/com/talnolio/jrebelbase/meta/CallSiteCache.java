/*
 * Lazily creates call-site handles for one pair of original and current classes. There is one slot
 * per entry in the original class's call-site table.
 */
package com.talnolio.jrebelbase.meta;

import com.talnolio.javarebel.ClassStructure;
import com.talnolio.javarebel.CallSites;
import com.talnolio.jrebelbase.facade.CallSiteHandle;

import java.util.concurrent.atomic.AtomicReferenceArray;

class CallSiteCache {
    final Class<?> originalClass;

    final Class<?> currentClass;

    final AtomicReferenceArray<CallSiteHandle> callSites;

    CallSiteCache(Class<?> originalClass, Class<?> currentClass) {
        this.originalClass = originalClass;
        this.currentClass = currentClass;
        this.callSites = new AtomicReferenceArray<>(
                ClassStructure.forClass(originalClass).getCallSiteTable().size());
    }

    /**
     * The null check and the store are separate steps, so concurrent first calls can each create a
     * handle, and the last one stored stays. An id outside the table size throws
     * IndexOutOfBoundsException.
     */
    CallSiteHandle getCallSite(int id) {
        CallSiteHandle callSite = callSites.get(id);
        if (callSite == null) {
            callSite = CallSites.create(originalClass, currentClass, id);
            callSites.set(id, callSite);
        }
        return callSite;
    }
}
