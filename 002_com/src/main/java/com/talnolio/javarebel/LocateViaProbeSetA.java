package com.talnolio.javarebel;

/**
 * Delegates to detectVersionAttribute of the detector given at construction; results and exceptions pass
 * through unchanged.
 */
class LocateViaProbeSetA implements ServerInfoSupplier {
    final SpringBootDetector source;

    LocateViaProbeSetA(SpringBootDetector source) {
        this.source = source;
    }

    @Override
    public ServerInfo resolve() {
        return source.detectVersionAttribute();
    }
}
