/*
 * Runs once at startup to check a stored license signature, set the license type and print a
 * matching banner. It stops the JVM when the license is missing, invalid or outside its dates. The
 * type starts at 0, becomes 1 when the RSA signature verifies, and is raised to 3 for a commercial
 * license or 2 for a limited one, based on the signed data. After the banner it compares a cached
 * recommended version, starts the update checker, prints bootstrap notices and logs all system
 * properties.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.LicensePublicKey;
import com.talnolio.licensing.UserLicense;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public final class LicenseBanner implements RebelInvokeDescriptors {

  /**
   * Set before any work is done, so a second call returns at once even if the first one stopped
   * partway.
   */
  private static boolean initialized = false;
  // 0 = none, 1 = evaluation, 2 = limited, 3 = commercial
  public static int licenseType = 0;
  /**
   * Bit 1 is set for a limited license whose limited entry is scala.
   */
  public static int flags = 0x0;
  /**
   * Cached class whose package supplies the implementation version shown in the banner.
   */
  private static Class<?> rebelClass;

  public static void initialize() {
    if (initialized) {
      return;
    }
    initialized = true;

    Class<?> clazz = (rebelClass == null ? (rebelClass = classForName("com.talnolio.javarebel.RebelCLI")) : rebelClass);

    // Read from the JAR manifest, with Unknown used when the manifest has no version entry.
    String version = clazz.getPackage().getImplementationVersion();
    if (version == null) {
      version = "Unknown";
    }

    UserLicense license = LicenseManager.loadLicense();

    Date now = new Date();
    RebelLogger.log("Now: " + now);

    PublicKey pubKey;

    Date validUntil = null;
    Date validFrom = null;

    Map<String, Object> licenseData = null;

    // With no stored license the type stays 0, and the final else branch prints the no-license
    // text and exits.
    if (license != null) {
      try {
        pubKey = LicensePublicKey.getPublicKey();

        Signature signature;
        // The signature must verify over the raw license bytes before any of them are
        // deserialised; otherwise the type stays 0.
        signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(pubKey);
        signature.update(license.getLicense());
        if (signature.verify(license.getSignature())) {
          licenseType = 1;
        }

        if (licenseType == 1) {
          // The signed bytes hold a serialized Map with string keys. Its values are cast to
          // String, except for the date entries, which are cast to Date.
          ObjectInputStream oin = new ObjectInputStream(new ByteArrayInputStream(license.getLicense()));
          licenseData = (Map<String, Object>) oin.readObject();
          oin.close();

          RebelLogger.log("License information: " + licenseData);

          boolean commercial = Boolean.valueOf((String) licenseData.get("commercial")).booleanValue();

          // Commercial takes precedence: once the type is 3, the limited check, which requires
          // type 1, no longer matches.
          if (licenseType == 1 && commercial) {
            licenseType = 3;
          }

          String limited = (String) licenseData.get("limited");
          if (limited != null && licenseType == 1 && limited.equals("scala")) {
            licenseType = 2;
            flags |= 1;
          }

          // Evaluation and limited licenses keep their date window under different keys; a
          // commercial license reads no dates.
          if (licenseType == 1) {
            validUntil = (Date) licenseData.get("validUntil");
            validFrom = (Date) licenseData.get("validFrom");
          } else if (licenseType == 2) {
            validUntil = (Date) licenseData.get("limitedUntil");
            validFrom = (Date) licenseData.get("limitedFrom");
          }
        }
      } catch (Exception e) {
        RebelLogger.log("Exception checking the JavaRebel License");
        e.printStackTrace();
        RebelLogger.getInstance("Core").error(e);
      }
    }

    // The banner is hidden only for a commercial license with noBanner set to true; licenseData is
    // non-null whenever the type is 3.
    boolean hidden = (licenseType == 3 &&
        Boolean.valueOf((String) licenseData.get("noBanner")).booleanValue());

    if (!hidden) {
      RebelLogger.echo();
      RebelLogger.echo("##########################################################");
      RebelLogger.echo();
      RebelLogger.echo(" Acme JavaRebel " + version);
      RebelLogger.echo(" (c) Copyright Examplesoft Corp, 2007. All rights reserved.");
      RebelLogger.echo();
    }

    if (licenseType == 3) {
      String nrSeats = (String) licenseData.get("Seats");
      // A personal name is shown only for a single-seat license; a multi-seat license shows only
      // the organization.
      boolean singleSeat = "1".equals(nrSeats);
      if (!hidden) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(" This product is licensed to ");

        if (singleSeat && licenseData.get("Name") != null && !"".equals(licenseData.get("Name"))) {
          buffer.append(licenseData.get("Name"));
          if (licenseData.get("Organization") != null && !"".equals(licenseData.get("Organization"))) {
            buffer.append(" (");
            buffer.append(licenseData.get("Organization"));
            buffer.append(") ");
          }
        } else {
          buffer.append(licenseData.get("Organization"));
        }
        RebelLogger.echo(buffer.toString());

        // Seats is a string: Unlimited, a count, or 1, which prints no seat line.
        if ("Unlimited".equals(nrSeats)) {
          RebelLogger.echo(" for unlimited number of developer seats on site.");
        } else if (nrSeats != null && !"1".equals(nrSeats)) {
          RebelLogger.echo(" for up to " + nrSeats + " developer seats on site. ");
        }
        if (licenseData.get("Comment") != null && !"".equals(licenseData.get("Comment"))) {
          RebelLogger.echo(" " + licenseData.get("Comment"));
        }

        RebelLogger.echo();
        RebelLogger.echo("##########################################################");
        RebelLogger.echo();
      }
    } else if (licenseType == 2) {
      // An expired limited license still prints its full banner, then exits with status 0 after
      // the closing line.
      if (validUntil != null && now.after(validUntil)) {
        RebelLogger.echo(" YOUR JAVAREBEL LIMITED LICENSE HAS EXPIRED!");
      }

      StringBuffer buffer = new StringBuffer();
      buffer.append(" This product is licensed to ");
      if (licenseData.get("Name") != null && !"".equals(licenseData.get("Name"))) {
        buffer.append(licenseData.get("Name"));
        if (licenseData.get("Organization") != null && !"".equals(licenseData.get("Organization"))) {
          buffer.append(" (");
          buffer.append(licenseData.get("Organization"));
          buffer.append(") ");
        }
      } else {
        buffer.append(licenseData.get("Organization"));
      }
      RebelLogger.echo(buffer.toString());

      if (validUntil != null) {
        RebelLogger.echo(" until " + SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, Locale.ENGLISH).format(validUntil));
      }

      String nrSeats = (String) licenseData.get("Seats");
      if ("Unlimited".equals(nrSeats)) {
        RebelLogger.echo(" for unlimited number of developer seats on site.");
      } else if (nrSeats != null && !"1".equals(nrSeats)) {
        RebelLogger.echo(" for up to " + nrSeats + " developer seats on site. ");
      }
      if (licenseData.get("Comment") != null && !"".equals(licenseData.get("Comment"))) {
        RebelLogger.echo(" With the following restrictions: ");
        RebelLogger.echo(" " + (String) licenseData.get("Comment"));
      }

      RebelLogger.echo();
      RebelLogger.echo("##########################################################");
      RebelLogger.echo();

      if (validUntil != null && now.after(validUntil)) {
        System.exit(0);
      }
    } else if (licenseType == 1) {
      if (validUntil == null || now.after(validUntil)) {
        RebelLogger.echo(" YOUR JAVAREBEL EVALUATION LICENSE HAS EXPIRED!");
      } else if (validFrom == null || now.before(validFrom)) {
        RebelLogger.echo(" YOUR JAVAREBEL EVALUATION COULD NOT HAVE STARTED YET!");
      } else {
        // Whole days left, rounded down, plus one so that the last day shows as 1. With 36 hours
        // left, 129600000 / 86400000 = 1, which is printed as 2 days.
        long msLeft = validUntil.getTime() - now.getTime();
        long daysLeft = msLeft / (24 * 3600 * 1000);

        RebelLogger.echo(" You are running JavaRebel evaluation license.");
        RebelLogger.echo(" You have " + (daysLeft + 1) + " days until the license expires. ");
        RebelLogger.echo();
        RebelLogger.echo(" You will see this notification until you obtain a ");
        RebelLogger.echo(" full license for your installation. ");
      }

      RebelLogger.echo("                                                          ");
      RebelLogger.echo(" Visit www.vendor.example for instructions on obtaining   ");
      RebelLogger.echo(" a full license. If you wish to continue your evaluation  ");
      RebelLogger.echo(" please e-mail to support@vendor.example.                 ");
      RebelLogger.echo("                                                          ");
      RebelLogger.echo(" If you think you should not see this message contact     ");
      RebelLogger.echo(" support@vendor.example or check that you have your       ");
      RebelLogger.echo(" license file in the same directory as the JAR file.      ");
      RebelLogger.echo("                                                          ");

      RebelLogger.echo("##########################################################");
      RebelLogger.echo();

      // An evaluation outside its window exits with status 0; a valid one is passed to
      // saveTempLicense.
      if (validUntil == null || now.after(validUntil)) {
        System.exit(0);
      } else if (validFrom == null || now.before(validFrom)) {
        System.exit(0);
      } else {
        LicenseManager.saveTempLicense(license);
      }
    } else {
      RebelLogger.echo(" YOU DO NOT HAVE A VALID JAVAREBEL LICENSE!               ");
      RebelLogger.echo("                                                          ");
      RebelLogger.echo(" Visit www.vendor.example for instructions on obtaining   ");
      RebelLogger.echo(" a full or evaluation license.                            ");
      RebelLogger.echo("                                                          ");
      RebelLogger.echo(" If you think you should not see this message contact     ");
      RebelLogger.echo(" support@vendor.example or check that you have your       ");
      RebelLogger.echo(" license file in the same directory as the JAR file.      ");
      RebelLogger.echo("                                                          ");
      RebelLogger.echo("##########################################################");
      RebelLogger.echo();
      System.exit(0);
    }

    // The newer-version notice is skipped when the banner is hidden, but the update checker still
    // starts.
    if (!hidden) {
      checkVersion(version);
    }

    new VersionUpdateChecker().start();

    // A false sameClassLoader marks the legacy installation mode, which gets a notice on how to
    // switch.
    if (!RebelBootstrap.sameClassLoader) {
      RebelLogger.echo();
      RebelLogger.echo("JavaRebel: Legacy Java 1.4 installation mode, use new mode instead!");
      RebelLogger.echo("JavaRebel: Generate 'javarebel-bootstrap.jar' by running 'java -jar javarebel.jar'");
      RebelLogger.echo("JavaRebel: And add '-noverify -Xbootclasspath/p:javarebel-bootstrap.jar;javarebel.jar' to JVM command line!");
      RebelLogger.echo();
    }

    // Iterates over a copy, so a change to the messages list while echoing cannot disturb the
    // loop.
    for (String message : new ArrayList<String>(RebelBootstrap.messages)) {
      RebelLogger.echo(message);
    }

    String bootstrapPropertiesName = "javarebel-bootstrap.properties";
    InputStream bootstrapProperties = ClassLoader.getSystemResourceAsStream(bootstrapPropertiesName);
    if (bootstrapProperties != null) {
      Properties props = new Properties();

      try {
        props.load(bootstrapProperties);

        // Warns when the bootstrap properties record a java.runtime.version that differs from the
        // running JVM's.
        if (!props.getProperty("java.runtime.version").equals(System.getProperty("java.runtime.version"))) {
          RebelLogger.echo();
          RebelLogger.echo("JavaRebel: 'javarebel-bootstrap.jar' was generated with a different Java version!");
          RebelLogger.echo("JavaRebel: 'javarebel-bootstrap.jar' Java version: '" + props.getProperty("java.runtime.version") + "'!");
          RebelLogger.echo("JavaRebel: Running Java version: '" + System.getProperty("java.runtime.version") + "'!");
          RebelLogger.echo("JavaRebel: Please regenerate the bootstrap JAR by running 'java -jar javarebel.jar'");
          RebelLogger.echo();
        }
      } catch (IOException e) {
        RebelLogger.getInstance("Core").error(e);
      } finally {
        try {
          bootstrapProperties.close();
        } catch (IOException e1) {
          RebelLogger.getInstance("Core").error(e1);
        }
      }
    }

    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Writes all system properties in Properties format and logs them. store writes ISO-8859-1,
      // which is why the same charset is used to decode.
      System.getProperties().store(baos, null);

      RebelLogger.log(new String(baos.toByteArray(), "ISO-8859-1"));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

  }

  /**
   * Reads the first line of a version file in the temp directory and announces it when it differs
   * from the running version and is not one of the listed older releases. A missing file returns
   * quietly, and any error, such as an empty file giving a null line, is only logged.
   */
  private static void checkVersion(String currentVersion) {
    try {
      File temp = new File(System.getProperty("java.io.tmpdir"));
      File versionCacheFile = new File(temp, "javarebel-version");
      if (!versionCacheFile.exists()) {
        return;
      }

      BufferedReader r = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(versionCacheFile))));
      String recommendedVersion = null;
      try {
        recommendedVersion = r.readLine().trim();
        currentVersion = currentVersion.trim();

        String[] versions = new String[]{"1.0", "1.0.1", "1.0.2", "1.0.3", "1.0.4", "1.0.5",
            "1.0.6", "1.0.7", "1.1"};
        HashSet<String> versionSet = new HashSet<String>(Arrays.asList(versions));
        // Both conditions must hold: a cached 1.0.5 is in the set and prints nothing, a cached 2.0
        // against a running 2.0 matches regardless of case and prints nothing, and a cached 2.1
        // against a running 2.0 prints the notice.
        if (!versionSet.contains(recommendedVersion) && !recommendedVersion.equalsIgnoreCase(currentVersion)) {
          RebelLogger.echo();
          RebelLogger.echo("JavaRebel: A newer version '" + recommendedVersion + "' is available for download ");
          RebelLogger.echo("JavaRebel: from http://www.acme.example/download.");
          RebelLogger.echo();
        }
      } finally {
        r.close();
      }
    } catch (Throwable e) {
      RebelLogger.getInstance("Core").error(e);
    }
  }

  /**
   * Wraps ClassNotFoundException in NoClassDefFoundError, so the lookup in initialize needs no
   * checked handling.
   */
  private static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
