package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URL;

/**
 * Reads the sources named in the <code>rebel.xml</code> of an archive or folder.
 *
 * @see RebelXmlIntegrationFactory
 */
public interface RebelXmlIntegration {

  /**
   * @return the classpath sources of the <code>rebel.xml</code> found in the given classpath root, or <code>null</code>.
   */
  RebelSource[] getRebelClassPathSources(File root);

  RebelSource[] getRebelClassPathSources(URL root);

  /**
   * @return the web sources of the <code>rebel.xml</code> found in the given web archive, or <code>null</code>.
   */
  RebelSource[] getRebelWebSources(File war);

  RebelSource[] getRebelWebSources(URL war);

  /**
   * @return the name of the configuration file looked for, e.g. <code>rebel.xml</code>.
   */
  String getRebelResourceName();

}
