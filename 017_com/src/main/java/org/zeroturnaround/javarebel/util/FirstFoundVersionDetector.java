/*
 * Asks each wrapped detector in list order and returns the first non-null version. It returns null
 * when every detector returns null or the list is empty.
 */
package org.zeroturnaround.javarebel.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class FirstFoundVersionDetector implements FrameworkVersionDetector {

  private final List detectors;

  public FirstFoundVersionDetector(FrameworkVersionDetector[] detectors) {
    // Arrays.asList gives a fixed-size view, so later writes to the array are seen here.
    this.detectors = Arrays.asList(detectors);
  }
  
  public FirstFoundVersionDetector(List/*FrameworkVersionDetector*/ detectors) {
    this.detectors = detectors;
  }

  public String detectVersion() {
    for (Iterator it = detectors.iterator(); it.hasNext();) {
      FrameworkVersionDetector detector = (FrameworkVersionDetector) it.next();
      String version = detector.detectVersion();
      if (version != null)
        return version;
    }
    return null;
  }

}
