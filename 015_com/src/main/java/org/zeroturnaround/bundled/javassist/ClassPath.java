package org.zeroturnaround.bundled.javassist;

import java.io.InputStream;
import java.net.URL;

/**
 * Looks up class files by class name. openClassfile may throw NotFoundException, while find
 * returns a URL.
 */
public interface ClassPath {
    /*
     * Opens the class file, which is specified by <code>classname</code>.
     */
    public InputStream openClassfile(String classname)
        throws NotFoundException;

    /*
     * Obtains a URL for the input stream obtained by
     * <code>openClassfile(classname)</code>.
     */
    public URL find(String classname);
}
