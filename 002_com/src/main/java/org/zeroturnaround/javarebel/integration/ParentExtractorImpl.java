package org.zeroturnaround.javarebel.integration;

import org.zeroturnaround.javarebel.integration.metrics.OpenTelemetryVersionDetection;

public class ParentExtractorImpl {

  public static class CwaInjector {

    /**
     * The OpenTelemetry javaagent adds its ClassFileTransformer when it starts, and its
     * bootstrap classes are then on the boot class path.
     */
    public static boolean isOpenTelemetryClassFileTransformerAdded() {
      return OpenTelemetryVersionDetection.isJavaagentStarted();
    }
  }
}
