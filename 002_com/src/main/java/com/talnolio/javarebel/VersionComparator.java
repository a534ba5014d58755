/*
 * Orders version strings by parsing each with Version.parse and comparing the results; a
 * non-String argument throws ClassCastException.
 */
package com.talnolio.javarebel;

import java.io.Serializable;
import java.util.Comparator;

public class VersionComparator implements Serializable, Comparator {
    private static final long serialVersionUID = 1L;

    public int compareVersionStrings(String version1, String version2) {
        return Version.parse(version1).compareVersions( Version.parse(version2) );
    }

    public int compare(Object s1, Object s2) {
        return compareVersionStrings((String) s1, (String) s2);
    }
}
