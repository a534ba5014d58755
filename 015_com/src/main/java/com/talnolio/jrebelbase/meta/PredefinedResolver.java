/*
 * ResolvedClass that holds a fixed resolved class and slotCount call-signature slots. Call sites
 * are looked up and stored by slot alone; owner and name are ignored.
 */
package com.talnolio.jrebelbase.meta;

import com.talnolio.reload.MarkerContext;

import java.util.concurrent.atomic.AtomicReferenceArray;

class PredefinedResolver implements ResolvedClass {
    final MarkerContext info;
    final Class<?> resolvedClass;

    private final AtomicReferenceArray<CallSignature> callSites;

    public PredefinedResolver(MarkerContext info, Class<?> resolvedClass, int slotCount) {
        this.info = info;
        this.resolvedClass = resolvedClass;
        this.callSites = new AtomicReferenceArray<CallSignature>(slotCount);
    }

    @Override
    public Class<?> getResolvedClass() {
        return resolvedClass;
    }

    @Override
    public CallSignature getCallSite(String owner, String name, int slot) {
        // Returns null for a slot that was never set. A slot at or beyond slotCount throws
        // IndexOutOfBoundsException.
        return callSites.get(slot);
    }

    @Override
    public void setCallSite(String owner, String name, int slot, CallSignature callSignature) {
        callSites.set(slot, callSignature);
    }
}
