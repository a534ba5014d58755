/*
 * Adapts the JRebel client to the IDE plugin: it is built from a jar file and exposes only the
 * installation VM arguments. It reports the jar's human-readable version as its string form and
 * names a fixed temp folder in the user's home directory.
 */
package com.talnolio.javarebel.idea.plugin.activation;

import java.io.File;

import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class JRebelIntellij extends JRebel {

    public JRebelIntellij(File jarFile) {
        super(jarFile);
    }

    /**
     * Only the VM options needed for JRebel installation are added.
     */
    public ArgChanges getJVMArgAdditions(JavaVM jvm, ProgressMonitor monitor) throws Exception {
        // Delegates to the inherited installation-argument logic, with nothing extra added.
        return getInstallationArgs(jvm, monitor);
    }

    @Override
    public String toString() {
        return jrebelJar.getHumanReadableVersionInfo();
    }

    public static File getIntelliJTempDir() {
        return new File(JRebelCommon.getUserHomeDir(), ".intellij_temp");
    }

}
