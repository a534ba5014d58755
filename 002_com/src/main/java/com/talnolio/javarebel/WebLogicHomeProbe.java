package com.talnolio.javarebel;

/**
 * Resolves the WebLogic Server version from <code>weblogic.jar</code> found under the base directory.
 */
class WebLogicHomeProbe implements RuleProvider {
    /**
     * Reads weblogic.jar from the base directory; failures throw ResourceException.
     */
    final WebLogicDetector detector;

    WebLogicHomeProbe(WebLogicDetector detector) {
        this.detector = detector;
    }

    @Override
    public RuleMatch resolve() {
        return detector.locateWebLogicFromHome();
    }
}
