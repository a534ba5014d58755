/*
 * Adapts the JRebel client to IntelliJ: the agent jar is copied into a ".intellij_temp" folder
 * under the JRebel user home, and the inherited installation arguments for a JVM are made public
 * under a new name.
 */
package com.talnolio.javarebel.idea.plugin.activation;

import java.io.File;

import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class JRebelIntellij extends JRebel {

	public JRebelIntellij(File agentJar) {
		super(agentJar);
	}

	@Override
	public File getJRebelJarCopyDir() {
		return new File(JRebelCommon.getUserHomeDir(), ".intellij_temp");
	}

	public ArgChanges getJVMArgAdditions(JavaVM javaVM, ProgressMonitor monitor) throws Exception {
		return super.getInstallationArgs(javaVM, monitor);
	}

	@Override
	public String toString() {
		// Shows the agent jar's readable version info instead of the default object text.
		return jrebelJar.getHumanReadableVersionInfo();
	}
}
