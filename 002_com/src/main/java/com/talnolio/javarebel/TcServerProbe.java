package com.talnolio.javarebel;

/**
 * Delegates to locateTcServer; a thrown ResourceException or a null result passes straight to the
 * caller.
 */
class TcServerProbe implements RuleProvider {
    final TcServerDetector detector;

    TcServerProbe(TcServerDetector detector) {
        this.detector = detector;
    }

    @Override
    public RuleMatch resolve() {
        return detector.locateTcServer();
    }
}
