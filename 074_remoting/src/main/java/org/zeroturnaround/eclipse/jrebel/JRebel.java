package org.zeroturnaround.eclipse.jrebel;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.jrebel.extension.AgentProvider;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;

/**
 * The agent the Eclipse plug-ins start programs with: the one that the first agentProvider
 * extension gives.
 */
public class JRebel extends org.zeroturnaround.jrebel.client.JRebel {

  public JRebel(File jarFile) {
    super(jarFile);
  }

  /** Whether an installed plug-in provides an agent. */
  public static boolean isConfigured() {
    return getConfigured() != null;
  }

  /** The licensing that the agents of this Eclipse share. */
  public static JRebelLicensing getLicensing() {
    return new JRebelLicensingCLI();
  }

  public JRebelLicensing getLicensing(JRebelConfiguration configuration) {
    return getLicensing(configuration, null);
  }

  /** The licensing is the same for every configuration and VM. */
  public JRebelLicensing getLicensing(JRebelConfiguration configuration, JavaVM javaVM) {
    return getLicensing();
  }

  static JRebel getConfigured() {
    for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(AgentProvider.EXTENSION_POINT)) {
      try {
        JRebel agent = ((AgentProvider) element.createExecutableExtension("class")).getAgent();
        if (agent != null) {
          return agent;
        }
      } catch (CoreException e) {
        RebelLog.log(e);
      }
    }
    return null;
  }
}
