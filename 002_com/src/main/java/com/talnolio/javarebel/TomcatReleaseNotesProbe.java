package com.talnolio.javarebel;

/**
 * Delegates to locateTomcatReleaseNotes; it may return null or throw VersionReadException.
 */
class TomcatReleaseNotesProbe implements ServerInfoSupplier {
    final TomcatDetector detector;

    TomcatReleaseNotesProbe(TomcatDetector detector) {
        this.detector = detector;
    }

    @Override
    public ServerInfo resolve() {
        return detector.locateTomcatReleaseNotes();
    }
}
