package com.talnolio.javarebel;

/**
 * Delegates to locateTomcat; guard exceptions propagate to the caller.
 */
class TomcatDetectorProbe implements RuleProvider {
    final TomcatDetector detector;

    TomcatDetectorProbe(TomcatDetector detector) {
        this.detector = detector;
    }

    @Override
    public RuleMatch resolve() {
        return detector.locateTomcat();
    }
}
