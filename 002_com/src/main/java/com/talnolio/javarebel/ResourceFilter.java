package com.talnolio.javarebel;

/**
 * Resource filter. Used to filter resources by name. It answers the PatternFilter queries with the
 * same checks.
 */
public interface ResourceFilter extends PatternFilter {

  /**
   * Returns true if <tt>path</tt> matches at least one <tt>include</tt> but not any
   * of the <tt>excludes</tt> or <tt>false</tt> otherwise.
   *
   * @param path path to check
   * @return <tt>true</tt> if matches, <tt>false</tt> otherwise
   */
  boolean accepts(String path);

  /**
   * Returns <tt>true</tt> if <tt>path</tt> matches at least one <tt>include</tt> but not any
   * of the <tt>excludes</tt> or <tt>path</tt> is a prefix of any <tt>include</tt>.
   *
   * @param path path to check
   * @return <tt>true</tt> if matches or prefix of matching
   */
  boolean acceptsPrefix(String path);

  /**
   * Returns <tt>true</tt> if <tt>path</tt> matches at least one <tt>include</tt> but not any
   * of the <tt>excludes</tt> or <tt>path</tt> is a prefix of any <tt>include</tt> or false otherwise.
   *
   * @param path path to check
   * @param full <tt>true</tt> if check must be for full match, <tt>false</tt> if prefix match is enough
   * @return <tt>true</tt> if matches or prefix of matching
   */
  boolean accepts(String path, boolean full);

  default boolean isIncluded(String path) {
    return accepts(path);
  }

  default boolean isPossiblyIncluded(String path) {
    return acceptsPrefix(path);
  }

  default boolean isIncluded(String path, boolean full) {
    return accepts(path, full);
  }

}
