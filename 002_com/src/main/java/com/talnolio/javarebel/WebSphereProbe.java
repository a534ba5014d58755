/*
 * Only probe of WebSphereDetector, created in its field initializer; resolve returns
 * locateWebSphere's result unchanged.
 */
package com.talnolio.javarebel;

/**
 * Delegates to locateWebSphere; read failures throw VersionReadException.
 */
class WebSphereProbe implements ServerInfoSupplier {
    final WebSphereDetector detector;

    WebSphereProbe(WebSphereDetector detector) {
        this.detector = detector;
    }

    @Override
    public ServerInfo resolve() {
        return detector.locateWebSphere();
    }
}
