package com.talnolio.licensing;

import org.zeroturnaround.javarebel.LicensingLogger;

/**
 * Creates a new FileLicensingLogger on every call; none are cached.
 */
public class LicensingLoggerFactory2 implements LicensingLogger.Factory {
  
  @Override
  public LicensingLogger prefix(String s) {
    return new FileLicensingLogger(s);
  }
  
}
