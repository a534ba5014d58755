package com.talnolio.javarebel;

/**
 * Delegates to locateTitle of the holder given at construction; results and exceptions pass
 * through unchanged.
 */
class LocateViaProbeSetB implements RuleProvider {
    final ProbeHolder source;

    LocateViaProbeSetB(ProbeHolder source) {
        this.source = source;
    }

    @Override
    public RuleMatch resolve() {
        return source.locateTitle();
    }
}
