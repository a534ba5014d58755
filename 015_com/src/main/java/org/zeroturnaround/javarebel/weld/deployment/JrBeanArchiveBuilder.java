/*
 * Interface for recording scanned files and reading back that collection.
 */
package org.zeroturnaround.javarebel.weld.deployment;

import java.io.File;
import java.util.Collection;

public interface JrBeanArchiveBuilder {

    public void jrAddScanned(File file);

    public Collection<File> jrGetScanned();
}
