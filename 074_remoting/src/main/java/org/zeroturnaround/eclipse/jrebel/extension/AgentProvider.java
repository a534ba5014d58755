package org.zeroturnaround.eclipse.jrebel.extension;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.zeroturnaround.eclipse.jrebel.JRebel;

/**
 * An agent contributed to the agentProvider extension point: its "location" attribute names the
 * agent jar inside the contributing plug-in, resolved to a file when the extension is created.
 */
public abstract class AgentProvider implements IExecutableExtension {

  public static final String EXTENSION_POINT = "org.zeroturnaround.eclipse.remoting.agentProvider";

  protected File resolvedLocation;

  public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
    String location = config.getAttribute("location");
    try {
      URL entry = Platform.getBundle(config.getContributor().getName()).getEntry(location);
      resolvedLocation = new File(FileLocator.toFileURL(entry).getPath());
    } catch (IOException | RuntimeException e) {
      throw new CoreException(new Status(IStatus.ERROR, config.getContributor().getName(), "Agent not found: " + location, e));
    }
  }

  public abstract JRebel getAgent();
}
