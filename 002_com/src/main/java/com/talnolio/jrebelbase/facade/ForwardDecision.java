package com.talnolio.jrebelbase.facade;

import com.talnolio.jrebelbase.meta.CallSignature;
import com.talnolio.jrebelbase.meta.ClassMeta;

/**
 * Outcome of ForwardingFacade.decideForwarding: either a redirect to the method with the given
 * index in another class's meta, or an invoke of the resolved target on the new caller.
 */
public final class ForwardDecision {
    private final ClassMeta meta;
    private final int index;
    private final CallSignature target;
    private final Object newCaller;

    private ForwardDecision(ClassMeta meta, int index, CallSignature target, Object newCaller) {
        this.meta = meta;
        this.index = index;
        this.target = target;
        this.newCaller = newCaller;
    }

    static ForwardDecision forClassMeta(ClassMeta meta, int index) {
        return new ForwardDecision(meta, index, null, null);
    }

    static ForwardDecision forTarget(CallSignature target, Object newCaller) {
        return new ForwardDecision(null, -1, target, newCaller);
    }

    public boolean isRedirect() {
        return meta != null;
    }

    public boolean isInvoke() {
        return target != null;
    }

    public ClassMeta getMeta() {
        return meta;
    }

    public int getIndex() {
        return index;
    }

    public CallSignature getAccessorInfo() {
        return target;
    }

    public Object getNewCaller() {
        return newCaller;
    }
}
