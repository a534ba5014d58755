/*
 * Selects old bootstrap jars beside the current boot file for BootstrapCacheReset.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.TimeUnit;

class OldBootstrapFilter implements FileFilter {

  final BootstrapCacheReset owner;

  OldBootstrapFilter(BootstrapCacheReset owner) {
    this.owner = owner;
  }

  @Override
  public boolean accept(File pathname) {
    String name = pathname.getName();
    // Accepts names like jrebel-bootstrap*.jar, other than the current boot file's name, that were
    // last modified more than 10 days ago. owner.bootFile is non-null here because
    // cleanOldBootstraps checks it first.
    return name.startsWith("jrebel-bootstrap") && name.endsWith(".jar") && !name.equals(owner.bootFile.getName())
        && pathname.lastModified() < System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10);

  }
}
