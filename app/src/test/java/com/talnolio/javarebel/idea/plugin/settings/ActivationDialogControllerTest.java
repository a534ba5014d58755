package com.talnolio.javarebel.idea.plugin.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * The activation screen's Activate button hands the code to the licensing; a code that no licence
 * backs is refused, and the screen is told so.
 */
public class ActivationDialogControllerTest {

  @Test
  public void anActivationCodeThatNoLicenceBacksIsRefused() throws Exception {
    BlockingQueue<LicensingStatus> finished = new ArrayBlockingQueue<>(1);
    JRebelLicensing.ActivationFinishedListener listener = finished::offer;
    JRebelLicensing.addActivationFinishedListener(listener);
    try {
      new ActivationDialogController().onButtonActivate(null, "not-a-licence-code");
      LicensingStatus status = finished.poll(60, TimeUnit.SECONDS);
      assertNotNull("the activation finished", status);
      assertFalse("the code is refused", status.isValid());
      assertEquals("the licensing's own message", "Invalid license code.", status.errorMessage.getText());
    } finally {
      JRebelLicensing.removeActivationFinishedListener(listener);
    }
  }
}
