/*
 * The one probe of TomEEDetector; returns locateTomEE's result and lets its exceptions through.
 */
package com.talnolio.javarebel;

class TomEEProbe implements ServerInfoSupplier {
    final TomEEDetector detector;

    TomEEProbe(TomEEDetector detector) {
        this.detector = detector;
    }

    @Override
    public ServerInfo resolve() {
        return detector.locateTomEE();
    }
}
