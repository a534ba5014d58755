package com.talnolio.javarebel;

/**
 * Delegates to locateWebSphere; read failures throw ResourceException.
 */
class WebSphereProbe implements RuleProvider {
    final WebSphereDetector detector;

    WebSphereProbe(WebSphereDetector detector) {
        this.detector = detector;
    }

    @Override
    public RuleMatch resolve() {
        return detector.locateWebSphere();
    }
}
