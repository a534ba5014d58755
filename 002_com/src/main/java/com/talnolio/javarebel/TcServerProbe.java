package com.talnolio.javarebel;

/**
 * Delegates to locateTcServer; a thrown VersionReadException or a null result passes straight to the
 * caller.
 */
class TcServerProbe implements ServerInfoSupplier {
    final TcServerDetector detector;

    TcServerProbe(TcServerDetector detector) {
        this.detector = detector;
    }

    @Override
    public ServerInfo resolve() {
        return detector.locateTcServer();
    }
}
