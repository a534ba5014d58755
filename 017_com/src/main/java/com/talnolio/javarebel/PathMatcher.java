package com.talnolio.javarebel;

/**
 * Matches "/"-separated paths. matchesStart asks whether the path could lead to a match.
 */
public interface PathMatcher {

    boolean hasWildcards(String path);

    boolean matches(String pattern, String path);

    boolean matchesStart(String prefix, String path);

}
