package com.talnolio.javarebel;

/**
 * Delegates to locateTomcatJk; it may return null or throw VersionReadException.
 */
class TomcatJkProbe implements ServerInfoSupplier {
    final TomcatDetector detector;

    TomcatJkProbe(TomcatDetector detector) {
        this.detector = detector;
    }

    @Override
    public ServerInfo resolve() {
        return detector.locateTomcatJk();
    }
}
