/*
 * First VirgoDetector probe: asks locateVirgoBundle for the kernel equinox extensions jar, looked
 * up in lib and then in the base directory.
 */
package com.talnolio.javarebel;

class VirgoExtensionsProbe implements ServerInfoSupplier {
    final VirgoDetector detector;

    VirgoExtensionsProbe(VirgoDetector detector) {
        this.detector = detector;
    }

    @Override
    public ServerInfo resolve() {
        return detector.locateVirgoBundle("org.eclipse.virgo.kernel.equinox.extensions*.jar");
    }
}
