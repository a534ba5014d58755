/*
 * Maven version detector whose resources are opened through the given class's own class loader.
 */
package org.zeroturnaround.javarebel.integration.vaadin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

import org.zeroturnaround.javarebel.util.MavenVersionDetector;

class VaadinVersionDetector$1 extends MavenVersionDetector
{
  VaadinVersionDetector$1(Class clazz, String groupId, String artifactId)
  {
    super(clazz, groupId, artifactId);
  }

  protected InputStream openStream(Class<?> clazz, String resource)
          throws IOException, URISyntaxException
  {
    // A class loader resolves names from its roots, not relative to the class's package.
    return clazz.getClassLoader().getResourceAsStream(resource);
  }
}
