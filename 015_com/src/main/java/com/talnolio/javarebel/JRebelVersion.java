package com.talnolio.javarebel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JRebel release candidate and snapshot versions comparable.
 * <p/>
 * The algorithm is the following:
 * <ul>
 * <li>split major and minor numbers by ".", ex. 2.1</li>
 * <li>find milestones, release candidates or snapshots by splitting minor version number by "-"</li>
 * <li>compare numeric values</li>
 * </ul>
 * 
 * Examples:<br>
 * 5.1.1 > 5.1.0 <br>
 * 5.1-RC2 > 5.1-M3 <br>
 * 5.1-RC2 > 5.1-RC1 <br>
 * 5.1-SNAPSHOT = 5.1-SNAPSHOT <br>
 * 5.1-M3 = 5.1-M3
 */
public class JRebelVersion implements Comparable {

  /**
   * Matches the first run of digits, so extractNumber can cut a number off text that carries a
   * trailing suffix.
   */
  private static Pattern digitPattern = Pattern.compile("\\d+");

  private static final String MILESTONE = "M";
  private static final String DASH = "-";
  private static final String SNAPSHOT = "SNAPSHOT";
  private static final String RELEASE_CANDIDATE = "RC";
  private static final String DOT = ".";

  private Integer major; // 5.1.1 -> 5
  private Integer minor; // 5.1.1 -> 1
  private Integer patch; // 5.1.2 -> 2, 5.1.3 -> 3
  private Integer milestone; // 5.1-M2 -> 2
  private Integer releaseCandidate; // 5.1-RC2 -> 2
  private boolean milestoneFlag = false; // 5.0 -> false; 5.1-M1 -> true
  private boolean rcFlag = false; // 5.0 -> false; 5.1-RC1 -> true
  private boolean snapshotFlag = false; // 5.0 -> false; 5.1.3-SNAPSHOT -> true

  private String suffix; // 5.1.5.001 -> .001
  private String rcSuffix; // 5.1-RC2aa -> aa
  private String milestoneSuffix; // 5.1-M2a -> a
  /**
   * The input exactly as given to parse, null or blank included; toString returns it.
   */
  private String versionString;

  /*
   * Returns the first number found after the first occurrence of the separator.
   */
  protected static Integer extractNumber(String string, String separator) {
    // Example: "1.5.001" with separator "." leaves "5.001", from which the digits 5 are taken.
    String result = StringUtils.substringAfter(string, separator);
    Matcher matcher = digitPattern.matcher(result);
    // If no digit follows the separator, group throws IllegalStateException, and parse passes it
    // on to its caller.
    matcher.find();
    return Integer.valueOf(matcher.group());
  }



  public static JRebelVersion parse(String versionString) {
    JRebelVersion version = new JRebelVersion(versionString);
    // A null or blank string yields a version whose number fields are all null, while toString
    // still returns the original text.
    String vStr = StringUtils.trimToNull(versionString);
    if (vStr == null) {
      return version;
    }

    // The text before the first dot must be an integer, otherwise Integer.valueOf throws
    // NumberFormatException.
    version.major = Integer.valueOf(StringUtils.substringBefore(vStr, DOT));
    String restStr = StringUtils.substringAfter(vStr, DOT); // e.g "1", "1.2", "1.20.001", "1-SNAPSHOT", "1-M2", "1.2-RC5"
    // A rest with a dot that also holds SNAPSHOT, -M or -RC, as in "1.2-SNAPSHOT" or "1.2-M1",
    // must go to the dash branch so the qualifier gets parsed.
    if (restStr.indexOf(DOT) != -1 && restStr.indexOf(SNAPSHOT) == -1 // snapshot check is for 1.2-SNAPSHOT
        && restStr.indexOf(DASH + MILESTONE) == -1 && restStr.indexOf(DASH + RELEASE_CANDIDATE) == -1) {
      version.minor = Integer.valueOf(StringUtils.substringBefore(restStr, DOT));
      version.patch = extractNumber(restStr, DOT);
      if (restStr.length() > version.getPatch().toString().length()) {
        version.suffix = StringUtils.substring(StringUtils.substringAfter(restStr, DOT), version.getPatch().toString().length());
      }
    } else if (restStr.indexOf(DASH) != -1) {
      // Example 5.1.3-SNAPSHOT: the text before the dash is 1.3, giving minor 1 and patch 3; for
      // 5.1-RC2aa it is 1, so minor is 1 and patch stays null.
      String minorStr = StringUtils.substringBefore(restStr, DASH);
      if (minorStr.indexOf(DOT) == -1) {
        version.minor = Integer.valueOf(StringUtils.substringBefore(restStr, DASH));
      } else {
        version.minor = Integer.valueOf(StringUtils.substringBefore(minorStr, DOT));
        version.patch = Integer.valueOf(StringUtils.substringAfter(minorStr, DOT));
      }
      String dashResultStr = StringUtils.substringAfter(restStr, DASH); // e.g. "SNAPSHOT", "M5", "RC1"

      // Only an exact SNAPSHOT qualifier sets the snapshot flag and skips milestone parsing;
      // release-candidate parsing below still runs for every dash qualifier.
      if (SNAPSHOT.equals(dashResultStr)) {
        version.snapshotFlag = true;
      } else {
        // parse milestone
        version.milestoneFlag = dashResultStr.indexOf(MILESTONE) != -1;

        // A milestone is detected by any M in the qualifier; for M2a the number is 2 and the
        // remaining a becomes milestoneSuffix.
        if (version.hasMilestone()) {
          String milestoneStr = StringUtils.substringAfter(dashResultStr, MILESTONE);
          version.milestone = extractNumber(dashResultStr, MILESTONE);
          if (milestoneStr.length() > version.getMilestone().toString().length()) {
            version.milestoneSuffix = StringUtils.substring(milestoneStr, version.getMilestone().toString().length());
          }
        }
      }

      // parse release candidate
      version.rcFlag = dashResultStr.indexOf(RELEASE_CANDIDATE) != -1;
      // Example RC2aa: rcStr is 2aa, releaseCandidate is 2, and the characters past the number's
      // digits, aa, become rcSuffix.
      if (version.hasReleaseCandidate()) {
        String rcStr = StringUtils.substringAfter(dashResultStr, RELEASE_CANDIDATE);
        version.releaseCandidate = extractNumber(dashResultStr, RELEASE_CANDIDATE);
        if (rcStr.length() > version.getReleaseCandidate().toString().length()) {
          version.rcSuffix = StringUtils.substring(rcStr, version.getReleaseCandidate().toString().length());
        }
      }
    } else if (StringUtils.trimToNull(restStr) != null) {
      // With no dot or dash the rest is just the minor number, as in 5.1; an empty rest leaves
      // minor null.
      version.minor = Integer.valueOf(restStr);
    }

    return version;
  }

  /**
   * Instances come only from parse through the one-argument constructor; this one throws if it is
   * ever called, for example reflectively.
   */
  @SuppressWarnings("unused")
  private JRebelVersion() {
    throw new UnsupportedOperationException("JRebelVersion()");
  }

  private JRebelVersion(String versionString) {
    this.versionString = versionString;
  }



  /**
   * CompareToBuilder orders a null field before a non-null one, so 5.1, which has no patch, sorts
   * below 5.1.0.
   */
  public int compareVersions(JRebelVersion other) {

    // NOTE: real release always wins snapshot.
    // 5.1-M3 > 5.1-SNAPSHOT
    // 5.1-RC2 > 5.1-SNAPSHOT
    // 5.1.6 > 5.1-SNAPSHOT
    // 5.1.6-SNAPSHOT > 5.1.5.007

    int result = new org.apache.commons.lang3.builder.CompareToBuilder().append(major, other.major)
        .append(minor, other.minor)
        .append(patch, other.patch)
        .append(suffix, other.suffix)
        .toComparison();

    // Tie rules, in order: a non-snapshot beats a snapshot, a release candidate beats a milestone,
    // and a version with neither beats one with either. Example 5.1-RC2 against 5.1-M3: neither is
    // a snapshot, this side has rcFlag and the other milestoneFlag, so the result is 1.
    if (result == 0) {
      if (!isSnapshot() && other.isSnapshot()) {
        result = 1;
      } else if (isSnapshot() && !other.isSnapshot()) {
        result = -1;
      } else if (rcFlag && other.milestoneFlag) {
        result = 1;
      } else if (other.rcFlag && milestoneFlag) {
        result = -1;
      } else if (!rcFlag && !milestoneFlag && (other.milestoneFlag || other.rcFlag)) {
        result = 1;
      } else if (!other.rcFlag && !other.milestoneFlag && (milestoneFlag || rcFlag)) {
        result = -1;
      } else {
        // The remaining ties, such as two release candidates, are settled field by field; 5.1-RC2
        // beats 5.1-RC1 because releaseCandidate 2 is greater than 1.
        result = new org.apache.commons.lang3.builder.CompareToBuilder().append(milestoneFlag, other.milestoneFlag)
            .append(snapshotFlag, other.snapshotFlag)
            .append(milestone, other.milestone)
            .append(milestoneSuffix, other.milestoneSuffix)
            .append(rcFlag, other.rcFlag)
            .append(releaseCandidate, other.releaseCandidate)
            .append(rcSuffix, other.rcSuffix)
            .
          toComparison();
      }
    }
    return result;
  }

  @Override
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
    JRebelVersion rhs = (JRebelVersion)obj;
    // Compares the same fields that hashCode combines, so equal objects get equal hash codes; the
    // raw versionString is not compared.
    return new org.apache.commons.lang3.builder.EqualsBuilder()
        .append(major, rhs.major)
        .append(minor, rhs.minor)
        .append(patch, rhs.patch)
        .append(suffix, rhs.suffix)
        .append(milestoneFlag, rhs.milestoneFlag)
        .append(milestone, rhs.milestone)
        .append(milestoneSuffix, rhs.milestoneSuffix)
        .append(rcFlag, rhs.rcFlag)
        .append(releaseCandidate, rhs.releaseCandidate)
        .append(rcSuffix, rhs.rcSuffix)
        .
      isEquals();
  }

  public Integer getMajor() {
    return major;
  }

  public Integer getMilestone() {
    return milestone;
  }

  public String getMilestoneSuffix() {
    return milestoneSuffix;
  }

  public Integer getMinor() {
    return minor;
  }

  public Integer getReleaseCandidate() {
    return releaseCandidate;
  }

  public String getRcSuffix() {
    return rcSuffix;
  }

  public Integer getPatch() {
    return patch;
  }

  public String getSuffix() {
    return suffix;
  }

  @Override
  public int hashCode() {
    // 17 and 37 are the builder's starting value and multiplier.
    return new org.apache.commons.lang3.builder.HashCodeBuilder(17, 37).append(major)
        .append(minor)
        .append(patch)
        .append(suffix)
        .append(milestoneFlag)
        .append(milestone)
        .append(milestoneSuffix)
        .append(rcFlag)
        .append(releaseCandidate)
        .append(rcSuffix)
        .
      toHashCode();
  }

  public boolean hasMilestone() {
    return milestoneFlag;
  }

  public boolean isSnapshot() {
    return snapshotFlag;
  }

  /**
   * True for release candidates, e.g. 5.1-RC2.
   */
  public boolean hasReleaseCandidate() {
    return rcFlag;
  }

  @Override
  public String toString() {
    return versionString;
  }

  // Comparable implementation
  @Override
  public int compareTo(Object o) {
    // An argument that is not a JRebelVersion causes a ClassCastException.
    return compareVersions((JRebelVersion)o);
  }
}
