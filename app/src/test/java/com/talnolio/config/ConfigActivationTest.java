package com.talnolio.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.talnolio.config.gui.activation.StandaloneJRebelClientAdapter;

import org.junit.Test;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

/**
 * The standalone activation wizard's start (Config.main before its dialog) and its licence-server
 * activation: a licence server that does not answer is refused.
 */
public class ConfigActivationTest {

  @Test
  public void licenceServerThatDoesNotAnswerIsRefused() {
    StandaloneJRebelClientAdapter.init();
    Watcher.init();
    LicensingStatus status = JRebelLicensing.getInstance().activateLicenseToken("http://localhost:9/", "user@example.com");
    assertFalse(status.isValid());
    assertEquals("Incorrect license server team URL. Contact license server administrator.", status.errorMessage.getText());
  }
}
