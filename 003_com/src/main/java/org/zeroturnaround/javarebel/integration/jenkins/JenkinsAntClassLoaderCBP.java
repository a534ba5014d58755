/*
 * Reuses the inherited Ant class loader processing, but makes the javassist class pool resolve
 * unqualified names from both org.apache.tools.ant.util and jenkins.util.
 */
package org.zeroturnaround.javarebel.integration.jenkins;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.javarebel.integration.ant.AntClassLoaderCBP;

public class JenkinsAntClassLoaderCBP extends AntClassLoaderCBP {
    protected void importAntPackages(ClassPool cp) {
        cp.importPackage("org.apache.tools.ant.util");
        cp.importPackage("jenkins.util");
    }    
}
