package com.talnolio.javarebel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.UUID;

import org.junit.Test;

import standin.licenseserver.LicenseServerStandIn;

/**
 * The end of the agent's start (ClassLoaderInitializer.start(false)) hands over to the bootstrap,
 * which ends in the licence check: with no licence the licence is not valid.
 */
public class BootstrapHandOffTest {

  @Test
  public void agentStartRunsTheBootstrapUpToTheLicenceCheck() throws Exception {
    LicenseServerStandIn server = new LicenseServerStandIn(0);
    server.start();
    try {
      System.setProperty("rebel.license.url", "http://127.0.0.1:" + server.getPort() + "/" + UUID.randomUUID());
      System.setProperty("rebel.cloud_detector_plugin", "false");
      System.setProperty("rebel.usage_reporting", "false");
      // the version that the agent jar's manifest gives (classes run from a folder have none)
      Field version = PluginConfig.class.getDeclaredField("specificationVersion");
      version.setAccessible(true);
      version.set(null, "1.0-SNAPSHOT");
      ClassLoaderInitializer.start(false);
      assertTrue(JavaRebelBootstrap.initialized);
      assertFalse(LicensingManager.getLicense().isValid());
    } finally {
      System.clearProperty("rebel.license.url");
      server.stop();
    }
  }
}
