package org.zeroturnaround.common;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A product version such as <code>7.0.0</code>, <code>2018.1.2</code> or <code>7.1.0-SNAPSHOT</code>:
 * dot-separated numbers, optionally followed by a qualifier. A version with a qualifier comes before
 * the same version without one.
 */
public final class Version implements Comparable<Version> {

  private static final Pattern FORMAT = Pattern.compile("(\\d+(?:\\.\\d+)*)(?:[-.]([A-Za-z][A-Za-z0-9._-]*))?");

  private static final String SNAPSHOT = "SNAPSHOT";

  private final int[] numbers;
  private final String qualifier;

  public Version(String version) {
    if (version == null)
      throw new IllegalArgumentException("Version must not be null");
    Matcher m = FORMAT.matcher(version.trim());
    if (!m.matches())
      throw new IllegalArgumentException("Invalid version: '" + version + "'");
    String[] parts = m.group(1).split("\\.");
    numbers = new int[parts.length];
    for (int i = 0; i < parts.length; i++) {
      numbers[i] = Integer.parseInt(parts[i]);
    }
    qualifier = m.group(2);
  }

  public Version(int major, int minor, int micro) {
    numbers = new int[] { major, minor, micro };
    qualifier = null;
  }

  public static boolean isValidVersionFormat(String version) {
    if (version == null)
      return false;
    Matcher m = FORMAT.matcher(version.trim());
    if (!m.matches())
      return false;
    try {
      for (String part : m.group(1).split("\\.")) {
        Integer.parseInt(part);
      }
      return true;
    }
    catch (NumberFormatException e) {
      return false;
    }
  }

  public boolean isSnapshot() {
    return qualifier != null && qualifier.toUpperCase().contains(SNAPSHOT);
  }

  public boolean isBefore(Version other) {
    return compareTo(other) < 0;
  }

  public boolean isAfter(Version other) {
    return compareTo(other) > 0;
  }

  public int compareTo(Version other) {
    int length = Math.max(numbers.length, other.numbers.length);
    for (int i = 0; i < length; i++) {
      int a = i < numbers.length ? numbers[i] : 0;
      int b = i < other.numbers.length ? other.numbers[i] : 0;
      if (a != b)
        return a < b ? -1 : 1;
    }
    if (qualifier == null)
      return other.qualifier == null ? 0 : 1;
    if (other.qualifier == null)
      return -1;
    return qualifier.compareTo(other.qualifier);
  }

  public boolean equals(Object o) {
    return o instanceof Version && compareTo((Version) o) == 0;
  }

  public int hashCode() {
    List<Integer> significant = new ArrayList<Integer>();
    for (int n : numbers) {
      significant.add(n);
    }
    while (!significant.isEmpty() && significant.get(significant.size() - 1) == 0) {
      significant.remove(significant.size() - 1);
    }
    return significant.hashCode() * 31 + (qualifier == null ? 0 : qualifier.hashCode());
  }

  /**
   * @return the version in the form that {@link #Version(String)} parses back.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < numbers.length; i++) {
      if (i > 0)
        sb.append('.');
      sb.append(numbers[i]);
    }
    if (qualifier != null)
      sb.append('-').append(qualifier);
    return sb.toString();
  }
}
