/*
 * Loads a properties file found beside the target class through
 * FrameworkVersionDetectors.openStream and returns one property's value.
 */
package org.zeroturnaround.javarebel.util;

import java.io.InputStream;
import java.util.Properties;

public class PropertiesVersionDetector implements FrameworkVersionDetector {

  private final Class target;
  private final String propertiesFile;
  private final String versionProperty;

  public PropertiesVersionDetector(Class target, String propertiesFile, String versionProperty) {
    this.target = target;
    this.propertiesFile = propertiesFile;
    this.versionProperty = versionProperty;
  }

  public String detectVersion() {
    // A missing file, a missing class resource or a read error all give null, and a missing
    // property also gives null.
    try {
      InputStream in = FrameworkVersionDetectors.openStream(target, propertiesFile);
      try {
        Properties p = new Properties();
        p.load(in);
        return p.getProperty(versionProperty);
      } finally {
        in.close();
      }
    } catch (Exception e) {
      return null;
    }
  }

}
