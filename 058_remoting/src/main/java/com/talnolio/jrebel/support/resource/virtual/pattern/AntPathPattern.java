package com.talnolio.jrebel.support.resource.virtual.pattern;

import com.talnolio.javarebel.AntPathMatcher;

import java.util.Locale;

/**
 * Ant-style include and exclude patterns over "/"-separated relative paths. A path matches when no
 * includes are given or one of them matches, and none of the excludes matches.
 */
public class AntPathPattern {

  private static final AntPathMatcher MATCHER = new AntPathMatcher();

  private final String[] includes;
  private final String[] excludes;
  private final boolean caseSensitive;

  public AntPathPattern(String[] includes, String[] excludes, boolean caseSensitive) {
    this.includes = includes == null ? new String[0] : includes;
    this.excludes = excludes == null ? new String[0] : excludes;
    this.caseSensitive = caseSensitive;
  }

  public boolean matches(String path) {
    String p = normalize(path);
    if (includes.length > 0 && !matchesAny(includes, p)) {
      return false;
    }
    return !matchesAny(excludes, p);
  }

  private boolean matchesAny(String[] patterns, String path) {
    for (String pattern : patterns) {
      if (MATCHER.matches(normalize(pattern), path)) {
        return true;
      }
    }
    return false;
  }

  private String normalize(String path) {
    String p = path.replace('\\', '/');
    while (p.startsWith("/")) {
      p = p.substring(1);
    }
    return caseSensitive ? p : p.toLowerCase(Locale.ENGLISH);
  }
}
