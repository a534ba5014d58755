/*
 * First probe of TomcatDetector; returns locateTomcat's result and passes its exceptions on.
 */
package com.talnolio.javarebel;

class TomcatDetectorProbe implements ServerInfoSupplier {
    final TomcatDetector detector;

    TomcatDetectorProbe(TomcatDetector detector) {
        this.detector = detector;
    }

    @Override
    public ServerInfo resolve() {
        return detector.locateTomcat();
    }
}
