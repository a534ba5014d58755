package com.talnolio.javarebel;

/**
 * Resolves the WebLogic Server version from <code>weblogic.jar</code> found under the base directory.
 */
class WebLogicHomeProbe implements ServerInfoSupplier {
    /**
     * Reads weblogic.jar from the base directory; failures throw VersionReadException.
     */
    final WebLogicDetector detector;

    WebLogicHomeProbe(WebLogicDetector detector) {
        this.detector = detector;
    }

    @Override
    public ServerInfo resolve() {
        return detector.locateWebLogicFromHome();
    }
}
