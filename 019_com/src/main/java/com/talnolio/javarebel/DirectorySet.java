package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * A set of matching resources contained within a directory.
 * 
 */
public class DirectorySet extends ResourceSource2 {

    private final File directory;

    /**
     * @param path the absolute path of the directory from which to match include patterns.
     * @param includes list of patterns for including specified resources. If both includes and excludes are empty,
     *        all resources are included.
     * @param excludes list of patterns for excluding specified resources.
     */
    public DirectorySet(String path, String[] includes, String[] excludes) {
        // Includes are defaulted before the super call, so a set given neither includes nor
        // excludes matches everything through the single "*" pattern.
        super(withDefaultPattern(includes, excludes), excludes);
        if (path == null) {
            throw new IllegalArgumentException("Name must be provided");
        }

        // Checks run in this order: null path, path that does not exist, path that is a regular
        // file, relative path. Each one fails with IllegalArgumentException.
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
            // The canonical form is what getDirectory, equals and hashCode use. Two absolute paths
            // that name the same directory in different spellings therefore compare equal.
            this.directory = file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalStateException("Could not get canonical path of directory '" + path + "'");
        }
    }

    /**
     * Returns the directory.
     * 
     * @return the directory
     */
    @Override
    public File getDirectory() {
        return this.directory;
    }

    /**
     * Searches for and returns all matching files in a directory.
     * 
     * @return all matching files in a directory
     */
    public File[] listMatchingFiles() {
        return FileUtil.filesMatching(this.directory, patterns);
    }

    @Override
    public String toString() {
        return new StringBuffer("DirSet [").append(this.directory).append("]")
              .append(super.toString()).toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // After construction directory is never null. The null branch only keeps hashCode
        // consistent with equals.
        result = prime * result + ((this.directory == null) ? 0 : this.directory.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DirectorySet other = (DirectorySet) obj;
        if (this.directory == null) {
            if (other.directory != null) {
                return false;
            }
        } else if (!this.directory.equals(other.directory)) {
            return false;
        }
        return true;
    }

    /**
     * Returns {"*"} only when both arrays are null or empty. Otherwise includes is returned as is,
     * even when it is null or empty while excludes has entries.
     */
    private static String[] withDefaultPattern(String[] includes, String[] excludes) {
        if ((includes == null || includes.length == 0) && (excludes == null || excludes.length == 0)) {
            return new String[] {"*"};
        }

        return includes;
    }

}
