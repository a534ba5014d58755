/*
 * Describes a directory whose matching subdirectories are listed on demand. The constructor checks
 * the path and stores its canonical form, PathSource keeps the include and exclude patterns and
 * builds the shared filter, and getDirectories hands the directory and that filter to
 * FileUtils2.findFiles. When neither includes nor excludes are given, defaultIncludes supplies the
 * single pattern "*".
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;

/**
 * Directory set source definition.
 *
 * <b>Note: </b> This class is immutable.
 *
 */
public class DirSetSource extends PathSource {

    private final File directory;

    public DirSetSource(String name, String[] includes, String[] excludes) {
        // defaultIncludes must be static because no instance member may be used before the super
        // call, so the patterns are settled before the name is even checked.
        super(defaultIncludes(includes, excludes), excludes);

        if (name == null) {
            throw new IllegalArgumentException("Name must be provided");
        }

        File f = new File(name);
        // The checks run in order: exists, not a plain file, absolute. A relative name is looked
        // up against the working directory here, but it is still rejected by the absolute check
        // below.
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
            // The canonical form resolves "." and ".." segments, so "/a/b/../c" and "/a/c" give
            // equal sources in equals and hashCode.
            this.directory = f.getCanonicalFile();
        } catch (IOException ex) {
            throw new IllegalStateException("Could not get canonical path of directory '" + name + "'");
        }
    }

    public File getFile() {
        return directory;
    }

    /**
     * @return includes directories
     */
    public File[] getDirectories() {
        // The access control context current at this call is passed along with the directory and
        // filter.
        return FileUtils2.findFiles(directory, filter, AccessController.getContext());
    }

    public String toString() {
        return new StringBuffer("DirSet [").append(directory).append("]").append(super.toString()).toString();
    }

    /**
     * @see Object#hashCode()
     */
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((directory == null) ? 0 : directory.hashCode());
        return result;
    }

    /**
     * @see Object#equals(Object)
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // super.equals already returns false for null and for another class, so the cast below
        // cannot fail.
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        final DirSetSource other = (DirSetSource)obj;
        if (directory == null) {
            if (other.directory != null) return false;
        } else if (!directory.equals(other.directory)) return false;
        return true;
    }

    private static String[] defaultIncludes(String[] includes, String[] excludes) {
        // Example: includes null and excludes {"tmp"} keeps includes null, so only the exclude
        // applies; both null or empty gives {"*"}.
        if ((includes == null || includes.length == 0) &&
            (excludes == null || excludes.length == 0)) {
            return new String[] { "*" };
        }
        return includes;
    }

}
