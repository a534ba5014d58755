package com.talnolio.javarebel;

/**
 * Delegates to locateTomcatReleaseNotes; it may return null or throw ResourceException.
 */
class TomcatReleaseNotesProbe implements RuleProvider {
    final TomcatDetector detector;

    TomcatReleaseNotesProbe(TomcatDetector detector) {
        this.detector = detector;
    }

    @Override
    public RuleMatch resolve() {
        return detector.locateTomcatReleaseNotes();
    }
}
