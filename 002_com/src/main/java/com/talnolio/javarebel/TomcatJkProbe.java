package com.talnolio.javarebel;

/**
 * Delegates to locateTomcatJk; it may return null or throw ResourceException.
 */
class TomcatJkProbe implements RuleProvider {
    final TomcatDetector detector;

    TomcatJkProbe(TomcatDetector detector) {
        this.detector = detector;
    }

    @Override
    public RuleMatch resolve() {
        return detector.locateTomcatJk();
    }
}
