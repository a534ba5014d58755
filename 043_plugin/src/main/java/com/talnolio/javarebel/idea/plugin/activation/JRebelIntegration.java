/*
 * Creates two JRebel agent handles when the IDE application component starts, one from the legacy
 * agent path and one from the Griffin agent path, and hands them to the rest of the plugin through
 * getInstance. Both fields are volatile and are cleared on dispose, so callers can get null before
 * init, after dispose, or when construction threw.
 */
package com.talnolio.javarebel.idea.plugin.activation;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.javarebel.idea.plugin.EmbeddedJRebelPath;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelIntegration implements ApplicationComponent {

	private static final Log log = Log.getInstance(JRebelIntegration.class);

	/**
	 * Volatile so a thread other than the one running initComponent or disposeComponent sees the
	 * latest assignment.
	 */
	private volatile JRebel legacyJRebel, griffinJRebel;

	public static JRebelIntegration getInstance() {
		return ApplicationManager.getApplication().getComponent(JRebelIntegration.class);
	}

	public void initComponent() {
		// If the first constructor throws, the second is never attempted and both handles stay
		// null; the error is only logged.
		try {
			this.legacyJRebel = new JRebelIntellij(new File(EmbeddedJRebelPath.getLegacyAgentPath()));
			this.griffinJRebel = new JRebelIntellij(new File(EmbeddedJRebelPath.getGriffinAgentPath()));
		} catch (Exception e) {
			log.error(e);
		}
	}

	public JRebelLicensing getLicensing() {
		// Licensing comes from a library-wide singleton, not from either agent handle.
		return JRebelLicensing.getInstance();
	}

	public JRebel getLegacyJRebel() {
		return legacyJRebel;
	}

	public JRebel getGriffinJRebel() {
		return griffinJRebel;
	}

	public void disposeComponent() {
		this.legacyJRebel = null;
		this.griffinJRebel = null;
	}

	@NotNull
	public String getComponentName() {
		return JRebelIntegration.class.getSimpleName();
	}
}
