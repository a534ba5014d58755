package com.talnolio.javarebel;

/**
 * Delegates to locateTomEE; exceptions from reading the manifest propagate.
 */
class TomEEProbe implements RuleProvider {
    final TomEEDetector detector;

    TomEEProbe(TomEEDetector detector) {
        this.detector = detector;
    }

    @Override
    public RuleMatch resolve() {
        return detector.locateTomEE();
    }
}
