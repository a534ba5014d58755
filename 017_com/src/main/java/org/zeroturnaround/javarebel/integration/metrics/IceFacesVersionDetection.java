/*
 * Reads the ICEfaces version from the Implementation-Version entry of the per-entry section named
 * org.icefaces in the manifest that FrameworkVersionDetectors finds for the target class.
 */
package org.zeroturnaround.javarebel.integration.metrics;

import java.util.jar.Attributes;

import org.zeroturnaround.javarebel.util.FrameworkVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;

/**
 * Detect the version of IceFaces based on the information found in the IceFaces
 * JAR manifest.
 */
public class IceFacesVersionDetection implements FrameworkVersionDetector {

  private Class target;

  public IceFacesVersionDetection(Class target) {
    this.target = target;
  }

  /**
   * Returns null when there is no org.icefaces section, when the section lacks the entry, or when
   * any exception is thrown while finding or reading the manifest, so callers never see an
   * exception.
   */
  public String detectVersion() {
    try {
      Attributes attributes = FrameworkVersionDetectors.manifest(target).getAttributes("org.icefaces");
      if (attributes == null)
        return null;
      return attributes.getValue("Implementation-Version");
    } catch (Exception e) {
      return null;
    }
  }

}
