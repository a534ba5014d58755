/*
 * Value type for a server version split into a text prefix, a list of integers and a text postfix.
 * Detectors build it with parse, which splits on dots, while the string constructor splits on
 * dashes. Comparison looks at the prefix, then the numbers, then the postfix; the isVersion family
 * compares only the numbers.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ServerVersion implements Comparable {
  /**
   * Matches digit-and-dot runs such as 3.2.1 and rejects text containing letters, such as 3.2b.
   */
  private static final Pattern PATTERN = Pattern.compile("[[0-9]+\\.]+");
  private final String prefix;
  private final int[] numbers;
  private final String postfix;
  /**
   * True only for the no-argument constructor and for the string unknown or an empty string; the
   * prefix is then UNKNOWN.
   */
  private final boolean unknown;

  public ServerVersion() {
    this.prefix = "UNKNOWN";
    this.numbers = new int[0];
    this.postfix = "";
    this.unknown = true;
  }

  public ServerVersion(String version) {
    if ("unknown".equalsIgnoreCase(version) || "".equals(version)) {
      this.prefix = "UNKNOWN";
      this.numbers = new int[0];
      this.postfix = "";
      this.unknown = true;
    } else {
      // Dash-separated forms: 3.2.1 gives numbers only, final gives a prefix only, 3.2-beta gives
      // numbers and a postfix, jboss-7.1 gives a prefix and numbers, and x-1.2-y fills all three.
      String[] parts = version.split("\\-");
      switch (parts.length) {
        case 0:
        this.prefix = "";
        this.numbers = new int[0];
        this.postfix = "";
        break;

        case 1:
        if (PATTERN.matcher(parts[0].trim()).matches()) {
          this.prefix = "";
          this.numbers = parseNumbers(parts[0].trim());
          this.postfix = "";
        }
        else {
          this.prefix = parts[0].trim();
          this.numbers = new int[0];
          this.postfix = "";
        }
        break;

        case 2:
        if (PATTERN.matcher(parts[0].trim()).matches()) {
          this.prefix = "";
          this.numbers = parseNumbers(parts[0].trim());
          this.postfix = parts[1].trim();
        } else if (PATTERN.matcher(parts[1].trim()).matches()) {
          this.prefix = parts[0].trim();
          this.numbers = parseNumbers(parts[1].trim());
          this.postfix = "";
        } else {
          this.prefix = parts[0].trim();
          this.numbers = new int[0];
          this.postfix = parts[1].trim();
        }
        break;

        case 3:
        // With three parts the middle one is not checked against the pattern, so a non-numeric
        // middle fails in parseNumbers.
        this.prefix = parts[0].trim();
        this.numbers = parseNumbers(parts[1].trim());
        this.postfix = parts[2].trim();
        break;

        default:
        throw new IllegalArgumentException("Must have only three parts - <prefix>-<n.u.m.b.e.r>-<postfix> ["
            + version + ']');
      }
      this.unknown = false;
    }
  }

  /**
   * Blank text gives an empty array. Any piece that is not an integer, such as the empty piece in
   * 3..2, raises a RuntimeException carrying the whole string.
   */
  private static int[] parseNumbers(String str) {
    if (str == null || str.trim().length() == 0) {
      return new int[0];
    }
    String[] parts = str.split("\\.");
    int[] numbers = new int[parts.length];
    int idx = 0;
    for (String part : parts) {
      try {
        numbers[idx++] = Integer.parseInt(part.trim());
      } catch (NumberFormatException e){
        throw new RuntimeException("Can't decode version number [" + str + ']');
      }
    }
    return numbers;
  }

  public ServerVersion(String prefix, int[] numbers, String postfix) {
    this.prefix = prefix == null ? "" : prefix;
    // Copies the array so later changes to the caller's array cannot alter this version;
    // getNumbers copies again on the way out.
    this.numbers = numbers == null ? new int[0] : numbers.clone();
    this.postfix = postfix == null ? "" : postfix;
    this.unknown = false;
  }

  /**
   * This method tries to parse the version string. It recoginzes the numeric
   * and string parts of it.
   */
  public static ServerVersion parse(String str) {
    if (str == null) {
      throw new IllegalArgumentException("server version may not be null");
    }

    // 4.2.3.GA gives 4,2,3 with postfix GA; 3.2.1-beta gives 3,2 with postfix 1-beta, because
    // dashes are not split here; in 7.0.Final.x everything after Final is dropped.
    String[] parts = str.split("\\.");

    List<Integer> numbers = new ArrayList<>();
    String postfix = null;
    out: for (String part : parts) {
      try {
        numbers.add(Integer.parseInt(part.trim()));
      } catch (NumberFormatException e) {
        // rest of the version is string
        postfix = part;
        break out;
      }
    }
    int[] result = new int[numbers.size()];
    int i = 0;
    for (Integer number : numbers) {
      result[i++] = number.intValue();
    }
    // The prefix is always empty. Fully numeric input leaves the postfix null, which the
    // constructor turns into an empty string; empty input gives no numbers and an empty postfix.
    return new ServerVersion(null, result, postfix);
  }

  public boolean isUnknown() {
    return unknown;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getPostfix() {
    return postfix;
  }

  public int[] getNumbers() {
    return numbers.clone();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(32);
    if (prefix != null && prefix.trim().length() > 0) {
      sb.append(prefix);
    }
    // The dash before the numbers is written only after a prefix, so prefix jboss, numbers 7,1 and
    // postfix GA print jboss-7.1-GA; with no numbers the output is -GA.
    if (numbers.length > 0) {
      if (sb.length() > 0) {
        sb.append('-');
      }
      sb.append(getNumericPart());
    }
    if (postfix != null && postfix.trim().length() > 0) {
      sb.append('-').append(postfix);
    }
    return sb.toString();
  }

  public String getNumericPart() {
    if (numbers == null || numbers.length == 0) return "";

    boolean flag = true;
    StringBuilder sb = new StringBuilder();
    for (int number : numbers) {
      if (!flag) {
        sb.append('.');
      } else {
        flag = false;
      }
      sb.append(number);
    }
    return sb.toString();
  }

  /**
   * @param other version to compare with
   * @return Result of the version comparison, negative if this instance represents lower version
   * than <code>other</code>. Prefixes are compared first; if the number parts are equal, the
   * postfix is used for comparison
   */
  public int compareVersion(ServerVersion other) {
    if (!this.prefix.equals(other.prefix)) {
      return this.prefix.compareTo(other.prefix);
    }

    int[] otherInts = other.numbers;
    // Missing positions count as zero, so 3.2 equals 3.2.0, and 3.10 beats 3.9 because the numbers
    // are compared as integers.
    int count = Math.max(numbers.length, otherInts.length);
    int result = 0;
    for (int i = 0; i < count; i++) {
      int ourInt =  i < numbers.length ? numbers[i] : 0;
      int otherInt = i < otherInts.length ? otherInts[i] : 0;
      if (ourInt > otherInt) {
        result = 1;
        break;
      }
      if (ourInt < otherInt) {
        result = -1;
        break;
      }
    }
    // Only when all numbers tie does the postfix decide, lexicographically, so an empty postfix
    // sorts first and 3.2 comes before 3.2-GA.
    if (result != 0) {
      return result;
    }
    // compare the string parts
    return postfix.compareTo(other.postfix);
  }

  public boolean isVersion(int... version) {
    if (version == null) return false;
    // Giving the other side this instance's prefix and postfix leaves only the numbers to decide,
    // so 3.2.0 with postfix GA answers true to isVersion(3, 2); a null array gives false.
    ServerVersion other = new ServerVersion(prefix, version, postfix);
    return (this.compareVersion(other) == 0);
  }

  public boolean isAtLeast(int... version) {
    return isVersion(version) || isGreaterThan(version);
  }

  public boolean isLessThan(int... version) {
    if (version == null) return false;
    ServerVersion other = new ServerVersion(prefix, version, postfix);
    return (this.compareVersion(other) < 0);
  }

  public boolean isGreaterThan(int... version) {
    if (version == null) return false;
    ServerVersion other = new ServerVersion(prefix, version, postfix);
    return (this.compareVersion(other) > 0);
  }

  @Override
  public int compareTo(Object o) {
    return compareVersion((ServerVersion) o);
  }
}
