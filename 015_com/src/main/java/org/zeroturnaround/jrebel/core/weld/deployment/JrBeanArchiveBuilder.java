/*
 * Records files scanned into a bean archive and returns them.
 */
package org.zeroturnaround.jrebel.core.weld.deployment;

import java.io.File;
import java.util.Collection;

public interface JrBeanArchiveBuilder {

  void jrAddScanned(File file);

  Collection<File> jrGetScanned();
}
