/*
 * Finds, caches and verifies license objects. loadLicenseFiles gathers serialized UserLicense
 * objects from one file next to the agent jar (or the file named by the rebel.license system
 * property) and from system class path resources. findLicense chooses among them by reading flags
 * from each license's serialized map payload. saveLicenseCache writes a license once to a file in
 * the temp directory, and verifyLicense checks a license's bytes against its signature with the
 * bundled public key. Reads in loadLicenseFiles, loadCachedLicense and findLicense swallow I/O and
 * class errors, so an unreadable source is simply skipped.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.LicensePublicKey;
import com.talnolio.licensing.UserLicense;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * Util to Read license.
 */
public class LicenseUtil {

  /**
   * Returns the first license, in load order, whose payload marks it commercial or limited.
   * Otherwise it returns the last license flagged override, or failing that the first readable
   * one. It returns null when no payload parses.
   */
  public static UserLicense findLicense() {
    UserLicense best = null;
    List licenses = loadLicenseFiles();
    boolean foundLicenseFileOverride = false;
    Map licenseContent;
    for (UserLicense user : (List<UserLicense>) licenses) {
      try {
        ObjectInputStream licenseStream = new ObjectInputStream(new ByteArrayInputStream(user.getLicense()));
        licenseContent = (Map) licenseStream.readObject();
        licenseStream.close();
        // Flags are stored as strings. Boolean.valueOf gives true only for "true", ignoring case,
        // so a missing or different value counts as false. The limited flag counts as set whenever
        // its key has any non-null value.
        boolean commercial = Boolean.valueOf((String) licenseContent.get("commercial")).booleanValue();
        boolean limited = licenseContent.get("limited") != null;
        boolean override = Boolean.valueOf((String) licenseContent.get("override")).booleanValue();
        if (override) {
          foundLicenseFileOverride = true;
        }
        if (commercial) {
          return user;
        } else if (limited) {
          return user;
        } else if (best == null || override) {
          best = user;
        }
      } catch (IOException e) {
        // A license whose payload cannot be deserialized is skipped, and the search goes on with
        // the next one.
        continue;
      } catch (ClassNotFoundException e) {
        continue;
      }
    }
    if (foundLicenseFileOverride) {
      return best;
    } else {
      return best;
    }
  }

  /**
   * Writes only when no readable cache file exists yet and the license is not flagged override. A
   * payload that fails to parse does not stop the write, and write failures are ignored.
   */
  public static void saveLicenseCache(UserLicense license) {
    UserLicense cachedLicense = loadCachedLicense();
    if (cachedLicense != null) {
      return;
    }
    try {
      ObjectInputStream licenseStream = new ObjectInputStream(new ByteArrayInputStream(license.getLicense()));
      Map licenseContent = (Map) licenseStream.readObject();
      licenseStream.close();
      boolean override = Boolean.valueOf((String) licenseContent.get("override")).booleanValue();
      if (override) {
        return;
      }
    } catch (IOException e) {} catch (ClassNotFoundException e) {}
    String tmpDir = System.getProperty("java.io.tmpdir");
    File licFile = new File(tmpDir, "6ZeEzVhue14Kw.tmp");
    ObjectOutputStream objectOut = null;
    try {
      objectOut = new ObjectOutputStream(new FileOutputStream(licFile));
      objectOut.writeObject(license);
      objectOut.close();
    } catch (FileNotFoundException e) {} catch (IOException e) {} finally {
      if (objectOut != null) {
        try {
          objectOut.close();
        } catch (IOException e) {}
      }
    }
  }

  /**
   * Returns the cached license, or null when the file is missing or cannot be read back as a
   * UserLicense.
   */
  private static UserLicense loadCachedLicense() {
    String tmpDir = System.getProperty("java.io.tmpdir");
    File licFile = new File(tmpDir, "6ZeEzVhue14Kw.tmp");
    if (licFile.exists()) {
      ObjectInputStream objectIn = null;
      try {
        objectIn = new ObjectInputStream(new BufferedInputStream(new FileInputStream(licFile)));
        return (UserLicense) objectIn.readObject();
      } catch (FileNotFoundException e) {} catch (IOException e) {} catch (ClassNotFoundException e) {} finally {
        if (objectIn != null) {
          try {
            objectIn.close();
          } catch (IOException e) {}
        }
      }
    }
    return null;
  }

  private static List loadLicenseFiles() {
    List all = new ArrayList();
    File javaagentJar = AgentLocator.getAgentJar();
    // Lookup order is jrebel.lic beside the agent jar, then javarebel.lic there; a rebel.license
    // system property replaces both. At most one file is read by this step.
    File licFile = new File(javaagentJar.getParentFile(), "jrebel.lic");
    if (!licFile.exists()) {
      licFile = new File(javaagentJar.getParentFile(), "javarebel.lic");
    }
    String licFileProperty = System.getProperty("rebel.license");
    if (licFileProperty != null) {
      licFile = new File(licFileProperty);
    }
    if (licFile.exists()) {
      ObjectInputStream objectIn = null;
      try {
        objectIn = new ObjectInputStream(new BufferedInputStream(new FileInputStream(licFile)));
        all.add((UserLicense) objectIn.readObject());
      } catch (FileNotFoundException e) {} catch (IOException e) {} catch (ClassNotFoundException e) {} finally {
        if (objectIn != null) {
          try {
            objectIn.close();
          } catch (IOException e) {}
        }
      }
    }
    Enumeration licFiles = null;
    try {
      // getSystemResources returns an enumeration even when nothing matches, so javarebel.lic is
      // searched only when the jrebel.lic lookup threw.
      licFiles = ClassLoader.getSystemResources("jrebel.lic");
    } catch (IOException e) {}
    if (licFiles == null) {
      try {
        licFiles = ClassLoader.getSystemResources("javarebel.lic");
      } catch (IOException e) {}
    }
    if (licFiles != null) {
      while (licFiles.hasMoreElements()) {
        ObjectInputStream objectIn = null;
        try {
          URL url = (URL) licFiles.nextElement();
          objectIn = new ObjectInputStream(new BufferedInputStream(url.openStream()));
          // Each resource is read on its own, so a failure skips only that URL.
          all.add((UserLicense) objectIn.readObject());
        } catch (IOException e) {} catch (ClassNotFoundException e) {} finally {
          if (objectIn != null) {
            try {
              objectIn.close();
            } catch (IOException e) {}
          }
        }
      }
    }
    return all;
  }

  /**
   * Initialises the signer for verification (false) with the bundled public key, feeds it the
   * whole license byte array and checks the stored signature. Exceptions from loading the key or
   * verifying propagate to the caller.
   */
  public static boolean verifyLicense(UserLicense toVerify) throws Exception {
    RsaKey publicKey = LicensePublicKey.loadPublicKey();

    DigestSigner rsaSignature = new DigestSigner(new HashDigest());
    rsaSignature.init(false, publicKey);
    rsaSignature.update(toVerify.getLicense(), 0, toVerify.getLicense().length);
    boolean isValid = rsaSignature.verifySignature(toVerify.getSignature());
    return isValid;
  }
}
