package com.talnolio.javarebel;

/**
 * Resolves the WebLogic Server version from the <code>domain_home</code> set in
 * <code>startWebLogic.cmd</code> or <code>startWebLogic.sh</code>.
 */
class WebLogicScriptProbe implements ServerInfoSupplier {
    /**
     * Finds the domain home in the platform start script and reads weblogic.jar there.
     */
    final WebLogicDetector detector;

    WebLogicScriptProbe(WebLogicDetector detector) {
        this.detector = detector;
    }

    @Override
    public ServerInfo resolve() {
        return detector.locateWebLogicFromScript();
    }
}
