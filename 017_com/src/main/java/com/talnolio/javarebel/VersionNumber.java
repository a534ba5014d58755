/*
 * Parses version strings shaped like major.minor.patch with trailing text, or major.minor followed
 * by -M<n> or -RC<n>, into Integer and String fields, and orders them. parse fills the fields
 * through the private constructor; compareVersion, equals and hashCode all read the same ten
 * fields, and toString writes them back out. Parts that are absent stay null, so blank input gives
 * an instance with every field unset.
 */
package com.talnolio.javarebel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionNumber implements Comparable {

  private static Pattern DIGITS = Pattern.compile("\\d+");

  /**
   * Retrieves the first sequence of digits after the separator <code>sep</code>.
   *
   * @return first sequence of digits
   */
  protected static Integer extractNumber(String version, String sep) {
    // Takes the text after the first sep and returns its first run of digits, so ("1.12b", ".")
    // gives 12.
    String tempMs = StringUtils.substringAfter(version, sep);
    Matcher ms = DIGITS.matcher(tempMs);
    ms.find();
    return Integer.valueOf(ms.group());
  }

  /**
   * Semantics:
   * 1) (.\d+)*
   * <p/>
   * 2) -[M<number>|RC<number>]
   * <p/>
   * 3) trailing string after major/patch or milestone/release candidate will be used alphabetically
   *
   * @return VersionNumber
   */
  public static VersionNumber parse(String version) {
    VersionNumber parsed = new VersionNumber();

    version = StringUtils.trimToNull(version);
    if (version == null) {
      return parsed;
    }

    // Major is the text before the first dot and tempMinor is the rest, so "1.2.3rc" gives major 1
    // and tempMinor "2.3rc".
    parsed.major = Integer.valueOf(StringUtils.substringBefore(version, "."));
    String tempMinor = StringUtils.substringAfter(version, ".");
    int dot = tempMinor.indexOf(".");
    // A second dot means the three-part form. For "2.3rc", minor is 2 and patch is 3, and because
    // "2.3rc" is longer than "3", suffix is the text after patch's digits, "rc".
    if (dot != -1) {
      parsed.minor = Integer.valueOf(StringUtils.substringBefore(tempMinor, "."));
      parsed.patch = extractNumber(tempMinor, ".");
      if (tempMinor.length() > parsed.getPatch().toString().length()) {
        // has trailing string, use it alphabetically
        parsed.suffix = StringUtils.substringFrom(StringUtils.substringAfter(tempMinor, "."), parsed.getPatch().toString().length());
      }
    } else {
      // Without a second dot, a hyphen selects the qualifier form. "1.2-M3" gives minor 2,
      // milestone true and milestoneNumber 3, while "1.2-RC1x" gives releaseCandidateNumber 1 and
      // releaseCandidateSuffix "x".
      dot = tempMinor.indexOf("-");
      if (dot != -1) {
        parsed.minor = Integer.valueOf(StringUtils.substringBefore(tempMinor, "-"));
        String temp = StringUtils.substringAfter(tempMinor, "-");
        parsed.milestone = temp.indexOf("M") != -1;
        if (parsed.isMilestone()) {
          String tempMs = StringUtils.substringAfter(temp, "M");
          parsed.milestoneNumber = extractNumber(temp, "M");
          if (tempMs.length() > parsed.getMilestoneNumber().toString().length()) {
            // has trailing string, use it alphabetically
            parsed.milestoneSuffix = StringUtils.substringFrom(tempMs, parsed.getMilestoneNumber().toString().length());
          }
        }
        parsed.releaseCandidate = temp.indexOf("RC") != -1;
        if (parsed.isReleaseCandidate()) {
          String tempRc = StringUtils.substringAfter(temp, "RC");
          parsed.releaseCandidateNumber = extractNumber(temp, "RC");
          if (tempRc.length() > parsed.getReleaseCandidateNumber().toString().length()) {
            // has trailing string, use it alphabetically
            parsed.releaseCandidateSuffix = StringUtils.substringFrom(tempRc, parsed.getReleaseCandidateNumber().toString().length());
          }
        }
      } else if (StringUtils.trimToNull(tempMinor) != null) {
        // Plain "1.2" sets only minor, and when nothing non-blank follows the first dot, minor
        // stays null.
        parsed.minor = Integer.valueOf(tempMinor);
      }
    }

    return parsed;
  }

  private Integer major;
  private Integer minor;
  private Integer patch;
  private Integer milestoneNumber;
  private Integer releaseCandidateNumber;
  private boolean milestone;
  private boolean releaseCandidate;
  private String suffix;
  private String releaseCandidateSuffix;
  private String milestoneSuffix;

  private VersionNumber() {
  }

  /**
   * Major, minor, patch and suffix decide first, and the qualifiers matter only on a tie. A
   * release candidate beats a milestone, and a version with neither beats either one, so 1.2-RC1
   * against 1.2-M5 gives 1, and 1.2 against 1.2-RC1 gives 1.
   */
  public int compareVersion(VersionNumber anotherVersion) {
    int result = new CompareBuilder().append(major, anotherVersion.major).append(minor, anotherVersion.minor)
        .append(patch, anotherVersion.patch).append(suffix, anotherVersion.suffix).build();
    if (result == 0) {
      if (releaseCandidate && anotherVersion.milestone) {
        // release candidate is greater than milestone
        result = 1;
      } else if (anotherVersion.releaseCandidate && milestone) {
        // release candidate is greater than milestone
        result = -1;
      }
      else if (!releaseCandidate && !milestone && (anotherVersion.milestone || anotherVersion.releaseCandidate)) {
        // GA is greater than milestone or release candidate
        result = 1;
      } else if (!anotherVersion.releaseCandidate && !anotherVersion.milestone && (milestone || releaseCandidate)) {
        // GA is greater than milestone or release candidate
        result = -1;
      } else {
        // Reached only when both sides have no qualifier, both are milestones only, or both are
        // release candidates only; 1.2-M2 against 1.2-M10 is then decided by milestoneNumber.
        result = new CompareBuilder().append(milestone, anotherVersion.milestone).append(milestoneNumber, anotherVersion.milestoneNumber)
            .append(milestoneSuffix, anotherVersion.milestoneSuffix).append(releaseCandidate, anotherVersion.releaseCandidate)
            .append(releaseCandidateNumber, anotherVersion.releaseCandidateNumber).append(releaseCandidateSuffix, anotherVersion.releaseCandidateSuffix)
            .build();
      }
    }
    return result;
  }

  /**
   * Equality needs the same class and all ten fields equal, the same fields hashCode combines.
   */
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    if (obj.getClass() != getClass()) {
      return false;
    }
    VersionNumber rhs = (VersionNumber) obj;
    return new EqualsBuilder().append(major, rhs.major).append(minor, rhs.minor).append(patch, rhs.patch).append(suffix, rhs.suffix)
        .append(milestone, rhs.milestone).append(milestoneNumber, rhs.milestoneNumber).append(milestoneSuffix, rhs.milestoneSuffix).append(releaseCandidate, rhs.releaseCandidate)
        .append(releaseCandidateNumber, rhs.releaseCandidateNumber).append(releaseCandidateSuffix, rhs.releaseCandidateSuffix).build();
  }

  public Integer getMilestoneNumber() {
    return milestoneNumber;
  }

  public Integer getReleaseCandidateNumber() {
    return releaseCandidateNumber;
  }

  public Integer getPatch() {
    return patch;
  }

  public int hashCode() {
    return new HashBuilder(17, 37).append(major).append(minor).append(patch).append(suffix).append(milestone).append(milestoneNumber).append(milestoneSuffix)
        .append(releaseCandidate).append(releaseCandidateNumber).append(releaseCandidateSuffix).build();
  }

  public boolean isMilestone() {
    return milestone;
  }

  public boolean isReleaseCandidate() {
    return releaseCandidate;
  }

  /**
   * Rebuilds the text from the fields, so major 1, minor 2 and milestone 3 print as "1.2-M3". When
   * both flags are set, only the milestone part is written, and a blank-input instance prints
   * "null" because major is appended even when it is null.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append(major);
    if (minor != null) {
      result.append(".");
      result.append(minor);
    }
    if (patch != null) {
      result.append(".");
      result.append(patch);
    }
    if (suffix != null) {
      result.append(suffix);
    }
    if (milestone || releaseCandidate) {
      result.append("-");
      if (milestone) {
        result.append("M");
        result.append(milestoneNumber);
        if (milestoneSuffix != null) {
          result.append(milestoneSuffix);
        }
      } else if (releaseCandidate) {
        result.append("RC");
        result.append(releaseCandidateNumber);
        if (releaseCandidateSuffix != null) {
          result.append(releaseCandidateSuffix);
        }
      }
    }
    return result.toString();
  }

  /**
   * Natural ordering hands off to compareVersion, and any argument that is not a VersionNumber
   * causes a ClassCastException.
   */
  public int compareTo(Object anotherVersion) {
    return compareVersion((VersionNumber) anotherVersion);
  }
}
