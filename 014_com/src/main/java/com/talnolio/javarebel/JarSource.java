/*
 * Describes a single JAR file given by an absolute path. The constructor checks that the file
 * exists, is not a directory, is absolute and opens as a JAR, then keeps its canonical form.
 * PathSource stores the patterns and builds the filter that getFilter returns. No default include
 * is added.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * JAR file source definition.
 * 
 * <b>Note: </b> This class is immutable.
 * 
 */
public class JarSource extends PathSource {

    private final File jarFile;

    public JarSource(String name, String[] includes, String[] excludes) {
        super(includes, excludes);

        if (name == null) {
            throw new IllegalArgumentException("Name must be provided");
        }

        File f = new File(name);
        if (!f.exists()) {
            throw new IllegalArgumentException("File '" + name + "' does not exist");
        }

        // Directories and relative paths are rejected before FileUtils2.isValidJar is called, so
        // the JAR check only sees an existing, absolute, non-directory path.
        if (f.isDirectory()) {
            throw new IllegalArgumentException("File '" + name + "' is a directory");
        }

        if (!f.isAbsolute()) {
            throw new IllegalArgumentException("Path of file '" + name + "' is not absolute");
        }

        if (!FileUtils2.isValidJar(f)) {
            throw new IllegalArgumentException("File '" + name + "' could not be opened as a JAR file");
        }

        try {
            // Canonicalising lets two spellings of the same file compare and hash equal.
            this.jarFile = f.getCanonicalFile();
        } catch (IOException ex) {
            throw new IllegalStateException("Could not get canonical path of file '" + name + "'");
        }
    }

    public File getFile() {
        return jarFile;
    }

    /**
     * Returns the same value as getFile; Resources.parseWar uses it for a packed WAR file.
     */
    public File getJarFile() {
        return jarFile;
    }

    public PatternFilter getFilter() {
        return filter;
    }

    public String toString() {
        return new StringBuffer("JAR [").append(jarFile).append("]").append(super.toString()).toString();
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((jarFile == null) ? 0 : jarFile.hashCode());
        return result;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // super.equals has already compared the class and the patterns, so only the file remains.
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        final JarSource other = (JarSource)obj;
        if (jarFile == null) {
            if (other.jarFile != null) return false;
        } else if (!jarFile.equals(other.jarFile)) return false;
        return true;
    }
    
}
