/*
 * Parses release strings such as 2.1.6a-M1-RC1 into numeric and qualifier parts, and orders them.
 * parse takes major, minor, micro and a trailing qualifier, then reads a milestone after M and a
 * release candidate after RC. compareTo first compares major.minor.micro.qualifier. On a tie it
 * ranks final releases above release candidates and release candidates above milestones. equals
 * and hashCode use the same ten fields, and toString rebuilds the text.
 */
package com.talnolio.javarebel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JRebel release version.
 */
public class Version implements Comparable {

  /**
   * Matches a run of decimal digits; used to read the number after a marker.
   */
  private static Pattern DIGIT_PATTERN = Pattern.compile("\\d+");

  /**
   * Parse the first integer after the delimiter.
   */
  protected static Integer parseLeadingInteger(String str, String delimiter) {
    // Finds the first digit run anywhere after the delimiter, so leading text is skipped: "M1-RC2"
    // with "RC" gives 2. With no digits at all, matcher.group() throws IllegalStateException.
    Matcher matcher = DIGIT_PATTERN.matcher(StringUtils.substringAfter(str, delimiter));
    matcher.find();
    return Integer.valueOf(matcher.group());
  }

  /**
   * Parse JRebel version.
   */
  public static Version parse(String version) {
    Version v = new Version();
    version = StringUtils.trimToNull(version);
    // Blank or null input yields a Version with every number null and both flags false.
    if (version == null) {
      // Default values
      return v;
    }

    //   index:   01234567890
    // version = 2.1.6
    //           2.1-M1
    //           2.1.6a-M1-RC1
    //           2.1-DEV
    //           2.1.6a

    v.major = Integer.valueOf(StringUtils.substringBefore(version, "."));
    // The major is the text before the first dot, which must be all digits or Integer.valueOf
    // throws NumberFormatException. str1 is the rest, for example "1.6a-M1-RC1".
    String str1 = StringUtils.substringAfter(version, ".");

    // This is the three-part form without milestone or candidate. For 2.1.6a it gives minor 1,
    // micro 6 and qualifier a. A dash without M or RC, as in 2.1.6-x, also comes here and gives
    // qualifier "-x".
    if (str1.indexOf(".") != -1 && str1.indexOf("-M") == -1 && str1.indexOf("-RC") == -1) {
      v.minor = Integer.valueOf(StringUtils.substringBefore(str1, "."));

      v.micro = parseLeadingInteger(str1, ".");
      if (str1.length() > v.getMicro().toString().length()) {
        // The qualifier is whatever follows the micro digits: "6a" minus "6" leaves "a".
        v.qualifier = StringUtils.substring(StringUtils.substringAfter(str1, "."), v.getMicro().toString().length());
      }
    }
    else if (str1.indexOf("-") != -1) {
      // Milestone or release candidate.
      String str0 = StringUtils.substringBefore(str1, "-");
      // For 2.1.6a-M1-RC1, str0 is "1.6a", giving minor 1, micro 6 and qualifier a. For 2.1-M1,
      // str0 is "1" and micro stays null.
      v.minor = Integer.valueOf(StringUtils.substringBefore(str0, "."));
      if (str0.indexOf(".") != -1) {
        v.micro = parseLeadingInteger(str0, ".");
        v.qualifier = StringUtils.substring(StringUtils.substringAfter(str0, "."), v.getMicro().toString().length());
      }
      // The remainder after the first dash, for example "M1-RC1". Text such as "DEV" has neither
      // marker, so 2.1-DEV keeps only major 2 and minor 1.
      str1 = StringUtils.substringAfter(str1, "-");
      v.hasMilestone = str1.indexOf("M") != -1;
      if (v.isMilestone()) {
        String str2 = StringUtils.substringAfter(str1, "M");
        // For "M1-RC1" the milestone is 1 and milestoneQualifier becomes "-RC1", the text after
        // its digits. The RC part is parsed below as well, so both flags end up set.
        v.milestone = parseLeadingInteger(str1, "M");
        if (str2.length() > v.getMilestone().toString().length()) {
          v.milestoneQualifier = StringUtils.substring(str2, v.getMilestone().toString().length());
        }
      }
      // Any "RC" in the remainder counts, including one that follows a milestone.
      v.hasReleaseCandidate = str1.indexOf("RC") != -1;
      if (v.isReleaseCandidate()) {
        String str2 = StringUtils.substringAfter(str1, "RC");
        v.releaseCandidate = parseLeadingInteger(str1, "RC");
        if (str2.length() > v.getReleaseCandidate().toString().length()) {
          v.rcQualifier = StringUtils.substring(str2, v.getReleaseCandidate().toString().length());
        }
      }
    }
    else if (StringUtils.trimToNull(str1) != null) {
      // "2.1"
      v.minor = Integer.valueOf(str1);
    }
    return v;
  }

  /**
   * Instances come only from parse.
   */
  private Version() {
  }

  // Member data.
  private Integer major;
  /**
   * Unset parts stay null and are passed to the compare, equals and hash helpers as they are.
   */
  private Integer minor;
  private Integer micro; // patch level
  private String qualifier; // qualifier on the major.minor.patch level, for exaplme "a" in "1.2.1a"

  /**
   * Each flag is true when its marker appears, and its number and qualifier are set only in that
   * case.
   */
  private boolean hasMilestone;
  private Integer milestone;
  private String milestoneQualifier; // qualifier on the milestone level

  private boolean hasReleaseCandidate;
  private Integer releaseCandidate;
  private String rcQualifier; // qualifier on the release candidate level

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  public int compareTo(Object o) {
    // The cast makes comparison with anything other than a Version throw ClassCastException.
    Version oldVersion = (Version) o;

    // Compare major.minor.micro.qualifier first.
    int result = new CompareHelper()
      .append(this.major, oldVersion.major)
      .append(this.minor, oldVersion.minor)
      .append(this.micro, oldVersion.micro)
      .append(this.qualifier, oldVersion.qualifier)
      .build();
    // Numeric parts decide first, so the milestone and candidate rules apply only when major,
    // minor, micro and qualifier all tie.
    if (result != 0) {
      return result;
    }

    // A release candidate is newer than a milestone, a final release newer than both.

    // rc
    if (this.isReleaseCandidate() && oldVersion.isMilestone()) {
      // A version carrying both markers counts as a release candidate here, so 2.1-M1-RC1 ranks
      // above 2.1-M2.
      result = 1;
    }
    else if (oldVersion.isReleaseCandidate() && this.isMilestone()) {
      result = -1;
    }
    // final release against milestone or release candidate
    else if (!this.isReleaseCandidate() && !this.isMilestone() && (oldVersion.isMilestone() || oldVersion.isReleaseCandidate())) {
      // Example: 2.1.6 compared with 2.1.6-RC1 gives 1 at this branch.
      result = 1;
    }
    else if (!oldVersion.isReleaseCandidate() && !oldVersion.isMilestone() && (this.isMilestone() || this.isReleaseCandidate())) {
      result = -1;
    }
    // Compare full version.
    else {
      // Reached when both are final releases, both are milestones only, or both are release
      // candidates only. Milestone fields are then compared before candidate fields.
      result = new CompareHelper()
        .append(this.hasMilestone, oldVersion.hasMilestone)
        .append(this.milestone, oldVersion.milestone)
        .append(this.milestoneQualifier, oldVersion.milestoneQualifier)
        .append(this.hasReleaseCandidate, oldVersion.hasReleaseCandidate)
        .append(this.releaseCandidate, oldVersion.releaseCandidate)
        .append(this.rcQualifier, oldVersion.rcQualifier)
        .build();
    }
    return result;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }

    if (o == this) {
      return true;
    }

    // Requires exactly the same class, so an instance of a subclass is never equal.
    if (o.getClass() != this.getClass()) {
      return false;
    }

    Version oldVersion = (Version) o;
    // Every parsed field is compared, so 2.1 and 2.1-DEV, which parse to the same fields, are
    // equal.
    return new EqualsHelper()
      .append(this.major, oldVersion.major)
      .append(this.minor, oldVersion.minor)
      .append(this.micro, oldVersion.micro)
      .append(this.qualifier, oldVersion.qualifier)
      .append(this.hasMilestone, oldVersion.hasMilestone)
      .append(this.milestone, oldVersion.milestone)
      .append(this.milestoneQualifier, oldVersion.milestoneQualifier)
      .append(this.hasReleaseCandidate, oldVersion.hasReleaseCandidate)
      .append(this.releaseCandidate, oldVersion.releaseCandidate)
      .append(this.rcQualifier, oldVersion.rcQualifier)
      .build();
  }

  public Integer getMilestone() {
    return this.milestone;
  }

  public Integer getReleaseCandidate() {
    return this.releaseCandidate;
  }

  public Integer getMicro() {
    return this.micro;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    // Hashes the same fields that equals compares, so equal versions get equal hash codes.
    return new HashHelper(17, 37)
      .append(this.major)
      .append(this.minor)
      .append(this.micro)
      .append(this.qualifier)
      .append(this.hasMilestone)
      .append(this.milestone)
      .append(this.milestoneQualifier)
      .append(this.hasReleaseCandidate)
      .append(this.releaseCandidate)
      .append(this.rcQualifier)
      .build();
  }

  public boolean isMilestone() {
    return this.hasMilestone;
  }

  public boolean isReleaseCandidate() {
    return this.hasReleaseCandidate;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#toString()
   */
  public String toString() {
    StringBuilder version = new StringBuilder();
    // A null major, as from blank input, is appended as the text null.
    version.append(this.major);
    if (this.minor != null) {
      version.append(".");
      version.append(this.minor);
    }
    if (this.micro != null) {
      version.append(".");
      version.append(this.micro);
    }
    if (this.qualifier != null) {
      version.append(this.qualifier);
    }
    // When both markers are set, only the milestone branch prints. For 2.1.6a-M1-RC1 the milestone
    // qualifier "-RC1" still restores the full text.
    if (this.hasMilestone || this.hasReleaseCandidate) {
      version.append("-");
      if (this.hasMilestone) {
        version.append("M");
        version.append(milestone);
        if (this.milestoneQualifier != null) {
          version.append(this.milestoneQualifier);
        }
      }
      else if (this.hasReleaseCandidate) {
        version.append("RC");
        version.append(this.releaseCandidate);
        if (this.rcQualifier != null) {
          version.append(this.rcQualifier);
        }
      }
    }
    return version.toString();
  }

}
