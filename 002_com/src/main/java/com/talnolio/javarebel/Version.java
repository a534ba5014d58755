/*
 * Parses a version string into numeric major, minor and patch parts plus optional qualifier,
 * snapshot, milestone and release-candidate parts, and orders versions by those parts. parse fills
 * the fields once, and after that compareVersions, equals, hashCode and the getters only read
 * them. toString returns the input text unchanged.
 */
package com.talnolio.javarebel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Parses and compares versions in the following formats:
 *
 *  [major].[minor]
 *  [major].[minor].[patch]
 *  [major].[minor].[patch][qualifier]
 *  [major].[minor]-SNAPSHOT
 *  [major].[minor][.patch]-M[milestone][qualifier]
 *  [major].[minor][.patch]-RC[releaseCandidate][qualifier]
 *
 * Examples:
 * 1.313.1
 * 1.1.23
 * 1.15
 * 1.5
 */


public class Version implements Comparable {
    /**
     * Used by extractNumber to find the first run of digits.
     */
    private static Pattern digitPattern = Pattern.compile("\\d+");

    private static final String milestoneMarker = "M";
    private static final String dashSeparator = "-";
    private static final String snapshotMarker = "SNAPSHOT";
    private static final String releaseCandidateMarker = "RC";
    private static final String dotSeparator = ".";

    private Integer major;
    private Integer minor;
    private Integer patch;
    private Integer milestone;


    private Integer releaseCandidate;

    private boolean milestoneFlag;
    private boolean releaseCandidateFlag;
    private boolean snapshotFlag;
    private String qualifier = null;
    private String releaseCandidateQualifier;
    private String milestoneQualifier;

    /**
     * Used only by toString; a null or blank input gives a Version whose other fields all stay
     * unset.
     */
    private String original;

    /**
     * Takes the text after the first marker and parses its first run of digits, so ("M12x", "M")
     * gives 12. Matcher.group throws IllegalStateException when no digit follows the marker.
     */
    protected static Integer extractNumber(String value, String markerToStripOfF) {
        String number = StringUtils.substringAfter(value, markerToStripOfF );
        Matcher matcher = digitPattern.matcher(number);
        matcher.find();
        return Integer.valueOf(matcher.group());
    }

    public static Version parse(String original) {
        Version version = new Version(original);
        // Leading and trailing blanks are trimmed before parsing, and a null or blank input
        // returns at once.
        String v = StringUtils.trimToNull(original);
        if (v == null) {
            return version;
        }

        version.major = Integer.valueOf(StringUtils.substringBefore(v, dotSeparator));
        String p1 = StringUtils.substringAfter(v, dotSeparator);
        // A dotted remainder is read as minor.patch[qualifier]; "1.2.3b" gives minor 2, patch 3,
        // qualifier "b". Remainders containing SNAPSHOT, "-M" or "-RC" are excluded, so
        // "1.2.3-SNAPSHOT" and "1.2.3-M1" go to the dash branch.
        if (p1.indexOf(dotSeparator) != -1 && p1.indexOf(snapshotMarker) == -1
                && p1.indexOf(dashSeparator + milestoneMarker) == -1
                && p1.indexOf(dashSeparator + releaseCandidateMarker) == -1) {
            version.minor = Integer.valueOf(StringUtils.substringBefore(p1, dotSeparator));
            version.patch = extractNumber(p1, dotSeparator);
            if (p1.length() > version.getPatch().toString().length()) {
                version.qualifier = StringUtils.substring(StringUtils.substringAfter(p1, dotSeparator), version.getPatch().toString().length());
            }
        } else if (p1.indexOf(dashSeparator) != -1) {
            // In the dash branch, the text before the first dash gives minor, or minor and patch
            // when it holds a dot; "1.2.3-M1b" gives minor 2 and patch 3.
            String p2 = StringUtils.substringBefore(p1, dashSeparator);
            if (p2.indexOf(dotSeparator) == -1) {
                version.minor = Integer.valueOf(StringUtils.substringBefore(p1, dashSeparator));
            }
            else {
                version.minor = Integer.valueOf(StringUtils.substringBefore(p2, dotSeparator));
                version.patch = Integer.valueOf(StringUtils.substringAfter(p2, dotSeparator));
            }
            p2 = StringUtils.substringAfter(p1, dashSeparator);
            // Only an exact SNAPSHOT suffix sets the snapshot flag, and milestone parsing is then
            // skipped.
            if (snapshotMarker.equals(p2)) {
                version.snapshotFlag = true;
            } else {
                version.milestoneFlag = p2.indexOf(milestoneMarker) != -1;
                if (version.hasMilestone()) {
                    String p3 = StringUtils.substringAfter(p2, milestoneMarker);

                    // For the suffix "M1b" the milestone is 1, and because "1b" is longer than
                    // "1", milestoneQualifier becomes "b".
                    version.milestone = extractNumber(p2, milestoneMarker);
                    if (p3.length() > version.getMilestone().toString().length()) {
                        version.milestoneQualifier = StringUtils.substring(p3, version.getMilestone().toString().length());
                    }
                }
            }

            // Checked for every dash suffix, so "RC2" gives releaseCandidate 2; a suffix
            // containing both M and RC sets both flags.
            version.releaseCandidateFlag = p2.indexOf(releaseCandidateMarker) != -1;
            if (version.hasReleaseCandidate()) {
                String p3 = StringUtils.substringAfter(p2, releaseCandidateMarker);

                version.releaseCandidate = extractNumber(p2, releaseCandidateMarker);
                if (p3.length() > version.getReleaseCandidate().toString().length()) {
                    version.releaseCandidateQualifier = StringUtils.substring(p3, version.getReleaseCandidate().toString().length());
                }
            }

        } else if (StringUtils.trimToNull(p1) != null) {
            // With no dot or dash, the remainder is the whole minor number, as in "1.5".
            version.minor = Integer.valueOf(p1);
        }

        return version;
    }

    /**
     * Blocks construction without an input string, so parse is the only way to create a Version.
     */
    private Version() {
        // suppress default constructor
        throw new UnsupportedOperationException("JRebelVersion()");
    }

    private Version(String original) {
        this.original = original;
    }

    /**
     * Compares major, minor, patch and qualifier first, with a null part ordered below a present
     * one, so "1.2" sorts before "1.2.0". Only on a tie do the suffixes decide: a release beats a
     * snapshot, RC beats milestone, and a version with neither beats one with either, giving
     * "1.2-SNAPSHOT" < "1.2-M3" < "1.2-RC1" < "1.2".
     */
    public int compareVersions(Version target) {
        int comparison = new CompareToBuilder()
                .append(major, target.major)
                .append(minor, target.minor)
                .append(patch, target.patch)
                .append(qualifier, target.qualifier)
                .toComparison();

        if (comparison == 0) {
            if (!isSnapshot() && target.isSnapshot()) {
                comparison = 1;
            } else if (isSnapshot() && !target.isSnapshot()) {
                comparison = -1;
            } else if (releaseCandidateFlag && target.milestoneFlag) {
                comparison = 1;
            } else if (target.releaseCandidateFlag && milestoneFlag) {
                comparison = -1;
            } else if ((!releaseCandidateFlag && !milestoneFlag)
                    && (target.milestoneFlag || target.releaseCandidateFlag)) {
                comparison = 1;
            } else if ((!target.releaseCandidateFlag && !target.milestoneFlag)
                    && (milestoneFlag || releaseCandidateFlag)) {
                comparison = -1;
            } else {
                // Both sides now carry the same kind of suffix, so the numbers and qualifiers
                // decide: "1.2-M1" against "1.2-M2" gives -1.
                comparison = new CompareToBuilder()
                        .append(milestoneFlag, target.milestoneFlag)
                        .append(snapshotFlag, target.snapshotFlag)
                        .append(milestone, target.milestone)
                        .append(milestoneQualifier, target.milestoneQualifier)
                        .append(releaseCandidateFlag, target.releaseCandidateFlag)
                        .append(releaseCandidate, target.releaseCandidate)
                        .append(releaseCandidateQualifier, target.releaseCandidateQualifier).toComparison();
            }
        }

        return comparison;
    }

    /**
     * Compares the parsed parts, not the input text, so "1.2" and " 1.2 " are equal even though
     * their toString values differ.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (other.getClass() != getClass()) {
            return false;
        }

        Version rhs = (Version) other;
        return new EqualsBuilder()
                .append(major, rhs.major)
                .append(minor, rhs.minor)
                .append(patch, rhs.patch)
                .append(qualifier, rhs.qualifier)
                .append(milestoneFlag, rhs.milestoneFlag)
                .append(milestone, rhs.milestone)
                .append(milestoneQualifier, rhs.milestoneQualifier)
                .append(releaseCandidateFlag, rhs.releaseCandidateFlag)
                .append(releaseCandidate, rhs.releaseCandidate)
                .append(releaseCandidateQualifier, rhs.releaseCandidateQualifier)
                .isEquals();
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

    public Integer getReleaseCandidate() {
        return releaseCandidate;
    }

    public String getReleaseCandidateQualifier() {
        return releaseCandidateQualifier;
    }

    public Integer getPatch() {
        return patch;
    }

    public String getQualifier() {
        return qualifier;
    }

    /**
     * Hashes the same ten fields that equals compares, so equal versions hash alike.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(major)
                .append(minor)
                .append(patch)
                .append(qualifier)
                .append(milestoneFlag)
                .append(milestone)
                .append(milestoneQualifier)
                .append(releaseCandidateFlag)
                .append(releaseCandidate)
                .append(releaseCandidateQualifier).toHashCode();
    }

    public boolean hasMilestone() {
        return milestoneFlag;
    }

    public boolean isSnapshot() {
        return snapshotFlag;
    }

    public boolean hasReleaseCandidate() {
        return releaseCandidateFlag;
    }

    public String toString() {
        return this.original;
    }

    /**
     * A non-Version argument throws ClassCastException, and null fails with NullPointerException
     * inside compareVersions.
     */
    @Override
    public int compareTo(Object o) {
        return compareVersions((Version) o);
    }

}
