package com.talnolio.javarebel;

/**
 * Reads Bundle-Version of the equinox extensions bundle.
 */
class VirgoExtensionsProbe implements RuleProvider {
    final VirgoDetector detector;

    VirgoExtensionsProbe(VirgoDetector detector) {
        this.detector = detector;
    }

    @Override
    public RuleMatch resolve() {
        return detector.locateVirgoBundle("org.eclipse.virgo.kernel.equinox.extensions*.jar");
    }
}
