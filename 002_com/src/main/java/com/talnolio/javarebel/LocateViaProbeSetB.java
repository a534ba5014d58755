package com.talnolio.javarebel;

/**
 * Delegates to detectTitle of the detector given at construction; results and exceptions pass
 * through unchanged.
 */
class LocateViaProbeSetB implements ServerInfoSupplier {
    final SpringBootDetector source;

    LocateViaProbeSetB(SpringBootDetector source) {
        this.source = source;
    }

    @Override
    public ServerInfo resolve() {
        return source.detectTitle();
    }
}
