/*
 * Second VirgoDetector probe: asks locateVirgoBundle for the OSGi launcher jar, using the same
 * lib-then-base lookup.
 */
package com.talnolio.javarebel;

class VirgoLauncherProbe implements ServerInfoSupplier {
    final VirgoDetector detector;

    VirgoLauncherProbe(VirgoDetector detector) {
        this.detector = detector;
    }

    @Override
    public ServerInfo resolve() {
        return detector.locateVirgoBundle("org.eclipse.virgo.osgi.launcher*.jar");
    }
}
