/*
 * JRebel client that keeps its JAR copies in .intellij_temp under the user properties directory.
 */
package com.talnolio.javarebel.idea.plugin.activation;

import com.talnolio.javarebel.idea.plugin.Util;

import java.io.File;

import org.zeroturnaround.jrebel.client.JRebel;

public class JRebelIntellij extends JRebel {

	public JRebelIntellij(File jarFile) {
		super(jarFile);
	}

	@Override
	public File getJRebelJarCopyDir() {
		// Ensures the parent directory exists first.
		return new File(Util.ensureJRebelPropertiesDir(), ".intellij_temp");
	}

}
