/*
 * Declares a bundle descriptor that combines reinitialization and root descriptor revalidation
 * with setting an archivist together with its annotation map.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import java.util.Map;

import org.zeroturnaround.jrebel.glassfish.JrReinitialize;

public interface JrBundleDescriptor extends JrReinitialize, JrRootDeploymentDescriptor {

    void jrSetArchivist(JrArchivist archivist, Map<?, ?> anns);
}
