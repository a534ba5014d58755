package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Resource filter based on includes and excludes.
 *
 * <p>Paths and patterns are compared in lower case with <tt>/</tt> as separator.
 * Excludes are checked before includes. When no includes are given, every path
 * that is not excluded is accepted.
 *
 * <p>Wildcard matching is supported using <tt>*</tt> and <tt>?</tt>.
 * <tt>?</tt> is shortcut for a single character wildcard.
 * You can also use double star <tt>**</tt> to match several segments.
 * A segment is text delimited by path separators.
 */
public class IncludeExcludeFilter implements ResourceFilter {


  private final Collection<String> includeNames = new LinkedHashSet<String>();

  private final Collection<PathPattern> includePatterns = new LinkedHashSet<PathPattern>();

  private final Collection<String> excludeNames = new LinkedHashSet<String>();

  private final Collection<PathPattern> excludePatterns = new LinkedHashSet<PathPattern>();

  private final boolean includeAll;

  private final String description;

  // always present among the include names
  private static final String ROOT = "";

  private IncludeExcludeFilter(String[] includes, String[] excludes) {
    includeNames.add(ROOT);
    for (String includePath : includes) {
      // Entries are lowercased here and paths in accepts, which makes matching case-insensitive.
      // Backslashes become '/'.
      String name = normalize(includePath).toLowerCase();
      // Entries with '*' or '?' become patterns. All others are compared as exact names.
      if (PathPattern.containsWildcard(name)) {
        includePatterns.add(new PathPattern(name));
      } else {
        includeNames.add(name);
      }
    }

    for (String excludePath : excludes) {
      String name = normalize(excludePath).toLowerCase();
      if (PathPattern.containsWildcard(name)) {
        excludePatterns.add(new PathPattern(name));
      } else {
        excludeNames.add(name);
      }
    }

    // ROOT does not count, so includeAll is true only when no includes were given.
    this.includeAll = includes.length == 0;
    // The description keeps the entries as given, before lowercasing.
    this.description = describe(includes, excludes);
  }

  private static String describe(String[] includes, String[] excludes) {
    StringBuilder sb = new StringBuilder();

    sb.append("Pattern");

    if (includes.length != 0) {
      sb.append(" ");
      sb.append("includes");
      sb.append("=");
      sb.append(Arrays.asList(includes));
    }

    if (excludes.length != 0) {
      sb.append(" ");
      sb.append("excludes");
      sb.append("=");
      sb.append(Arrays.asList(excludes));
    }

    return sb.toString();
  }

  @Override
  public boolean accepts(String path) {
    path = StringUtils.normalizeSeparators(path.toLowerCase(), "/");
    char[][] pathSegments = null;
    // Segments are needed only by patterns. When there are none, the loops below never read the
    // null.
    if (excludePatterns.size() > 0 || includePatterns.size() > 0) {
      pathSegments = PathPattern.splitPath(path, '/');
    }
    // Excludes are checked first, so an exclusion always wins over an inclusion.
    for (String name : excludeNames) {
      if (name.equals(path)) {
        return false;
      }
    }
    for (PathPattern pattern : excludePatterns) {
      if (pattern.matches(path, pathSegments)) {
        return false;
      }
    }
    for (String name : includeNames) {
      if (name.equals(path)) {
        return true;
      }
    }
    for (PathPattern pattern : includePatterns) {
      if (pattern.matches(path, pathSegments)) {
        return true;
      }
    }

    return includeAll;
  }

  /**
   * Returns true if path matches at least one include but not any excludes
   * or path is prefix of any include.
   *
   * @param path relative or absolute
   * @return true if matches but not excluded or prefix for matching.
   */
  @Override
  public boolean acceptsPrefix(String path) {
    path = StringUtils.normalizeSeparators(path.toLowerCase(), "/");
    char[][] pathSegments = null;
    if (excludePatterns.size() > 0 || includePatterns.size() > 0) {
      pathSegments = PathPattern.splitPath(path, '/');
    }
    for (String name : excludeNames) {
      if (name.equals(path)) {
        return false;
      }
    }
    // Excludes still use full matching here. Only includes are relaxed to prefix matching.
    for (PathPattern pattern : excludePatterns) {
      if (pattern.matches(path, pathSegments)) {
        return false;
      }
    }
    for (String name : includeNames) {
      // This is a plain string prefix, not a segment prefix, so "a/b" is accepted for include
      // "a/bc".
      if (name.startsWith(path)) {
        return true;
      }
    }
    for (PathPattern pattern : includePatterns) {
      if (pattern.matchesPrefix(path, pathSegments)) {
        return true;
      }
    }
    return includeAll;
  }

  @Override
  public boolean accepts(String path, boolean full) {
    return full ? accepts(path) : acceptsPrefix(path);
  }

  /**
   * Null arrays count as empty. With nothing on either side, the shared ACCEPT_ALL is returned
   * instead of a new filter.
   */
  public static ResourceFilter create(String[] includes, String[] excludes) {
    if (includes == null) {
      includes = new String[0];
    }
    if (excludes == null) {
      excludes = new String[0];
    }
    if (includes.length == 0 && excludes.length == 0) {
      return AcceptAllFilter.ACCEPT_ALL;
    }
    return new IncludeExcludeFilter(includes, excludes);
  }

  @Override
  public String toString() {
    return description;
  }

  private static String normalize(String name) {
    return name.replace('\\', '/');
  }

}
