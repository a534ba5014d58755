/*
 * Identifies an application server from its installation directory. detect hands the directory to
 * each of the twelve detectors in array order and keeps every non-null ServerInfo. It merges
 * entries of the same definition with removeDuplicates and returns the first survivor's definition
 * name, or null when nothing matched.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ContainerDetector
{
    private final ServerDetector[] detectors = new ServerDetector[] { new AppEngineDetector(), new GlassFishDetector(), new JBossDetector(), new JettyDetector(), new TcServerDetector(), new TomcatDetector(), new TomEEDetector(), new VirgoDetector(), new WebLogicDetector(), new WebSphereDetector(), new WlpDetector(), new ResinDetector() };
    
    /**
     * A null home makes the File constructor throw NullPointerException; an unrecognised directory
     * returns null.
     */
    public String detect(final String home) {
        final ServerInfo info = this.identify(new File(home), this.detectors);
        return (info == null) ? null : info.getDefinition().name();
    }
    
    private ServerInfo identify(final File dir, final ServerDetector[] detectors) {
        final List<ServerInfo> matches = new ArrayList<ServerInfo>();
        for (final ServerDetector detector : detectors) {
            final ServerInfo vi = detector.resolve(dir);
            if (vi != null) {
                matches.add(vi);
            }
        }
        if (!matches.isEmpty()) {
            final List<ServerInfo> filtered = removeDuplicates(matches);
            if (filtered.size() > 1) {}
            // When several definitions remain, the one from the earliest detector wins, since
            // removeDuplicates keeps the order in which entries were first seen.
            return filtered.get(0);
        }
        return null;
    }
    
    // Keeps one entry per server definition, preferring the more specific version among compatible ones
    private static List<ServerInfo> removeDuplicates(final List<ServerInfo> src) {
        final List<ServerInfo> dest = new ArrayList<ServerInfo>();
        for (final ServerInfo i : src) {
            boolean hasSingle = true;
            for (int j = 0, size = dest.size(); j < size; ++j) {
                final ServerInfo i2 = dest.get(j);
                if (i2.getDefinition() != i.getDefinition()) {
                    continue;
                }
                final ServerVersion opt1 = i2.getOptions();
                final ServerVersion opt2 = i.getOptions();
                if (!isVersionCompatible(opt1, opt2)) {
                    continue;
                }
                hasSingle = false;
                // The entry with more version numbers is kept, and it is swapped in at the same
                // index so order holds; e.g. kept [9] and incoming [9, 0, 41] are compatible, 1 <
                // 3, so the incoming entry replaces it.
                if (opt1.getNumbers().length >= opt2.getNumbers().length) {
                    continue;
                }
                dest.remove(j);
                dest.add(j, i);
            }
            if (hasSingle) {
                dest.add(i);
            }
        }
        return dest;
    }
    
    /**
     * Compares only the shared prefix: [8, 5] and [8, 5, 31] are compatible, [8, 5] and [8, 0] are
     * not, and an empty array matches any version.
     */
    private static boolean isVersionCompatible(final ServerVersion v1, final ServerVersion v2) {
        final int[] parts1 = v1.getNumbers();
        final int[] parts2 = v2.getNumbers();
        for (int len = Math.min(parts1.length, parts2.length), i = 0; i < len; ++i) {
            if (parts1[i] != parts2[i]) {
                return false;
            }
        }
        return true;
    }
}
