/*
 * Describes one directory named by an absolute path. The constructor validates the path and keeps
 * its canonical form, while PathSource stores the patterns and builds the filter that getFilter
 * exposes. Unlike the directory-set variant, no default include is added, so with no patterns the
 * filter is whatever IncludeExcludeFilter2.create builds from two nulls.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * Directory source definition.
 * 
 * <b>Note: </b> This class is immutable.
 * 
 */
public class DirSource extends PathSource {

    private final File directory;

    public DirSource(String name, String[] includes, String[] excludes) {
        super(includes, excludes);

        if (name == null) {
            throw new IllegalArgumentException("Name must be provided");
        }

        File f = new File(name);
        // The checks run in order: exists, not a plain file, absolute. Each failure throws
        // IllegalArgumentException, which Resources catches and turns into a warning.
        if (!f.exists()) {
            throw new IllegalArgumentException("Directory '" + name + "' does not exist");
        }

        if (f.isFile()) {
            throw new IllegalArgumentException("Directory '" + name + "' is a file");
        }

        if (!f.isAbsolute()) {
            throw new IllegalArgumentException("Path of directory '" + name + "' is not absolute");
        }

        try {
            // Canonicalising makes two spellings of the same directory, such as "/w/./app" and
            // "/w/app", equal and hash alike.
            this.directory = f.getCanonicalFile();
        } catch (IOException ex) {
            throw new IllegalStateException("Could not get canonical path of directory '" + name + "'");
        }
    }

    public File getFile() {
        return directory;
    }
    
    /**
     * Returns the same value as getFile; Resources.parseWar uses it to take the validated WAR
     * directory.
     */
    public File getDirectory() {
        return directory;
    }

    public PatternFilter getFilter() {
        return filter;
    }

    public String toString() {
        return new StringBuffer("Dir [").append(directory).append("]").append(super.toString()).toString();
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((directory == null) ? 0 : directory.hashCode());
        return result;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // super.equals has already compared the class and both pattern arrays, so only the
        // directory remains to compare.
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        final DirSource other = (DirSource)obj;
        if (directory == null) {
            if (other.directory != null) return false;
        } else if (!directory.equals(other.directory)) return false;
        return true;
    }
    
}
