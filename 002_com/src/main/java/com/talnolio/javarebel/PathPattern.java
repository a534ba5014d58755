package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

/**
 * Path pattern.
 */
final class PathPattern {

  /**
   * Segments are split once per pattern; matching reuses them for every path.
   */
  private static final char SEPARATOR = '/';

  private static final String SEPARATOR_STRING = String.valueOf(SEPARATOR);

  private final String pattern;

  private final char[][] patternSegments;

  PathPattern(String pattern) {
    this.pattern = pattern;
    this.patternSegments = splitPath(pattern, SEPARATOR);
  }

  public static boolean containsWildcard(String pattern) {
    return pattern.indexOf('*') != -1 || pattern.indexOf('?') != -1;
  }

  /**
   * segments must come from splitPath on this same path. The path string itself is only checked
   * for leading and trailing separators, which splitting drops.
   */
  public boolean matches(String path, char[][] segments) {
    return doMatch(path, segments, true);
  }

  public boolean matchesPrefix(String path, char[][] segments) {
    return doMatch(path, segments, false);
  }

  private boolean doMatch(String path, char[][] segments, boolean full) {
    // An empty path never matches. Path and pattern must both start with '/' or both not, so "/a"
    // never matches pattern "a".
    if (path.length() == 0 || (path.charAt(0) == SEPARATOR) != (pattern.charAt(0) == SEPARATOR)) {
      return false;
    }

    int p1 = 0;
    int p2 = patternSegments.length - 1;
    int s1 = 0;
    int s2 = segments.length - 1;

    // search for first occurrence of **
    while (p1 <= p2 && s1 <= s2) {
      char[] p = patternSegments[p1];
      if (isDoubleStar(p)) {
        break;
      }
      if (!segmentMatches(p, segments[s1])) {
        return false;
      }
      s1++;
      p1++;
    }

    // Every path segment matched the literal head of the pattern.
    if (s1 > s2) {
      // all segments processed

      if (p1 > p2) {
        // all pattern segments processed
        // we have full match only if pattern retains trailing slash
        return pattern.endsWith(SEPARATOR_STRING) == path.endsWith(SEPARATOR_STRING);
      }

      if (!full) {
        // prefix match is true
        return true;
      }

      // but wait, we can have prefix match instead
      // pattern: a/b/**
      // path:    a/b/
      if (p1 == p2 && isDoubleStar(patternSegments[p1]) && path.endsWith(SEPARATOR_STRING)) {
        return true;
      }

      // make sure we have another ** segments
      while (p1 <= p2) {
        if (!isDoubleStar(patternSegments[p1])) {
          return false;
        }
        p1++;
      }

      return true;
    }

    if (p1 > p2) {
      // segments still to be matched
      // nothing more to match against -> no match
      return false;
    }

    // In prefix mode, reaching a ** with path segments left is enough, since ** can absorb any
    // deeper path.
    if (!full && isDoubleStar(patternSegments[p1])) {
      return true;
    }

    // search for last occurrence of **
    while (p1 <= p2 && s1 <= s2) {
      char[] p = patternSegments[p2];
      if (isDoubleStar(p)) {
        break;
      }
      if (!segmentMatches(p, segments[s2])) {
        return false;
      }
      s2--;
      p2--;
    }

    if (s1 > s2) {
      // all segments processed

      // we'll fail if there is any non ** occurrences ahead
      while (p1 <= p2) {
        if (!isDoubleStar(patternSegments[p1])) {
          return false;
        }
        p1++;
      }

      return true;
    }

    // Each literal run between two ** is matched at its earliest position, then both cursors move
    // past it. The loop stops when one ** remains, and that ** absorbs the rest.
    while (p1 != p2 && s1 <= s2) {
      int m = -1;
      for (int i = p1 + 1; i <= p2; i++) {
        if (isDoubleStar(patternSegments[i])) {
          m = i;
          break;
        }
      }

      if (m == p1 + 1) {
        // two ** segments in a row - ignore the first
        p1++;
      } else {
        // find matching set of segment between p1+1 and  m-1 and our s1
        int len = m - p1 - 1; // length of set to look for
        int j = -1; // match index
        int dd = s2 - s1 + 1; // how many segments left to look within

        NEXT:
        for (int i = 0; i <= dd - len; i++) {
          for (int k = 0; k < len; k++) {
            if (!segmentMatches(patternSegments[p1 + k + 1], segments[s1 + i + k])) {
              continue NEXT;
            }
          }
          j = s1 + i;
          break;
        }

        if (j == -1) {
          return false;
        }
        p1 = m;
        s1 = j + len;
      }

    }

    // check rest of the segments, we may still have **
    while (p1 <= p2) {
      if (!isDoubleStar(patternSegments[p1])) {
        return false;
      }
      p1++;
    }

    return true;
  }

  private static boolean isDoubleStar(char[] segment) {
    return segment.length == 2 && segment[0] == '*' && segment[1] == '*';
  }

  /**
   * Within a segment, '?' matches exactly one character and '*' matches any run, including an
   * empty one.
   */
  private static boolean segmentMatches(char[] pattern, char[] segment) {
    int p1 = 0;
    int p2 = pattern.length - 1;
    int s1 = 0;
    int s2 = segment.length - 1;

    boolean m = false;
    for (int i = 0; i < pattern.length; i++) {
      if (pattern[i] == '*') {
        m = true;
        break;
      }
    }

    // Without a star the lengths must be equal, because '?' stands for exactly one character.
    if (!m) { // no '*' in pattern - simple check
      if (p2 == s2) {
        for (int i = 0; i <= p2; i++) {
          char p = pattern[i];
          if (p != '?' && p != segment[i]) {
            return false;
          }
        }
        return true;
      }
      return false;
    }

    // A one-character pattern that contains a star is "*".
    if (p2 == 0) {
      return true; // single star matches all
    }

    char p;
    // match leading characters up to the first '*'
    while ((p = pattern[p1]) != '*' && s1 <= s2) {
      if (p != '?' && p != segment[s1]) {
        return false;
      }
      p1++;
      s1++;
    }

    if (s1 > s2) {
      // all segments processed
      // but if we have other than stars (non '*') in pattern we fail
      // otherwise we succeed because we have stars that will match to nothing
      for (int i = p1; i <= p2; i++) {
        if (pattern[i] != '*') {
          return false;
        }
      }
      return true;
    }

    // match trailing characters back to the last '*'
    while ((p = pattern[p2]) != '*' && s1 <= s2) {
      if (p != '?' && p != segment[s2]) {
        return false;
      }
      p2--;
      s2--;
    }

    if (s1 > s2) {
      // see above, false only if we have any other than stars (non '*') in pattern
      for (int i = p1; i <= p2; i++) {
        if (pattern[i] != '*') {
          return false;
        }
      }
      return true;
    }

    // This uses the same earliest-occurrence strategy as the segment-level ** search.
    while (p1 != p2 && s1 <= s2) {
      // search for next star
      int m2 = -1;
      for (int i = p1 + 1; i <= p2; i++) {
        if (pattern[i] == '*') {
          m2 = i;
          break;
        }
      }

      if (m2 == p1 + 1) {
        // two stars in a row - ignore first one
        p1++;
      } else {
        // find matching set of segment between p1+1 and  m2-1 and our s1
        int len = m2 - p1 - 1;
        int j = -1;
        int dd = s2 - s1 + 1;

        NEXT:
        for (int i = 0; i <= dd - len; i++) {
          for (int k = 0; k < len; k++) {
            p = pattern[p1 + k + 1];
            if (p != '?' && p != segment[s1 + i + k]) {
              continue NEXT;
            }
          }
          j = s1 + i;
          break;
        }

        if (j == -1) {
          return false;
        }
        p1 = m2;
        s1 = j + len;
      }

    }

    // search for '*' that remains
    while (p1 <= p2) {
      if (pattern[p1] != '*') {
        return false;
      }
      p1++;
    }

    return true;
  }

  /**
   * Splits path to segments. Leading and trailing spaces are being removed e.g. path
   * "/ someth ing /somethi ng/" gets split as <tt>["someth ing", "somethi ng"]</tt>.
   * @param path path to split
   * @param separator segments separator
   * @return split path
   */
  public static char[][] splitPath(String path, char separator) {
    // Null and empty input both give zero segments.
    if (path == null) {
      return new char[0][];
    }
    int l = path.length();
    if (l == 0) {
      return new char[0][];
    }
    List<char[]> parts = new ArrayList<char[]>(10);
    int p = 0;
    int q = 0;
    while (q < l) {
      q = path.indexOf(separator, p);
      if (q > -1) {
        // Empty parts from leading, trailing or doubled separators are dropped, so "/a//b/" gives
        // ["a", "b"].
        String part = path.substring(p, q).trim();
        if (part.length() > 0) {
          parts.add(part.toCharArray());
        }
        p = q + 1;
      } else {
        String part = path.substring(p).trim();
        if (part.length() > 0) {
          parts.add(part.toCharArray());
        }
        // Forces loop exit after the last part.
        q = l;
      }
    }

    return parts.toArray(new char[0][0]);
  }

}
