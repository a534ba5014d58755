package com.talnolio.javarebel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.UUID;

import org.junit.Test;

import com.talnolio.licensing.UserLicense;

import standin.licenseserver.LicenseServerStandIn;

public class LicenseCheckTest {

  @Test
  public void licenceFileWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
    assertNull(new LicenseFileSource(writeLicense("JRebel").getPath()).getLicense());
  }

  @Test(expected = LicensingException.class)
  public void suiteLicenceFileIsRefusedBeforeItsSignatureIsChecked() throws Exception {
    new LicenseFileSource(writeLicense("RebelSuite").getPath()).getLicense();
  }

  @Test
  public void licenseServerGivesNoValidLicense() throws Exception {
    LicenseServerStandIn server = new LicenseServerStandIn(0);
    server.start();
    try {
      System.setProperty("rebel.license.url", "http://127.0.0.1:" + server.getPort() + "/" + UUID.randomUUID());
      assertFalse(new LicenseServerSource().getLicense().isValid());
    } finally {
      System.clearProperty("rebel.license.url");
      server.stop();
    }
  }

  @Test
  public void invalidLicenceWithoutValidationErrorIsKeptAsFallback() throws Exception {
    LicenseServerStandIn server = new LicenseServerStandIn(0);
    server.start();
    try {
      System.setProperty("rebel.license.url", "http://127.0.0.1:" + server.getPort() + "/" + UUID.randomUUID());
      assertFalse(new CompositeLicensingSource(LicenseInfo::createEmpty).getLicense().isValid());
    } finally {
      System.clearProperty("rebel.license.url");
      server.stop();
    }
  }

  private static File writeLicense(String product) throws Exception {
    HashMap<String, String> payload = new HashMap<>();
    payload.put("Product", product);
    payload.put("Name", "Test User");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(payload);
    }
    UserLicense license = new UserLicense();
    set(license, "license", bytes.toByteArray());
    set(license, "signature", new byte[256]);
    File file = File.createTempFile("jrebel", ".lic");
    file.deleteOnExit();
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
      out.writeObject(license);
    }
    return file;
  }

  private static void set(Object target, String name, Object value) throws Exception {
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(target, value);
  }
}
