/*
 * Only probe of WlpDetector; resolve returns locateWlp's result, which may be null.
 */
package com.talnolio.javarebel;

class WlpProbe implements ServerInfoSupplier {
    final WlpDetector detector;

    WlpProbe(WlpDetector detector) {
        this.detector = detector;
    }

    @Override
    public ServerInfo resolve() {
        return detector.locateWlp();
    }
}
