/*
 * Contract for path filters: full inclusion, possible prefix inclusion, or either one chosen by a
 * flag.
 */
package com.talnolio.javarebel;

public interface PatternFilter {

    boolean isIncluded(String ex);

    boolean isPossiblyIncluded(String path);

    boolean isIncluded(String path, boolean defaultValue);

}
