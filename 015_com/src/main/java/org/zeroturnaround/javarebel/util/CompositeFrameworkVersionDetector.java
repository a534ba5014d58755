/*
 * Tries its detectors in array order and returns the first non-null version, logging at trace
 * level which detector produced it. If every detector returns null, or the array is empty, the
 * result is null.
 */
package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Accumulator for {@link FrameworkVersionDetector}s. Delegates to internal detectors until first found.
 */
public class CompositeFrameworkVersionDetector implements FrameworkVersionDetector
{
  private static final Logger log = LoggerFactory.getLogger("CompositeFrameworkVersionDetector"); 
  
  private final FrameworkVersionDetector[] versionDetectors;

  public CompositeFrameworkVersionDetector(FrameworkVersionDetector... versionDetectors)
  {
    this.versionDetectors = versionDetectors;
  }

  public String detectVersion()
  {
    // Zero-based position for the trace message, e.g. #2 when the third detector succeeds.
    int i = 0;
    String version = null;
    for (FrameworkVersionDetector detector : versionDetectors) {
      if ((version = detector.detectVersion()) != null) {
        log.trace("Detector #{} {} detected: {}", Integer.valueOf(i), MiscUtil.identityToString(detector), version);
        return version;
      }
      i++;
    }
    return null;
  }
}
