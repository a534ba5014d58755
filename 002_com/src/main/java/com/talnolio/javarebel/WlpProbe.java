package com.talnolio.javarebel;

/**
 * Delegates to locateWlp; a null result means no version property was found.
 */
class WlpProbe implements RuleProvider {
    final WlpDetector detector;

    WlpProbe(WlpDetector detector) {
        this.detector = detector;
    }

    @Override
    public RuleMatch resolve() {
        return detector.locateWlp();
    }
}
