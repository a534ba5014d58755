/*
 * Singleton filter that accepts every path under all three checks; create in IncludeExcludeFilter2
 * returns it when no patterns are given.
 */
package com.talnolio.javarebel;

public final class IncludeAllFilter implements PatternFilter {

    public static final PatternFilter INCLUDE_ALL = new IncludeAllFilter();

    private IncludeAllFilter() {
    }

    public boolean isIncluded(String path) {
        return true;
    }

    public boolean isPossiblyIncluded(String path) {
        return true;
    }

    public boolean isIncluded(String path, boolean defaultValue) {
        return true;
    }

    public String toString() {
        return "[]";
    }

}
