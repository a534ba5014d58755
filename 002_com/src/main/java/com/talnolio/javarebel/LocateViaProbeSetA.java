package com.talnolio.javarebel;

/**
 * Delegates to locateVersion of the holder given at construction; results and exceptions pass
 * through unchanged.
 */
class LocateViaProbeSetA implements RuleProvider {
    final ProbeHolder source;

    LocateViaProbeSetA(ProbeHolder source) {
        this.source = source;
    }

    @Override
    public RuleMatch resolve() {
        return source.locateVersion();
    }
}
