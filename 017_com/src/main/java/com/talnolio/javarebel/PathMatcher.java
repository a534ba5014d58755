package com.talnolio.javarebel;

/**
 * Matches "/"-separated paths. matchesStart asks whether the path could lead to a match.
 */
public interface PathMatcher {

    boolean hasWildcards(String path);

    boolean matches(String pattern, String path);

    boolean matchesStart(String prefix, String path);

    /**
     * Whether the relative path names the jar manifest (META-INF/MANIFEST.MF, case ignored as JarFile does).
     */
    static boolean isManifest(String path) {
        return java.util.jar.JarFile.MANIFEST_NAME.equalsIgnoreCase(path);
    }

}
