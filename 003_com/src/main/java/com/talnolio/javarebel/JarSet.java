package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * Defines the location and filters for a single archive file that should be monitored.
 */
public class JarSet extends PatternSet {

    /**
     * Canonical file instance of the monitored JAR file.
     */
    private final File file;

    /**
     * Creates a new instance of JarSet.
     *
     * @param path Absolute path to the JAR file.
     * @param includes Ant include patterns (can be <code>null</code> or empty)
     * @param excludes Ant exclude patterns (can be <code>null</code> or empty)
     */
    public JarSet(String path, String[] includes, String[] excludes) {
        // Unlike DirSet, no "*" include is added when both pattern lists are empty.
        super(includes, excludes);

        if (path == null) {
            throw new IllegalArgumentException("Name must be provided");
        }

        File file = new File(path);
        if (!file.exists()) {
            throw new IllegalArgumentException("File '" + path + "' does not exist");
        }

        // This tests isDirectory rather than isFile. An existing path that is neither reaches the
        // JAR check, which then decides.
        if (file.isDirectory()) {
            throw new IllegalArgumentException("File '" + path + "' is a directory");
        }

        if (!file.isAbsolute()) {
            throw new IllegalArgumentException("Path of file '" + path + "' is not absolute");
        }

        // This runs on the path as given, before it is made canonical.
        if (!FileUtil.isJarFile(file)) {
            throw new IllegalArgumentException("File '" + path + "' could not be opened as a JAR file");
        }

        try {
            // The canonical form makes sets naming the same JAR through different paths compare
            // equal and hash alike.
            this.file = file.getCanonicalFile();
        }
        catch (IOException ex) {
            throw new IllegalStateException("Could not get canonical path of file '" + path + "'");
        }
    }

    /**
     * Returns the canonical file of the monitored JAR file.
     *
     * @return The canonical file of the monitored JAR file
     */
    public File getFile() {
        return this.file;
    }

    /**
     * Returns the inherited matcher itself, so callers share it with this set.
     */
    public ClassFilter2 getOptions() {
        return this.matcher;
    }

    /**
     * Returns a string representation of this object.
     *
     * @return The string representation of this object
     */
    public String toString() {
        StringBuffer bfr = new StringBuffer("JAR [");
        bfr.append(file);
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
        result = PRIME * result + (file == null ? 0 : file.hashCode());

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

        JarSet other = (JarSet) o;
        if (file == null) {
            if (other.file != null) {
                return false;
            }
        }
        else if (!file.equals(other.file)) {
            return false;
        }

        return true;
    }
}
