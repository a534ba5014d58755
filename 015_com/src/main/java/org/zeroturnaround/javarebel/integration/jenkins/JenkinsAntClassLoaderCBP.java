/*
 * Reuses the Ant class loader processor and changes only which packages the inserted code can name
 * briefly: Ant's util package and jenkins.util.
 */
package org.zeroturnaround.javarebel.integration.jenkins;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.javarebel.integration.ant.AntClassLoaderCBP;

public class JenkinsAntClassLoaderCBP extends AntClassLoaderCBP {

  @Override
  protected void importAntPackages(ClassPool pool) {
    pool.importPackage("org.apache.tools.ant.util");
    pool.importPackage("jenkins.util");
  }

}
