/*
 * Combines JrReinitialize with the root-descriptor methods and adds jrSetArchivist, which takes an
 * archivist and a lastModified map.
 */
package org.zeroturnaround.jrebel.core.glassfish.deployment;

import java.util.Map;

import org.zeroturnaround.jrebel.glassfish.JrReinitialize;

public interface JrBundleDescriptor extends JrReinitialize, JrRootDeploymentDescriptor {
  public void jrSetArchivist(JrArchivist archivist, Map<?, ?> lastModified);
}
