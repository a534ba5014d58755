/*
 * Groups several child pattern sets under one shared include and exclude pair. ResourceConfig
 * builds one for each 'all' element in a class path, and the constructor refuses to build it
 * without at least one child.
 */
package com.talnolio.javarebel;

import java.util.Arrays;

public class AllClasspathEntry extends PatternSet { 
    
    private final PatternSet[] children;
    
    public AllClasspathEntry(PatternSet[] children, String[] includes, String[] excludes) {
        super(includes, excludes);
        // The parent constructor has already run by this point. A null or empty children array
        // throws IllegalArgumentException, which ResourceConfig's class path parser catches and
        // echoes as a configuration error.
        if (children == null || children.length == 0) {
            throw new IllegalArgumentException("Children must be provided");
        }
        this.children = children;
    }   
    
    public PatternSet[] getChildren() {
        return children;
    }
    
    public ResourceFilter getFilter() {
        return matcher;
    }

    public String toString() { return "All " + Arrays.asList(children) + super.toString(); }
    
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Mixes the children into the inherited hash so that it matches equals, which also adds
        // the children on top of the parent comparison.
        result = prime * result + ArrayUtil.hashObjects(children);
        return result;
    }
    
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The inherited pattern state is compared first. Arrays.equals then compares the children
        // element by element in order, so the same children in a different order are not equal.
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        final AllClasspathEntry other = (AllClasspathEntry) obj;
        if (!Arrays.equals(children, other.children)) return false;
        return true;
    }

}
