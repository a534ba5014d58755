package org.zeroturnaround.javarebel.cloud;

public final class CloudDetectorFactory {

  private static final CloudDetector INSTANCE;

  static {
    try {
      // Loaded by name, so the SDK needs no compile-time link to the core.
      INSTANCE = (CloudDetector) Class.forName("com.talnolio.javarebel.CloudPlatformDetector").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize CloudDetector", e);
    }
  }

  private CloudDetectorFactory() {
  }

  public static CloudDetector getInstance() {
    return INSTANCE;
  }

}
