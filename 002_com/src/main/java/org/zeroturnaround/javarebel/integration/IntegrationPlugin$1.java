/*
 * Callback holding its IntegrationPlugin; once the application's main method has been called, it
 * runs OpenTelemetry version detection.
 */
package org.zeroturnaround.javarebel.integration;

import org.zeroturnaround.javarebel.AfterMainCallback;
import org.zeroturnaround.javarebel.integration.metrics.OpenTelemetryVersionDetection;

class IntegrationPlugin$1 implements AfterMainCallback {

   final IntegrationPlugin plugin;

   IntegrationPlugin$1(IntegrationPlugin plugin) {
      this.plugin = plugin;
   }

   public void afterMainCalled() {
      OpenTelemetryVersionDetection.detect();
   }
}
