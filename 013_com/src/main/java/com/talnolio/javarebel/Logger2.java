/*
 * Sets up class filters and monitored directories from system properties, loads plugins named by a
 * property or by manifest attributes, and at startup verifies a signed license, prints a banner
 * and may end the JVM. configureFilters and loadPlugins can run before startup; text they pass to
 * logMessage waits in pendingMessages until startup prints it and sets the queue to null, after
 * which logMessage echoes at once. startup runs its body once, guarded by initialized, and calls
 * checkLicense, which sets the public static licenseLevel, licensed and licenseFlags fields.
 * Plugin classes are recorded in loadedPlugins so a class reached twice gets preinit called only
 * once.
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
import java.net.URL;
import java.security.PublicKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Manifest;

import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Plugin;

/**
 * Configures class filters, loads plugins and checks the license at startup.
 */
public class Logger2 implements ProxyDescriptors {

  /**
   * Set by the first startup call; any later call returns at once without checking the license
   * again.
   */
  private static boolean initialized = false;

  /**
   * License level: 0 - invalid 1 - evaluation 2 - limited 3 - commercial
   */
  public static int licenseLevel = 0;

  /** License status flag set by the license check. */
  public static boolean licensed = false;

  /** License flags; bit 1 marks a Scala-limited license. */
  public static int licenseFlags = 0;

  /** Blocked license uids. */
  private static final Set blockedUids = new HashSet();

  static {
    // A license whose uid is in this set drops to level 0 in checkLicense even when its signature
    // verifies.
    final String[] nasties = { "ef3062d6-1839-4ade-b07d-15a5b7f9c7d7" };

    for (int i = 0; i < nasties.length; i++)
      blockedUids.add(nasties[i]);
  }

  /**
   * Loaded plugins.
   */
  private static final Set loadedPlugins = new HashSet();

  /** Pending messages, List for console output. */
  private static List pendingMessages = Collections.synchronizedList(new ArrayList());

  /**
   * Resolved on the first initPlugin call and then reused; a plugin equal to it is loaded without
   * the "Found plugin" notice.
   */
  static Class integrationPluginClass;
  /**
   * Resolved on the first checkLicense call; its package supplies the version and title shown in
   * the banner.
   */
  static Class rebelCliClass;

  /**
   * Order matters: filters are cleared, the file-based include filter goes first, then the
   * optional include, exclude and combined package filters, then the rebel.dirs entries. A
   * property that is absent adds nothing.
   */
  public static void configureFilters() {
    VerifyChecker.legacyFlag = true;
    Configuration config = ConfigurationFactory.getInstance();

    config.clearManagedFilters();
    config.addIncludeManagedFilter(new FileClassFilter());

    // "rebel.packages_include" parameter
    if (System.getProperty("rebel.packages_include") != null) {
      String[] includePackages = splitPackages(System.getProperty("rebel.packages_include"));
      config.addIncludeManagedFilter(new IncludeListFilter(includePackages));
    }

    // "rebel.packages_exclude" parameter
    if (System.getProperty("rebel.packages_exclude") != null) {
      String[] excludePackages = splitPackages(System.getProperty("rebel.packages_exclude"));
      config.addExcludeManagedFilter(new ExcludeListFilter(excludePackages));
    }

    // "rebel.packages" behaves as "include" and "exclude" at the same time,
    // so we handle it separately.
    if (System.getProperty("rebel.packages") != null) {
      String[] packages = splitPackages(System.getProperty("rebel.packages"));
      config.addIncludeManagedFilter(new PackageFilter(packages));
      config.addExcludeManagedFilter(new ExcludePrefixClassFilter(packages));
    }

    // "rebel.dirs" parameter.
    // We use it to add comma-separated dirs to the list of paths to be monitored.
    // The dirs must exist and be directories.
    if (System.getProperty("rebel.dirs") != null) {
      // Entries are split on commas without trimming, so "a, b" yields the paths "a" and " b".
      String[] dirs = System.getProperty("rebel.dirs").split(",");
      // Like every message here, this goes through logMessage, so it is queued if startup has not
      // printed the queue yet.
      logMessage(System.getProperty("line.separator"));
      for (int i = 0; i < dirs.length; i++) {
        File f = new File(dirs[i]);
        // A bad entry is only reported; the loop carries on with the remaining directories.
        if (!f.exists()) {
          logMessage("JavaRebel: '" + f.getAbsolutePath() + "' passed to -Drebel.dirs does not exist!");
        } else if (!f.isDirectory()) {
          logMessage("JavaRebel: '" + f.getAbsolutePath() + "' passed to -Drebel.dirs is not a directory!");
        } else {
          config.addMonitoredDir(f);
          logMessage("JavaRebel: Directory '" + f.getAbsolutePath() + "' will be monitored for class changes.");
        }
      }
      logMessage(System.getProperty("line.separator"));
    }
  }

  /**
   * Strips every '*' and splits on commas: "com.a.*,com.b" gives {"com.a.", "com.b"}. An empty
   * string gives a one-element array holding "".
   */
  private static String[] splitPackages(final String packages) {
    return packages.replaceAll("\\*", "").split(",");
  }

  /**
   * Prepare plugins named by -Drebel.plugin and by JavaRebel-Plugin manifest attributes.
   * 
   * @param loader
   *          Classloader used for locating their implementations.
   */
  public static void loadPlugins(final ClassLoader loader) {
    // The rebel.plugin class is tried first; if it cannot be found it is skipped with no message,
    // unlike manifest plugins, whose lookup failures are logged.
    if (System.getProperty("rebel.plugin") != null) {
      String plugin = System.getProperty("rebel.plugin");
      try {
        Class cl = loader.loadClass(plugin);
        initPlugin(cl);
      } catch (ClassNotFoundException e) {
        // Ignored
      }
    }
    try {

      // getResources also returns manifests visible through the loader's parents, so plugins in
      // any JAR reachable from this loader are found.
      final Enumeration enumeration = loader.getResources("META-INF/MANIFEST.MF");

      /*
       * Use a set to filter duplicate manifest URLs.
       */
      final Set manifests = new HashSet();
      // The HashSet drops the loader's ordering, so manifest plugins are initialized in no fixed
      // order.
      while (enumeration.hasMoreElements()) {
        manifests.add(enumeration.nextElement());
      }
      for (Iterator i = manifests.iterator(); i.hasNext();) {
        final URL url = (URL) i.next();
        // The stream is closed in the finally below even if parsing fails; an IOException from any
        // manifest ends the whole scan and is passed to FileLocator.handleIOError.
        final InputStream is = new BufferedInputStream(url.openStream());
        try {
          Manifest manifest = new Manifest(is);

          if (manifest.getMainAttributes() != null && manifest.getMainAttributes().getValue("JavaRebel-Plugin") != null) {
            String pluginClass = manifest.getMainAttributes().getValue("JavaRebel-Plugin");
            try {
              Class cl = loader.loadClass(pluginClass);
              initPlugin(cl);
            } catch (ClassNotFoundException e) {
              // A missing plugin class is logged and scanning goes on with the next manifest.
              RebelLog.error(e);
            }
          }
        } finally {
          is.close();
        }
      }
    } catch (IOException e) {
      FileLocator.handleIOError(e);
    }
  }

  /**
   * The class is added to loadedPlugins before anything else, so a later request for it is ignored
   * even if this instantiation fails. It then picks a display label, announces the plugin unless
   * it is the integration plugin, and calls preinit on a new instance made with the no-arg
   * constructor.
   */
  private static void initPlugin(Class plugin) {
    try {
      if (!loadedPlugins.contains(plugin)) {
        loadedPlugins.add(plugin);

        // The class name is the label when the location lookup throws or returns a null path.
        String file = plugin.getName();
        try {
          file = FileLocator.getClassLocation(plugin).getPath();
        } catch (Exception e) {
        }
        if (file == null) {
          file = plugin.getName();
        }

        // If the integration plugin class is absent, the ClassNotFoundException becomes a
        // NoClassDefFoundError, which neither this method nor loadPlugins catches.
        if (integrationPluginClass == null)
          try {
            integrationPluginClass = Class.forName("org.zeroturnaround.javarebel.integration.IntegrationPlugin");
          } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
          }

        if (!integrationPluginClass.equals(plugin)) {
          RebelLog.echo("JavaRebel: Found plugin: " + file);
          RebelLog.echo();
        }

        ((Plugin) plugin.newInstance()).preinit();
      }
    } catch (InstantiationException e) {
      // Instantiation and access failures go to FileLocator.handleError; the class still stays in
      // loadedPlugins.
      FileLocator.handleError(e);
    } catch (IllegalAccessException e) {
      FileLocator.handleError(e);
    }
  }

  /**
   * Start logger (show banner).
   */
  public static void startup() {
    if (initialized)
      return;
    initialized = true;

    // The license check runs before queued messages are printed, so the banner comes first;
    // checkLicense can end the JVM here.
    checkLicense();

    if (!VerifyChecker.sameClassLoader) {
      RebelLog.echo();
      RebelLog.echo("JavaRebel: Legacy Java 1.4 installation mode, use new mode instead!");
      RebelLog.echo("JavaRebel: Generate 'javarebel-bootstrap.jar' by running 'java -jar javarebel.jar'");
      RebelLog.echo("JavaRebel: And add '-noverify -Xbootclasspath/p:javarebel-bootstrap.jar;javarebel.jar' to JVM command line!");
      RebelLog.echo();
    }

    // Copying and then nulling the queue switches logMessage to direct echo from now on.
    Collection messages = new ArrayList(pendingMessages);
    pendingMessages = null;
    for (Iterator i = messages.iterator(); i.hasNext();) {
      String message = (String) i.next();
      RebelLog.echo(message);
    }

    // Looked up on the system class path; when it is absent the bootstrap version check is
    // skipped.
    InputStream is = ClassLoader.getSystemResourceAsStream("javarebel-bootstrap.properties");

    if (is != null) {
      Properties p = new Properties();

      try {
        p.load(is);

        // Check for matching vm.

        String expectedVersion = System.getProperty("java.runtime.version");
        // On an IBM VM the expected value is java.fullversion with every "enabled" and "disabled"
        // removed; if that property is null the comparison below fails and the warning prints.
        String jvm = System.getProperty("java.vm.vendor");
        if (jvm != null && jvm.indexOf("IBM Corporation") != -1) {
          expectedVersion = System.getProperty("java.fullversion");
          if (expectedVersion != null)
            expectedVersion = expectedVersion.replace("enabled", "").replace("disabled", "");
        }
        // The warning shows the running java.runtime.version even when the comparison used the IBM
        // value.
        if (!p.getProperty("java.runtime.version").equals(expectedVersion)) {
          RebelLog.echo();
          RebelLog.echo("JavaRebel: 'javarebel-bootstrap.jar' was generated with a different Java version!");
          RebelLog.echo("JavaRebel: 'javarebel-bootstrap.jar' Java version: '" + p.getProperty("java.runtime.version") + "'!");
          RebelLog.echo("JavaRebel: Running Java version: '" + System.getProperty("java.runtime.version") + "'!");
          RebelLog.echo("JavaRebel: Please regenerate the bootstrap JAR by running 'java -jar javarebel.jar'");
          RebelLog.echo();
        }
      } catch (IOException e) {
        RebelLog.error(e);
      } finally {
        try {
          is.close();
        } catch (IOException e) {
          RebelLog.error(e);
        }
      }
    }

    // Properties.store writes ISO-8859-1 with escapes for other characters, so decoding with that
    // charset gives back the exact text logged.
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      System.getProperties().store(bout, null);
      RebelLog.log(new String(bout.toByteArray(), "ISO-8859-1"));
    } catch (IOException e) {
      // should never happen.
      throw new RuntimeException(e);
    }
  }

  /**
   * Check if a later version is available.
   * 
   */
  private static void checkNewerVersion(String currentVersion) {
    // Only reads a version file already in java.io.tmpdir; nothing here creates or fetches it. The
    // notice prints when the trimmed first line is under 20 characters, not in the list below, and
    // differs from the current version ignoring case: with current "1.2.2", a line "1.3" prints
    // it, while "1.2.2" or "1.1" does not.
    try {
      File tmpDir = new File(System.getProperty("java.io.tmpdir"));
      final File checkVersionFile = new File(tmpDir, "javarebel-version");
      if (checkVersionFile.exists()) {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(
            checkVersionFile))));
        try {
          // An empty file makes readLine return null; the resulting exception, like any Throwable
          // here, is only logged.
          String thisVersion = reader.readLine().trim();
          currentVersion = currentVersion.trim();

          // Versions that never trigger the notice
          Set buildNumbers = new HashSet(Arrays.asList(new String[] { "1.0", "1.0.1", "1.0.2", "1.0.3", "1.0.4", "1.0.5",
              "1.0.6", "1.0.7", "1.0.8", "1.0.9", "1.1", "1.1.1", "1.1.2", "1.1.3", "1.1.4", "1.1.5", "1.1.6", "1.1.7", "1.1.8",
              "1.1.9", "1.2", "1.2.1" }));

          if (thisVersion.length() < 20 && !buildNumbers.contains(thisVersion)) {
            if (!thisVersion.equalsIgnoreCase(currentVersion)) {
              RebelLog.echo();
              RebelLog.echo("JavaRebel: A newer version '" + thisVersion + "' is available for download ");
              RebelLog.echo("JavaRebel: from http://www.vendor.example/download.");
              RebelLog.echo();
            }
          }
        } finally {
          reader.close();
        }
      }
    } catch (Throwable e) {
      RebelLog.error(e);
    }
  }

  // DETECT LICENSE --------------------------------------------------

  /**
   * Check license and show banner.
   */
  private static void checkLicense() {
    // licenseLevel becomes 1 if the SHA1withRSA signature over the license bytes verifies with the
    // bundled public key, then 3 if the serialized map says commercial, or 2 if its limited entry
    // is "true" or "scala". No license, a failed signature or a blocked uid leaves 0. Each level
    // prints its own banner; level 0 and expired or not-yet-started licenses end the JVM with
    // status 0.
    if (rebelCliClass == null)
      try {
        rebelCliClass = Class.forName("com.talnolio.javarebel.RebelCLI");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }

    // Null when the package has no implementation version, in which case "Unknown" appears in the
    // banner.
    String currentVersion = rebelCliClass.getPackage().getImplementationVersion();
    if (currentVersion == null) {
      currentVersion = "Unknown";
    }

    UserLicense rebelLicense = LicenseStore.findLicense();
    Date now = new Date();
    RebelLog.log("Now: " + now);

    Map licenseInfo = null;
    Date validUntil = null;
    Date validFrom = null;
    if (rebelLicense != null) {
      try {
        PublicKey pk = LicensePublicKey.getPublicKey();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(pk);
        signature.update(rebelLicense.getLicense());

        // A failed verify leaves the level at 0, but the map is still read below so it can be
        // logged.
        if (signature.verify(rebelLicense.getSignature())) {
          licenseLevel = 1;
        }

        // The signed bytes are a serialized Map; its String and Date entries drive every later
        // decision.
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(rebelLicense.getLicense()));
        licenseInfo = (Map) ois.readObject();
        ois.close();

        RebelLog.log("License information: " + licenseInfo);

        // Boolean.valueOf is true only for a case-insensitive "true", so a missing entry counts as
        // false.
        boolean commercial = Boolean.valueOf((String) licenseInfo.get("commercial")).booleanValue();

        // Every upgrade requires level 1, that is, a verified signature.
        if (licenseLevel == 1 && commercial) {
          licenseLevel = 3;
        }

        String limited = (String) licenseInfo.get("limited");

        // Checked only while still at 1, so a commercial license is never lowered by a limited
        // entry.
        if (limited != null && licenseLevel == 1) {
          if (limited.equals("true")) {
            licenseLevel = 2;
          } else if (limited.equals("scala")) {
            licenseLevel = 2;
            licenseFlags |= 1;
          }
        }

        // Level 3 reads no dates, so validUntil and validFrom stay null for commercial licenses.
        if (licenseLevel == 1) {
          validUntil = (Date) licenseInfo.get("validUntil");
          validFrom = (Date) licenseInfo.get("validFrom");
        } else if (licenseLevel == 2) {
          validUntil = (Date) licenseInfo.get("limitedUntil");
          validFrom = (Date) licenseInfo.get("limitedFrom");
        }

        // block blocked
        if (blockedUids.contains(licenseInfo.get("uid")))
          licenseLevel = 0;
      } catch (Exception e) {
        // The level keeps whatever value it had reached when the exception was thrown.
        RebelLog.log("Exception checking the JavaRebel License");
        e.printStackTrace();
        RebelLog.error(e);
      }
    }

    // Only a commercial license can hide the banner, and hiding it also skips the newer-version
    // notice.
    boolean noBanner = false;
    if (licenseLevel == 3)
      noBanner = Boolean.valueOf((String) licenseInfo.get("noBanner")).booleanValue();

    if (!noBanner) {
      RebelLog.echo();
      RebelLog.echo("##########################################################");
      RebelLog.echo();
      RebelLog.echo(" Example Vendor JavaRebel " + currentVersion + " (" + rebelCliClass.getPackage().getImplementationTitle()
          + ")");
      RebelLog.echo(" (c) Copyright Example Holding, 2007, 2008. All rights reserved.");
      RebelLog.echo();
    }

    if (licenseLevel == 3) {
      licensed = true;

      String seats = (String) licenseInfo.get("Seats");
      // The Name is shown only for a single-seat license with a non-empty name: Seats "1", Name
      // "X", Organization "Y" gives " This product is licensed to X (Y) ". Otherwise only
      // Organization is appended, printing "null" when absent.
      boolean singleSeat = "1".equals(seats);

      if (!noBanner) {
        StringBuffer sb = new StringBuffer(" This product is licensed to ");
        if (singleSeat && licenseInfo.get("Name") != null && !"".equals(licenseInfo.get("Name"))) {
          sb.append(licenseInfo.get("Name"));
          if (licenseInfo.get("Organization") != null && !"".equals(licenseInfo.get("Organization"))) {
            sb.append(" (");
            sb.append(licenseInfo.get("Organization"));
            sb.append(") ");
          }
        } else {
          sb.append(licenseInfo.get("Organization"));
        }

        RebelLog.echo(sb.toString());

        // "Unlimited" and any count other than "1" get a seat line; Seats "1" or absent prints
        // none.
        if ("Unlimited".equals(seats)) {
          RebelLog.echo(" for unlimited number of developer seats on site.");
        } else if (seats != null && !"1".equals(seats)) {
          RebelLog.echo(" for up to " + seats + " developer seats on site. ");
        }

        if (licenseInfo.get("Comment") != null && !"".equals(licenseInfo.get("Comment"))) {
          RebelLog.echo(" " + licenseInfo.get("Comment"));
        }
        RebelLog.echo();
        RebelLog.echo("##########################################################");
        RebelLog.echo();
      }
    } else if (licenseLevel == 2) {
      // An expired limited license still prints the whole banner and only exits after it.
      if (validUntil != null && now.after(validUntil)) {
        RebelLog.echo(" YOUR JAVAREBEL LIMITED LICENSE HAS EXPIRED!");
        licensed = false;
      }
      String seats = (String) licenseInfo.get("Seats");
      boolean singleSeat = "1".equals(seats);

      StringBuffer sb = new StringBuffer(" This product is licensed to ");
      if (singleSeat && licenseInfo.get("Name") != null && !"".equals(licenseInfo.get("Name"))) {
        sb.append(licenseInfo.get("Name"));
        if (licenseInfo.get("Organization") != null && !"".equals(licenseInfo.get("Organization"))) {
          sb.append(" (");
          sb.append(licenseInfo.get("Organization"));
          sb.append(") ");
        }
      } else {
        sb.append(licenseInfo.get("Organization"));
      }
      RebelLog.echo(sb.toString());
      if (validUntil != null) {
        // Formatted in the long date style with the English locale.
        RebelLog.echo(" until " + SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, Locale.ENGLISH).format(validUntil));
      }
      if ("Unlimited".equals(seats)) {
        RebelLog.echo(" for unlimited number of developer seats on site.");
      } else if (seats != null && !"1".equals(seats)) {
        RebelLog.echo(" for up to " + seats + " developer seats on site. ");
      }
      if (licenseInfo.get("Comment") != null && !"".equals(licenseInfo.get("Comment"))) {
        RebelLog.echo(" With the following restrictions: ");
        RebelLog.echo(" " + ((String) licenseInfo.get("Comment")));
      }
      RebelLog.echo();
      RebelLog.echo("##########################################################");
      RebelLog.echo();
      if (validUntil != null && now.after(validUntil)) {
        System.exit(0);
      }
    } else if (licenseLevel == 1) {
      // Expiry is tested before the start date, so a null or past validUntil takes precedence;
      // only a license inside its window sets licensed.
      if (validUntil == null || now.after(validUntil)) {
        RebelLog.echo(" YOUR JAVAREBEL EVALUATION LICENSE HAS EXPIRED!");
      } else if (validFrom == null || now.before(validFrom)) {
        RebelLog.echo(" YOUR JAVAREBEL EVALUATION COULD NOT HAVE STARTED YET!");
      } else {
        licensed = true;
        // Whole days left are truncated, then shown plus one: 36 hours left gives 129600000 /
        // 86400000 = 1, printed as 2 days.
        long daysLeft = (validUntil.getTime() - now.getTime()) / 86400000L;
        RebelLog.echo(" You are running JavaRebel evaluation license.");
        RebelLog.echo(" You have " + (daysLeft + 1) + " days until the license expires. ");
        RebelLog.echo();
        RebelLog.echo(" You will see this notification until you obtain a ");
        RebelLog.echo(" full license for your installation. ");
      }
      RebelLog.echo("                                                          ");
      RebelLog.echo(" Visit www.product.example for instructions on obtaining  ");
      RebelLog.echo(" a full license. If you wish to continue your evaluation  ");
      RebelLog.echo(" please e-mail to support@product.example.                ");
      RebelLog.echo("                                                          ");
      RebelLog.echo(" If you think you should not see this message contact     ");
      RebelLog.echo(" support@product.example or check that you have your      ");
      RebelLog.echo(" license file in the same directory as the JAR file.      ");
      RebelLog.echo("                                                          ");
      RebelLog.echo("##########################################################");
      RebelLog.echo();
      // Both out-of-window cases exit with status 0 only after the full notice has printed.
      if (validUntil == null || now.after(validUntil)) {
        System.exit(0);
      } else if (validFrom == null || now.before(validFrom)) {
        System.exit(0);
      }
      // Reached only by an evaluation license inside its validity window.
      LicenseStore.saveLicense(rebelLicense);
    } else {
      licensed = true;
      RebelLog.echo(" YOU DO NOT HAVE A VALID JAVAREBEL LICENSE!               ");
      RebelLog.echo("                                                          ");
      RebelLog.echo(" Visit www.product.example for instructions on obtaining  ");
      RebelLog.echo(" a full or evaluation license.                            ");
      RebelLog.echo("                                                          ");
      RebelLog.echo(" If you think you should not see this message contact     ");
      RebelLog.echo(" support@product.example or check that you have your      ");
      RebelLog.echo(" license file in the same directory as the JAR file.      ");
      RebelLog.echo("                                                          ");
      RebelLog.echo("##########################################################");
      RebelLog.echo();
      // Without a usable license the JVM ends here with status 0.
      System.exit(0);
    }

    // Skipped only for a commercial license with noBanner set.
    if (!noBanner)
      Logger2.checkNewerVersion(currentVersion);

    // Reached only by commercial licenses, limited licenses that have not expired and evaluation
    // licenses within their window.
    new BackgroundChecker().start();
  }

  /**
   * Echo the message to the console, or queue it until startup() prints it.
   */
  public static void logMessage(String message) {
    // pendingMessages is null only after startup has drained it; before that, messages wait so
    // they print after the banner.
    if (pendingMessages == null) {
      RebelLog.echo(message);
    } else {
      pendingMessages.add(message);
    }
  }
}
