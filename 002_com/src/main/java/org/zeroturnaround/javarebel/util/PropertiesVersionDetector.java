/*
 * Loads a properties file through openStream and returns the value of one property as the version.
 */
package org.zeroturnaround.javarebel.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Properties;

/**
 * Version detection implementation that reads property value from a properties file.
 */
public class PropertiesVersionDetector implements FrameworkVersionDetector {

  private final Class<?> target;
  private final String propertiesFile;
  private final String versionProperty;

  public PropertiesVersionDetector(Class<?> context, String propertiesFile, String versionProperty) {
    this.target = context;
    this.propertiesFile = propertiesFile;
    this.versionProperty = versionProperty;
  }

  @Override
  public String detectVersion() {
    // Any failure, such as a missing file or a load error, yields null, as does an absent
    // property; the stream is closed in the finally block even when loading throws.
    try {
      InputStream is = openStream(target, propertiesFile);
      try {
        Properties props = new Properties();
        props.load(is);
        return props.getProperty(versionProperty);
      } finally {
        is.close();
      }
    }
    catch(Exception e) {
      return null;
    }
  }

  /**
   * Protected hook for subclasses; this default opens the file through FrameworkVersionDetectors
   * using this instance's target and file.
   */
  protected InputStream openStream(Class<?> target, String propertiesFile) throws IOException, URISyntaxException {
    return FrameworkVersionDetectors.openStream(this.target, this.propertiesFile);
  }
}
