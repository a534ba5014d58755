package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * Defines the location and filters for resources that should be monitored within
 * directory structure.
 */
public class DirSet extends PatternSet {

    /**
     * Canonical path of the directory.
     */
    private final File directory;

    /**
     * Creates a new instance of DirSet from arguments.
     *
     * @param path Absolute path to the directory.
     * @param includes Ant include patterns (can be <code>null</code> or empty)
     * @param excludes Ant exclude patterns (can be <code>null</code> or empty)
     */
    public DirSet(String path, String[] includes, String[] excludes) {
        // When both pattern lists are null or empty, includes becomes {"*"}. The default is
        // computed inside the argument because the super call must come first.
        super(withDefaultPattern(includes, excludes), excludes);

        // The checks run in this order: null, existence, file, absolute. A relative path that
        // cannot be found from the working directory reports "does not exist" rather than "not
        // absolute".
        if (path == null) {
            throw new IllegalArgumentException("Name must be provided");
        }

        File file = new File(path);
        if (!file.exists()) {
            throw new IllegalArgumentException("Directory '" + path + "' does not exist");
        }

        if (file.isFile()) {
            throw new IllegalArgumentException("Directory '" + path + "' is a file");
        }

        if (!file.isAbsolute()) {
            throw new IllegalArgumentException("Path of directory '" + path + "' is not absolute");
        }

        try {
            // The canonical form resolves "." and ".." segments and links. Two sets naming one
            // directory by different paths then compare equal and hash alike.
            this.directory = file.getCanonicalFile();
        }
        catch (IOException ex) {
            // The IOException is not chained; only the path reaches the message.
            throw new IllegalStateException("Could not get canonical path of directory '" + path + "'");
        }
    }

    /**
     * Returns a list of files within this set.
     *
     * @return Files within this set
     */
    public File[] listFiles() {
        return FileUtil.listFiles(directory, matcher);
    }

    /**
     * Returns a string representation of this object.
     *
     * @return The string representation of this object
     */
    public String toString() {
        StringBuffer bfr = new StringBuffer("DirSet [");
        bfr.append(directory);
        bfr.append("]");
        bfr.append(super.toString());

        return bfr.toString();
    }

    /**
     * Returns a hash code of this object.
     *
     * @return The hash code of this object
     */
    public int hashCode() {
        final int PRIME = 31;
        int result = super.hashCode();
        result = PRIME * result + (directory == null ? 0 : directory.hashCode());

        return result;
    }

    /**
     * Returns true if the given object is equal to this object.
     *
     * @param o the object to check it against
     *
     * @return true if the given object is equal to this object
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // o is dereferenced below, so this step must reject null.
        if (!super.equals(o)) {
            return false;
        }

        if (getClass() != o.getClass()) {
            return false;
        }

        DirSet other = (DirSet) o;
        if (directory == null) {
            if (other.directory != null) {
                return false;
            }
        }
        else if (!directory.equals(other.directory)) {
            return false;
        }

        return true;
    }

    /**
     * Uses the "*" include pattern when neither includes nor excludes are given.
     */
    private static String[] withDefaultPattern(String[] includes, String[] excludes) {
        if ((includes == null || includes.length == 0) &&
                (excludes == null || excludes.length == 0)) {
            includes = new String[] { "*" };
        }

        return includes;
    }
}
