/*
 * Base of all source definitions: it holds the include and exclude patterns, builds the filter
 * from them once, and supplies the pattern part of toString, equals and hashCode. Subclasses add
 * the file or directory, read the protected filter, and call super first in their equals and
 * hashCode.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Arrays;

/**
 * Base class of resource source definition.
 * 
 * <b>Note: </b> This class is immutable.
 * 
 */
public abstract class PathSource {
    private final String[] includes;
    private final String[] excludes;

    protected final PatternFilter filter;

    public PathSource(String[] includes, String[] excludes) {
        // Empty arrays become null, so {} and null give the same filter, the same equals and
        // hashCode results, and the same toString output.
        if (includes != null && includes.length == 0) includes = null;
        if (excludes != null && excludes.length == 0) excludes = null;

        this.includes = includes;
        this.excludes = excludes;
        // The filter is built from the normalised values, so an empty array never reaches
        // IncludeExcludeFilter2.
        this.filter = IncludeExcludeFilter2.create(includes, excludes);
    }

    /**
     * @return path of the source.
     */
    public abstract File getFile();

    /**
     * The text starts with a space because subclasses append it after their "[path]" part, as in
     * "Dir [/a] includes=[*.class]".
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        if (includes != null) {
            buf.append(" includes=");
            buf.append(Arrays.asList(this.includes));
        }
        if (excludes != null) {
            buf.append(" excludes=");
            buf.append(Arrays.asList(this.excludes));
        }
        return buf.toString();
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ArrayUtils.arrayHashCode(excludes);
        result = prime * result + ArrayUtils.arrayHashCode(includes);
        return result;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final PathSource other = (PathSource)obj;
        // Arrays.equals compares element by element and treats two nulls as equal.
        if (!Arrays.equals(excludes, other.excludes)) return false;
        if (!Arrays.equals(includes, other.includes)) return false;
        return true;
    }
}
