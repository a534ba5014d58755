package com.talnolio.jrebelbase.facade;

import com.talnolio.jrebelbase.meta.CallSignature;

/**
 * Outcome of ForwardingFacade.decideCtorForwarding: either run the companion class init on the
 * object itself with the original argument types, or create a new instance of the current class
 * through the resolved constructor target.
 */
public final class CtorDecision {
    private final Class<?>[] paramTypes;
    private final CallSignature target;

    private CtorDecision(Class<?>[] paramTypes, CallSignature target) {
        this.paramTypes = paramTypes;
        this.target = target;
    }

    static CtorDecision forArgumentTypes(Class<?>[] paramTypes) {
        return new CtorDecision(paramTypes, null);
    }

    static CtorDecision forTarget(CallSignature target) {
        return new CtorDecision(null, target);
    }

    public boolean isInvokeCompanion() {
        return target == null;
    }

    public boolean isCreateNew() {
        return target != null;
    }

    public Class<?>[] getParamTypes() {
        return paramTypes;
    }

    public CallSignature getAccessorInfo() {
        return target;
    }
}
