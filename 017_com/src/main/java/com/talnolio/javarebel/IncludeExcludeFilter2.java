/*
 * Filters slash-separated paths with include and exclude patterns, optionally ignoring case. The
 * constructor normalizes each pattern and sorts it into a literal set or a wildcard set.
 * isIncluded tests literal then wildcard excludes, then literal then wildcard includes, and
 * finally falls back to the default, so an exclude always wins. isPossiblyIncluded keeps the same
 * order but applies prefix tests to the includes.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * A utility class that implements {@link PatternFilter} using
 * "includes" and "excludes" patterns both of which use Ant-ish
 * path syntax.
 */
public class IncludeExcludeFilter2 implements PatternFilter {

    /**
     * Null arrays count as empty. With no patterns at all the shared accept-all filter is
     * returned; otherwise the filter ignores case.
     */
    public static PatternFilter create(String[] includes, String[] excludes) {
        if (includes == null)
            includes = new String[] {};
        if (excludes == null)
            excludes = new String[] {};
        if (includes.length == 0 && excludes.length == 0) {
            return IncludeAllFilter.INCLUDE_ALL;
        } else {
            return new IncludeExcludeFilter2(includes, excludes, true);
        }
    }

    private final PathMatcher matcher = new AntPathMatcher();
    private final String[] includes;
    private final String[] wildcardIncludes;
    private final String[] excludes;
    private final String[] wildcardExcludes;
    private final boolean includeByDefault;
    private final boolean caseInsensitive;
    private final String description;

    public IncludeExcludeFilter2(String[] includes, String[] excludes, boolean caseInsensitive) {
        // LinkedHashSet drops duplicate patterns while keeping their given order.
        Collection literalIncludesSet = new LinkedHashSet();
        literalIncludesSet.add(""); // always accept root package

        Collection wildcardIncludesSet = new LinkedHashSet();
        for (int i = 0; i < includes.length; i++) {
            String include = normalize(includes[i]);
            if (caseInsensitive) {
                include = include.toLowerCase();
            }
            // A pattern containing '*' or '?' goes to the wildcard set and is tested by the
            // matcher; any other pattern must equal the path exactly.
            if (matcher.hasWildcards(include)) {
                wildcardIncludesSet.add(include);
            } else {
                literalIncludesSet.add(include);
            }
        }

        Collection literalExcludesSet = new LinkedHashSet();
        Collection wildcardExcludesSet = new LinkedHashSet();
        for (int i = 0; i < excludes.length; i++) {
            String exclude = normalize(excludes[i]);
            if (caseInsensitive) {
                exclude = exclude.toLowerCase();
            }
            if (matcher.hasWildcards(exclude)) {
                wildcardExcludesSet.add(exclude);
            } else {
                literalExcludesSet.add(exclude);
            }
        }

        this.includes = (String[]) literalIncludesSet.toArray(new String[literalIncludesSet.size()]);
        this.wildcardIncludes = (String[]) wildcardIncludesSet.toArray(new String[wildcardIncludesSet.size()]);
        this.excludes = (String[]) literalExcludesSet.toArray(new String[literalExcludesSet.size()]);
        this.wildcardExcludes = (String[]) wildcardExcludesSet.toArray(new String[wildcardExcludesSet.size()]);

        // Here includes is the constructor argument. The field of the same name always holds at
        // least the root entry, so it could not tell whether any includes were given.
        this.includeByDefault = includes.length == 0; // accept all if no include patterns
        this.caseInsensitive = caseInsensitive;

        // The description shows the patterns as passed in, before backslash replacement and
        // lowercasing.
        StringBuffer sb = new StringBuffer();
        sb.append("Pattern");
        if (includes.length != 0) {
            sb.append(" includes=");
            sb.append(java.util.Arrays.asList(includes));
        }
        if (excludes.length != 0) {
            sb.append(" excludes=");
            sb.append(java.util.Arrays.asList(excludes));
        }
        this.description = sb.toString();
    }

    public boolean isIncluded(String path) {
        if (caseInsensitive) {
            path = path.toLowerCase();
        }

        path = StringUtils.normalizeSeparators(path, "/");

        for (int i = 0; i < excludes.length; i++) {
            if (excludes[i].equals(path)) {
                return false;
            }
        }

        for (int i = 0; i < wildcardExcludes.length; i++) {
            if (matcher.matches(wildcardExcludes[i], path)) {
                return false;
            }
        }

        for (int i = 0; i < includes.length; i++) {
            if (includes[i].equals(path)) {
                return true;
            }
        }

        for (int i = 0; i < wildcardIncludes.length; i++) {
            if (matcher.matches(wildcardIncludes[i], path)) {
                return true;
            }
        }

        return includeByDefault;
    }

    public boolean isPossiblyIncluded(String path) {
        if (caseInsensitive) {
            path = path.toLowerCase();
        }

        path = StringUtils.normalizeSeparators(path, "/");

        for (int i = 0; i < excludes.length; i++) {
            if (excludes[i].equals(path)) {
                return false;
            }
        }

        for (int i = 0; i < wildcardExcludes.length; i++) {
            if (matcher.matches(wildcardExcludes[i], path)) {
                return false;
            }
        }

        for (int i = 0; i < includes.length; i++) {
            // The root entry is the empty string, so an empty path always passes here unless an
            // exclude rejects it first.
            if (includes[i].startsWith(path)) {
                return true;
            }
        }

        for (int i = 0; i < wildcardIncludes.length; i++) {
            if (matcher.matchesStart(wildcardIncludes[i], path)) {
                return true;
            }
        }

        return includeByDefault;
    }

    public boolean isIncluded(String path, boolean defaultValue) {
        return defaultValue ? isIncluded(path) : isPossiblyIncluded(path);
    }

    public String toString() {
        return description;
    }

    private static String normalize(String segment) {
        return segment.replace('\\', '/');
    }

}
