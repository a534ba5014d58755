/*
 * Parses version strings such as 1.2, 1.2.3.Final, 1.2-M1, 1.2.3-RC2 and 1.2.3-SNAPSHOT into
 * numeric major, minor, patch, milestone and RC parts, with flags and trailing qualifiers, and
 * orders the results. parse is the only path that builds an instance, and it keeps the raw string
 * for toString. compareVersions first compares major, minor, patch and qualifier, then ranks
 * versions by their snapshot, milestone and RC state.
 */
package com.talnolio.javarebel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version implements Comparable {

  private static Pattern DIGITS = Pattern.compile("\\d+");

  /**
   * Takes the first run of digits after marker, so ("RC2x", "RC") gives 2. If no digit follows,
   * find() matches nothing and group() throws IllegalStateException.
   */
  protected static Integer parseLeadingNumber(String s, String marker) {
    s = TextUtil.substringAfter(s, marker);
    Matcher m = DIGITS.matcher(s);
    m.find();
    return Integer.valueOf(m.group());
  }

  /**
   * Null or blank input returns a Version whose parts are all null. A non-numeric major or minor
   * fails in Integer.valueOf with NumberFormatException.
   */
  public static Version parse(String versionString) {
    Version ver = new Version(versionString);
    String version = TextUtil.trimToNull(versionString);
    if (version == null) {
      return ver;
    }

    ver.major = Integer.valueOf(TextUtil.substringBefore(version, DOT));

    String remains = TextUtil.substringAfter(version, DOT);

    // A SNAPSHOT, -M or -RC suffix sends "1.2.3-SNAPSHOT" or "1.2.3-M1" to the dash branch, where
    // minorPath "2.3" gives minor 2 and patch 3 and the marker is read.
    if (remains.indexOf(DOT) != -1 && remains.indexOf(SNAPSHOT_MARKER) == -1
        && remains.indexOf(DASH + MILESTONE_MARKER) == -1 && remains.indexOf(DASH + RC_MARKER) == -1) {
      // For 1.2.3.Final, remains is 2.3.Final: minor is 2, patch is 3, and the qualifier is the
      // text after the patch digits, here .Final.
      ver.minor = Integer.valueOf(TextUtil.substringBefore(remains, DOT));
      ver.patch = parseLeadingNumber(remains, DOT);
      if (remains.length() > ver.getPatch().toString().length()) {
        String qualifier = TextUtil.substringAfter(remains, DOT);
        ver.qualifier = TextUtil.substring(qualifier, ver.getPatch().toString().length());
      }
    }
    else if (remains.indexOf(DASH) != -1) {
      // For 1.2-M1, remains is 2-M1 and minorPath is 2, so only minor is set. For 1.2.3-RC2,
      // minorPath 2.3 gives minor 2 and patch 3.
      String minorPath = TextUtil.substringBefore(remains, DASH);
      if (minorPath.indexOf(DOT) == -1) {
        ver.minor = Integer.valueOf(TextUtil.substringBefore(remains, DASH));
      }
      else {
        ver.minor = Integer.valueOf(TextUtil.substringBefore(minorPath, DOT));
        ver.patch = Integer.valueOf(TextUtil.substringAfter(minorPath, DOT));
      }

      String qual = TextUtil.substringAfter(remains, DASH);

      if (SNAPSHOT_MARKER.equals(qual)) {
        ver.snapshotFlag = true;
      }
      else {
        // M1 sets milestone 1, and a longer tail such as M1b keeps b as milestoneQualifier.
        ver.milestoneFlag = qual.indexOf(MILESTONE_MARKER) != -1;
        if (ver.isMilestone()) {
          String milestoneVersion = TextUtil.substringAfter(qual, MILESTONE_MARKER);
          ver.milestone = parseLeadingNumber(qual, MILESTONE_MARKER);
          if (milestoneVersion.length() > ver.getMilestone().toString().length()) {
            ver.milestoneQualifier = TextUtil.substring(milestoneVersion, ver.getMilestone().toString().length());
          }
        }
      }

      // The RC check runs apart from the milestone branch, so RC2 gives rcFlag true and rcNumber
      // 2, while SNAPSHOT leaves rcFlag false.
      ver.rcFlag = qual.indexOf(RC_MARKER) != -1;
      if (ver.isRc()) {
        String rc = TextUtil.substringAfter(qual, RC_MARKER);
        ver.rcNumber = parseLeadingNumber(qual, RC_MARKER);
        if (rc.length() > ver.getRcNumber().toString().length()) {
          ver.rcQualifier = TextUtil.substring(rc, ver.getRcNumber().toString().length());
        }
      }
    }
    else {
      // Reached for 1.2, where remains is 2 and minor becomes 2; an empty remainder leaves minor
      // null.
      if (TextUtil.trimToNull(remains) != null) {
        ver.minor = Integer.valueOf(remains);
      }
    }
    return ver;
  }

  private static final String MILESTONE_MARKER = "M";

  private static final String DASH = "-";

  private static final String SNAPSHOT_MARKER = "SNAPSHOT";

  private static final String RC_MARKER = "RC";

  private static final String DOT = ".";

  private Integer major;

  private Integer minor;

  private Integer patch;

  private Integer milestone;

  private Integer rcNumber;

  private boolean milestoneFlag;

  private boolean rcFlag;

  private boolean snapshotFlag;

  private String qualifier;

  private String rcQualifier;

  private String milestoneQualifier;

  private String versionString;

  private Version() {
    throw new UnsupportedException();
  }

  private Version(String versionString) {
    this.versionString = versionString;
  }

  public int compareVersions(Version other) {
    int result = new CompareBuilder().append(major, other.major).append(minor, other.minor).append(patch, other.patch).append(qualifier, other.qualifier).result();
    // When the numbers are equal, the tie-break ranks a release above its snapshot, an RC above a
    // milestone, and a plain version above either. Comparing 1.2.3 with 1.2.3-RC1 reaches the
    // fifth branch and gives 1. Only versions of the same kind fall through to the last builder,
    // where flags and the milestone and RC numbers decide, as with M1 against M2.
    if (result == 0) {
      if (!isSnapshot() && other.isSnapshot()) {
        result = 1;
      }
      else if (isSnapshot() && !other.isSnapshot()) {
        result = -1;
      }
      else if (rcFlag && other.milestoneFlag) {
        result = 1;
      }
      else if (other.rcFlag && milestoneFlag) {
        result = -1;
      }
      else if (!rcFlag && !milestoneFlag && (other.milestoneFlag || other.rcFlag)) {
        result = 1;
      }
      else if (!other.rcFlag && !other.milestoneFlag && (milestoneFlag || rcFlag)) {
        result = -1;
      }
      else {
        result = new CompareBuilder().append(milestoneFlag, other.milestoneFlag).append(snapshotFlag, other.snapshotFlag).append(milestone, other.milestone).append(milestoneQualifier, other.milestoneQualifier).append(rcFlag, other.rcFlag).append(rcNumber,
            other.rcNumber).append(rcQualifier, other.rcQualifier).result();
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
    Version rhs = (Version) obj;
    // Equality leaves out snapshotFlag and versionString, and hashCode uses the same field list,
    // so equal objects hash alike.
    return new EqualityBuilder().append(major, rhs.major).append(minor, rhs.minor).append(patch, rhs.patch).append(qualifier, rhs.qualifier).append(milestoneFlag, rhs.milestoneFlag).append(milestone, rhs.milestone).append(
        milestoneQualifier, rhs.milestoneQualifier).append(rcFlag, rhs.rcFlag).append(rcNumber, rhs.rcNumber).append(rcQualifier, rhs.rcQualifier).result();
  }

  public Integer getMajor() {
    return major;
  }

  public Integer getMilestone() {
    return milestone;
  }

  public String getMilestoneQualifier() {
    return milestoneQualifier;
  }

  public Integer getMinor() {
    return minor;
  }

  public Integer getRcNumber() {
    return rcNumber;
  }

  public String getRcQualifier() {
    return rcQualifier;
  }

  public Integer getPatch() {
    return patch;
  }

  public String getQualifier() {
    return qualifier;
  }

  @Override
  public int hashCode() {
    return new HashBuilder(17, 37).append(major).append(minor).append(patch).append(qualifier).append(milestoneFlag).append(milestone).append(milestoneQualifier).append(rcFlag).append(rcNumber).append(rcQualifier).result();
  }

  public boolean isMilestone() {
    return milestoneFlag;
  }

  public boolean isSnapshot() {
    return snapshotFlag;
  }

  public boolean isRc() {
    return rcFlag;
  }

  @Override
  public String toString() {
    return versionString;
  }

  @Override
  public int compareTo(Object o) {
    // Anything other than a Version fails the cast with ClassCastException.
    return compareVersions((Version) o);
  }
}
