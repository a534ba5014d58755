/*
 * Parses strings of the form major.minor.micro with optional suffix text and an optional "-M<n>"
 * milestone or "-RC<n>" release-candidate part into separate fields. compareVersion orders numbers
 * and suffix first, then ranks a plain release above a release candidate, which ranks above a
 * milestone. equals and hashCode cover the same ten fields so the two stay consistent, and
 * toString rebuilds the text from the fields. Instances come only from parse.
 */
package com.talnolio.javarebel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version implements Comparable {

  /**
   * Matches a digit run; extractNumber takes the first one after a marker.
   */
  private static Pattern DIGITS = Pattern.compile("\\d+");

  private static final String MILESTONE = "M";

  private static final String DASH = "-";

  private static final String RELEASE_CANDIDATE = "RC";

  private static final String DOT = ".";

  private Integer major;

  private Integer minor;

  private Integer micro;

  private Integer milestone;

  private Integer releaseCandidate;

  private boolean hasMilestone;

  private boolean hasReleaseCandidate;

  private String suffix;

  private String rcSuffix;

  private String milestoneSuffix;

  protected static Integer extractNumber(String s, String startWith) {
    String toMatch = StringUtil.substringAfter(s, startWith);
    Matcher m = DIGITS.matcher(toMatch);
    // The result of find is not checked: with no digits after the marker, group() throws
    // IllegalStateException.
    m.find();
    return Integer.valueOf(m.group());
  }

  public static com.talnolio.javarebel.Version parse(String versionString) {
    Version newVersion = new Version();
    // Null or empty input yields a Version with every field unset.
    String version = StringUtil.nullIfEmpty(versionString);
    if (version == null) {
      return newVersion;
    }
    String majorString = StringUtil.substringBefore(version, DOT);
    newVersion.major = Integer.valueOf(majorString);
    String rest = StringUtil.substringAfter(version, DOT);
    // Three-part form without a pre-release part, e.g. "1.2.3b": rest "2.3b" gives minor 2, micro
    // 3, and the text after the micro digits as suffix.
    if (rest.indexOf(DOT) != -1 && rest.indexOf(DASH + MILESTONE) == -1 && rest.indexOf(DASH + RELEASE_CANDIDATE) == -1) {
      String minorString = StringUtil.substringBefore(rest, DOT);
      newVersion.minor = Integer.valueOf(minorString);
      newVersion.micro = extractNumber(rest, DOT);
      if (rest.length() > newVersion.getMicro().toString().length()) {
        newVersion.suffix = StringUtil.substringFrom(StringUtil.substringAfter(rest, DOT), newVersion.getMicro().toString().length());
      }
    }
    else if (rest.indexOf(DASH) != -1) {
      String minorString = StringUtil.substringBefore(rest, DASH);
      newVersion.minor = Integer.valueOf(StringUtil.substringBefore(minorString, DOT));
      if (minorString.indexOf(DOT) != -1) {
        newVersion.micro = extractNumber(minorString, DOT);
        newVersion.suffix = StringUtil.substringFrom(StringUtil.substringAfter(minorString, DOT), newVersion.getMicro().toString().length());
      }
      rest = StringUtil.substringAfter(rest, DASH);
      // Any 'M' in the text after the dash marks a milestone: "M2" gives milestone 2, and text
      // after the digits becomes milestoneSuffix.
      newVersion.hasMilestone = rest.indexOf(MILESTONE) != -1;
      if (newVersion.hasMilestone()) {
        String after = StringUtil.substringAfter(rest, MILESTONE);
        newVersion.milestone = extractNumber(rest, MILESTONE);
        if (after.length() > newVersion.getMilestone().toString().length()) {
          newVersion.milestoneSuffix = StringUtil.substringFrom(after, newVersion.getMilestone().toString().length());
        }
      }
      // Checked separately from the milestone, so both flags can be set from one string.
      newVersion.hasReleaseCandidate = rest.indexOf(RELEASE_CANDIDATE) != -1;
      if (newVersion.hasReleaseCandidate()) {
        String after = StringUtil.substringAfter(rest, RELEASE_CANDIDATE);
        newVersion.releaseCandidate = extractNumber(rest, RELEASE_CANDIDATE);
        if (after.length() > newVersion.getReleaseCandidate().toString().length()) {
          newVersion.rcSuffix = StringUtil.substringFrom(after, newVersion.getReleaseCandidate().toString().length());
        }
      }
    }
    else {
      // Two-part form: "1.2" gives minor 2, while "1." leaves minor unset.
      if (StringUtil.nullIfEmpty(rest) != null) {
        newVersion.minor = Integer.valueOf(rest);
      }
    }

    return newVersion;
  }

  private Version() {

  }

  /**
   * Major, minor, micro and suffix decide first; only on a tie does the pre-release part count.
   */
  public int compareVersion(Version other) {
    int result = new CompareBuilder().append(major, other.major)
        .append(minor, other.minor)
        .append(micro, other.micro)
        .append(suffix, other.suffix)
        .toComparison();
    if (result == 0) {
      // On a tie, RC beats milestone and a plain release beats either: 1.2-RC1 > 1.2-M3 and 1.2 >
      // 1.2-RC1.
      if (hasReleaseCandidate && other.hasMilestone) {
        result = 1;
      }
      else if (other.hasReleaseCandidate && hasMilestone) {
        result = -1;
      }
      else if (!hasReleaseCandidate && !hasMilestone && (other.hasMilestone || other.hasReleaseCandidate)) {
        result = 1;
      }
      else if (!other.hasReleaseCandidate && !other.hasMilestone && (hasMilestone || hasReleaseCandidate)) {
        result = -1;
      }
      else {
        // Both sides are of the same kind here, so their numbers and suffixes decide, e.g. M2 <
        // M3.
        result = new CompareBuilder().append(hasMilestone, other.hasMilestone)
            .append(milestone, other.milestone)
            .append(milestoneSuffix, other.milestoneSuffix)
            .append(hasReleaseCandidate, other.hasReleaseCandidate)
            .append(releaseCandidate, other.releaseCandidate)
            .append(rcSuffix, other.rcSuffix)
            .toComparison();
      }
    }
    return result;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == null) {
      return false;
    }
    if (o == this) {
      return true;
    }
    // An exact class match is required, so a subclass instance is never equal to a Version.
    if (o.getClass() != getClass()) {
      return false;
    }
    Version rhs = (Version) o;
    return new EqualityBuilder().append(this.major, rhs.major)
        .append(this.minor, rhs.minor)
        .append(this.micro, rhs.micro)
        .append(this.suffix, rhs.suffix)
        .append(this.hasMilestone, rhs.hasMilestone)
        .append(this.milestone, rhs.milestone)
        .append(this.milestoneSuffix, rhs.milestoneSuffix)
        .append(this.hasReleaseCandidate, rhs.hasReleaseCandidate)
        .append(this.releaseCandidate, rhs.releaseCandidate)
        .append(this.rcSuffix, rhs.rcSuffix)
        .isEquals();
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

  public Integer getMicro() {
    return micro;
  }

  public String getSuffixText() {
    return suffix;
  }

  @Override
  public int hashCode() {
    return new HashBuilder(17, 37).append(major)
        .append(minor)
        .append(micro)
        .append(suffix)
        .append(hasMilestone)
        .append(milestone)
        .append(milestoneSuffix)
        .append(hasReleaseCandidate)
        .append(releaseCandidate)
        .append(rcSuffix)
        .toHashCode();
  }

  public boolean hasMilestone() {
    return hasMilestone;
  }

  public boolean hasReleaseCandidate() {
    return hasReleaseCandidate;
  }

  @Override
  public String toString() {
    StringBuffer version = new StringBuffer();
    // A null major appends as "null", so an empty Version prints "null".
    version.append(major);
    if (minor != null) {
      version.append(DOT);
      version.append(minor);
    }
    if (micro != null) {
      version.append(DOT);
      version.append(micro);
    }
    if (suffix != null) {
      version.append(suffix);
    }
    if (hasMilestone || hasReleaseCandidate) {
      version.append(DASH);
      // When both flags are set, only the milestone part is printed.
      if (hasMilestone) {
        version.append(MILESTONE);
        version.append(milestone);
        if (milestoneSuffix != null) {
          version.append(milestoneSuffix);
        }
      }
      else if (hasReleaseCandidate) {
        version.append(RELEASE_CANDIDATE);
        version.append(releaseCandidate);
        if (rcSuffix != null) {
          version.append(rcSuffix);
        }
      }
    }
    return version.toString();
  }

  /**
   * Anything other than a Version throws ClassCastException.
   */
  public int compareTo(Object other) {
    return compareVersion((Version) other);
  }

}
