package com.talnolio.javarebel;

import java.util.Arrays;

/**
 * Resource link. Maps local resources like JAR file or directory to the logical
 * path in the WAR file.
 * 
 * <b>Note: </b> This class is immutable.
 * 
 */
public class ResourceLink {
    private final String target;
    private final PathSource[] sources;
    private final boolean exclusive;

    /**
     * Create resource link.
     * 
     * @param target
     *               logical link target (path within WAR file)
     * @param sources
     *               resource source definitions
     */
    public ResourceLink(String target, PathSource[] sources) {
        this(target, sources, false);
    }
    
    /**
     * sources must be non-null and non-empty. target is normalized: null becomes "", one leading
     * '/' is removed, and a trailing '/' is added unless the result is empty. For example,
     * "/WEB-INF/lib" gives "WEB-INF/lib/" and "/" gives "".
     */
    public ResourceLink(String target, PathSource[] sources, boolean exclusive) {
        if (sources == null) {
            throw new IllegalArgumentException("'source' is required");
        }

        if (sources.length == 0) {
            throw new IllegalArgumentException("'source' must not be empty");
        }

        if (target == null) {
            target = "";
        }

        if (target.startsWith("/")) {
            target = target.substring(1);
        }

        if (target.length() > 0 && !target.endsWith("/")) {
            target += "/";
        }
        
        this.target = target;
        this.sources = sources;
        this.exclusive = exclusive;
    }

    /**
     * @return link target (logical path within WAR file).
     */
    public String getTarget() {
        return target;
    }

    /**
     * @return link sources.
     */
    public PathSource[] getSources() {
        return sources;
    }
    
    public boolean isExclusive() {
        return exclusive;
    }

    public String toString() {
        // An empty target means the WAR root, so no target is printed.
        if (target.length() == 0) {
            return new StringBuffer("Link ").append(Arrays.asList(sources)).toString();
        }
        return new StringBuffer("Link '").append(target).append("' <- ").append(Arrays.asList(sources)).toString();
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // exclusive takes no part in hashCode or equals.
        result = prime * result + ((target == null) ? 0 : target.hashCode());
        result = prime * result + ArrayUtils.arrayHash(sources);
        return result;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final ResourceLink other = (ResourceLink)obj;
        if (target == null) {
            if (other.target != null) return false;
        } else if (!target.equals(other.target)) return false;
        if (!Arrays.equals(sources, other.sources)) return false;
        return true;
    }

}
