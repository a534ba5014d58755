/*
 * Bundle descriptor contract that combines reinitialization and root-descriptor validation, plus a
 * setter pairing an archivist with an annotation-information map.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import java.util.Map;

import org.zeroturnaround.jrebel.glassfish.JrReinitialize;

public interface JrBundleDescriptor extends JrReinitialize, JrRootDeploymentDescriptor {
  void jrSetArchivist(JrArchivist archivist, Map<?, ?> annotationInfo);
}
