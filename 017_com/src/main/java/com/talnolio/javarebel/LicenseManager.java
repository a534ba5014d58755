/*
 * Chooses the user license to run under and manages license files on disk. loadLicense first takes
 * a client.lic from the directory of ClassPathUtil.getRebelJarPath() or from the user data
 * directory and returns it as loaded. Otherwise it gathers one external license file and any
 * classpath resources and keeps those whose signature matches one of two RSA public keys. It then
 * picks one by the flags in each license's serialized property map. Other paths read, write and
 * delete a fallbacks.lic bundle in the same two directories, and saveTempLicense caches one
 * signed, non-override license in the system temp directory.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.bouncycastle.crypto.digests.SHA1Digest;
import com.talnolio.bundled.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.talnolio.bundled.org.bouncycastle.crypto.signers.RSADigestSigner;
import com.talnolio.licensing.LicensePublicKeyOne;
import com.talnolio.licensing.LicensePublicKeyTwo;
import com.talnolio.licensing.UserLicense;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LicenseManager {
  private static final RebelLogger CORE_LOG = RebelLogger.getInstance("Core");

  /**
   * The default names for JRebel license files.
   */
  private static final String[] licenseFileNames = new String[] { "jrebel.lic", "javarebel.lic" };

  /**
   * File name looked for by loadManagerLicense. A file found under this name is returned before
   * any signed license is examined.
   */
  private static final String[] clientLicenseFileNames = new String[] { "client.lic" };

  @SuppressWarnings("unchecked")
  public static UserLicense loadLicense() {
    // Best candidate so far: the first signed, readable license, replaced by any later one marked
    // override.
    UserLicense lic = null;

    UserLicense license = loadManagerLicense();
    if (license != null) {
      lic = license;
      return lic;
    }
    // The external file comes before classpath resources, so with no override the external license
    // wins. Example: signed plain A, override B and plain C yield B. If C were commercial, C would
    // be returned at once.
    List licenses = collectLicenses();
    boolean foundOverride = false;
    for (Iterator i = licenses.iterator(); i.hasNext();) {
      UserLicense o = (UserLicense)i.next();
      if (!hasValidSignature(o)) {
        // skip licenses that are not signed
        continue;
      }

      try {
        // The signed bytes hold a serialized Map of string flags. A stream that cannot be read or
        // resolved skips this license.
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(o.getLicense()));
        Map props = (Map)ois.readObject();
        ois.close();

        // Boolean.valueOf is true only for the text "true", in any letter case. "limited" counts
        // whenever the key is present, whatever its value.
        boolean commercial = Boolean.valueOf((String)props.get("commercial")).booleanValue();
        boolean limited = props.get("limited") != null;
        boolean override = Boolean.valueOf((String)props.get("override")).booleanValue();

        if (override) {
          foundOverride = true;
        }

        // A commercial or limited license ends the search, even if an override was seen earlier.
        if (commercial || limited) {
          // Take this one even if it's overriden and exit.
          return o;
        }

        if (lic == null || override) { // take the first one, or a later override
          lic = o;
        }
      }
      catch (IOException e) {
        // skip licenses in invalid format
      }
      catch (ClassNotFoundException e) {
        // skip licenses in invalid format
      }
    }
    if (foundOverride) {
      return lic;
    }

    return lic;
  }

  public static UserLicense[] getFallbackLicenses() {
    return findFallbackLicenses();
  }

  @SuppressWarnings("unchecked")
  public static void saveTempLicense(UserLicense license) {
    // Only one cached copy is kept. If a temp license already loads, nothing is written.
    UserLicense existing = loadTempLicense();
    if (existing != null) {
      return;
    }

    // Don't cache unsigned licenses.
    if (!hasValidSignature(license)) {
      return;
    }

    // Don't cache overrides.
    try {
      ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(license.getLicense()));
      Map props = (Map)ois.readObject();
      ois.close();
      // If the payload cannot be deserialized, the exception is swallowed and the license is still
      // written below.
      if (Boolean.valueOf((String)props.get("override")).booleanValue()) {
        return;
      }
    }
    catch (IOException e) {
      // skip
    }
    catch (ClassNotFoundException e) {
      // skip
    }
    String tmpdir = System.getProperty("java.io.tmpdir");
    // This fixed name is shared with loadTempLicense, and both must use the same name.
    File temp = new File(tmpdir, "6ZeEzVhue14Kw.tmp");

    ObjectOutputStream oos = null;
    // Failures to create or write the file are ignored, so saving never throws.
    try {
      oos = new ObjectOutputStream(new FileOutputStream(temp));
      oos.writeObject(license);
      oos.close();
    }
    catch (FileNotFoundException e) {
      // ignore
    }
    catch (IOException e) {
      // ignore
    }
    finally {
      if (oos != null) {
        try {
          oos.close();
        }
        catch (IOException e) {
          // skip
        }
      }
    }
  }

  /**
   * A license passes if either key verifies it. An exception from the first check falls through to
   * the second, and any exception from the second gives false.
   */
  private static boolean hasValidSignature(UserLicense license) {
    try {
      if (verifyWithPrimaryKey(license)) {
        return true;
      }
    }
    catch (Exception e) {
      // try the secondary key
    }
    try {
      return verifyWithSecondaryKey(license);
    }
    catch (Exception e) {
      return false;
    }
  }

  private static UserLicense loadTempLicense() {
    String tmpdir = System.getProperty("java.io.tmpdir");
    File temp = new File(tmpdir, "6ZeEzVhue14Kw.tmp");
    if (temp.exists()) {
      try {
        UserLicense loadInstance = UserLicense.loadInstance(temp);
        return loadInstance;
      }
      catch (FileNotFoundException e1) {
        // ignore
      }
      catch (IOException e1) {
        // ignore
      }
      catch (ClassNotFoundException e1) {
        // ignore
      }
    }
    return null;
  }

  /**
   * Any read failure yields null, which sends loadLicense on to the signed licenses.
   */
  private static UserLicense loadManagerLicense() {
    File file = null;
    // Search first in JAR directory.
    file = findFirstExisting(ClassPathUtil.getRebelJarPath().getParentFile(), clientLicenseFileNames);

    // The user data directory is searched only when the JAR directory has no client.lic.
    if (file == null) {
      // Not found from JAR directory. Now searching the user data directory.
      File userDataDir = ol.getUserDataDir();
      file = findFirstExisting(userDataDir, clientLicenseFileNames);
    }
    if (file != null) {
      try {

        UserLicense instance = UserLicense.loadInstance(file);

        RebelLogger.log("License file [license manager]: " + file);

        return instance;
      }
      catch (FileNotFoundException e) {
        // ignore
      }
      catch (IOException e) {
        // ignore
      }
      catch (ClassNotFoundException e) {
        // ignore
      }
    }
    return null;
  }

  private static UserLicense[] findFallbackLicenses() {
    // First search in JAR directory.
    try {
      // Any exception here, including a missing file or a truncated count, moves the search to the
      // user data directory. A failure there as well returns null rather than an empty array.
      File file = new File(ClassPathUtil.getRebelJarPath().getParentFile(), "fallbacks.lic");
      return readFallbackLicenses(file);
    }
    catch (Exception e) {
      // Not found from JAR directory. Now searching the user data directory.
      try {
        File userDataDir = ol.getUserDataDir();
        File file = new File(userDataDir, "fallbacks.lic");
        return readFallbackLicenses(file);
      }
      catch (Exception e2) {
        return null;
      }
    }
  }

  /**
   * Expects an int count, then for each license an int byte length followed by that many bytes.
   * Example: count 2, then length 300 with 300 bytes, then length 280 with 280 bytes, gives two
   * licenses. A short file throws EOFException, and a negative count throws
   * NegativeArraySizeException.
   */
  private static UserLicense[] readFallbackLicenses(File file) throws IOException, ClassNotFoundException {
    InputStream is = new FileInputStream(file);
    try {
      DataInputStream dis = new DataInputStream(is);
      int size = dis.readInt();
      UserLicense[] licenses = new UserLicense[size];
      for (int i = 0; i < licenses.length; i++) {
        int length = dis.readInt();
        byte[] bytes = new byte[length];
        dis.readFully(bytes);
        licenses[i] = UserLicense.loadInstance(bytes);
      }

      RebelLogger.log("Fallback licenses file [license manager]: " + file);

      return licenses;
    }
    finally {
      // Closes the file whether reading succeeds or fails.
      is.close();
    }
  }

  /**
   * A null array deletes the fallback files instead of writing one.
   */
  public static void writeFallbackLicenses(byte[] licenses) {
    // First try the JAR directory.
    try {
      File file = new File(ClassPathUtil.getRebelJarPath().getParentFile(), "fallbacks.lic");
      writeLicenseFile(licenses, file);
      // when deleting, also delete the fallbacks in the user data directory
      if (licenses == null) {
        // Throwing here sends the delete into the catch block, so the copy in the user data
        // directory is removed too. A successful write stops at the JAR directory.
        throw new IOException("Deleting fallbacks under user home dir!");
      }
    }
    catch (IOException e) {
      // Not possible in the JAR directory. Now trying the user data directory.
      try {
        File userDataDir = ol.getUserDataDir();
        File file = new File(userDataDir, "fallbacks.lic");
        writeLicenseFile(licenses, file);
      }
      catch (IOException e2) {
        // Both exceptions are logged so that the reason each directory failed is kept.
        RebelLogger.log("Cannot write fallback licenses file (a): " + e);
        RebelLogger.log("Cannot write fallback licenses file (b): " + e2);
      }
    }
  }

  private static void writeLicenseFile(byte[] bytes, File file2) throws IOException {
    // The boolean result of delete is ignored, so a file that cannot be deleted stays without
    // notice.
    if (bytes == null) {
      if (file2.exists()) {
        file2.delete();
      }
      return;
    }

    // Replaces any existing contents. The bytes are written exactly as given, with no check of
    // their layout.
    OutputStream os = new FileOutputStream(file2);
    try {
      os.write(bytes);

      RebelLogger.log("Writing fallback licenses file: " + file2);

      return;
    }
    finally {
      os.close();
    }
  }

  @SuppressWarnings("unchecked")
  private static List collectLicenses() {
    List list = new ArrayList();

    // This order sets the tie-break in loadLicense: the external license is listed before
    // classpath copies.
    collectExternalLicense(list);
    collectClasspathLicenses(list);

    return list;
  }

  @SuppressWarnings("unchecked")
  private static void collectClasspathLicenses(List list) {
    try {
      // Resources come from the system class loader. javarebel.lic is searched only when no
      // jrebel.lic resource exists, so the two names are never mixed.
      Enumeration res = ClassLoader.getSystemResources(licenseFileNames[0]);
      if (res == null || !res.hasMoreElements())
        res = ClassLoader.getSystemResources(licenseFileNames[1]);
      if (res != null) {
        Set visited = new HashSet();
        while (res.hasMoreElements()) {
          URL url = (URL)res.nextElement();
          String s = url.toString();
          // The same URL can be listed more than once. Its string form is used to load each
          // location at most once.
          if (visited.contains(s))
            continue;
          visited.add(s);
          try {
            UserLicense lic = UserLicense.loadInstance(url);

            RebelLogger.log("Found a license file from classpath: " + url);

            list.add(lic);
          }
          catch (Throwable t) {
            RebelLogger.log("Could not read license from '" + url + "':");
            CORE_LOG.error(t);
          }
        }
      }
    }
    catch (Throwable t) {
      RebelLogger.log("Could not search license from classpath:");
      CORE_LOG.error(t);
    }
  }

  private static void collectExternalLicense(List list) {
    // At most one external license is added.
    File file = findLicenseFile();
    if (file == null) {
      RebelLogger.log("No external licence-files found. Trying to fall back to classpath licence!");
      return; // no reload licence file anywhere
    }
    try {
      UserLicense lic = UserLicense.loadInstance(file);

      RebelLogger.log("Found a license file: " + file.getAbsolutePath());

      list.add(lic);
    }
    catch (Throwable t) {
      RebelLogger.log("Could not read license from '" + file.getAbsolutePath() + "':");
      CORE_LOG.error(t);
    }
  }

  /**
   * Find reload license file.
   *
   * @return reload license file or <code>null</code> if not found
   */
  private static File findLicenseFile() {
    // First check the license file is defined in properties.
    String licenseFile = ol.getLicenseKey();
    // A configured path is final. When that file is missing, the same path is still returned, so
    // no other directory is searched, and the later load fails and is logged by
    // collectExternalLicense.
    if (licenseFile != null) {
      File customLicenseFile = new File(licenseFile);
      if (customLicenseFile.exists()) {
        RebelLogger.log("Using user-defined location for the licence-file");
        return customLicenseFile;
      }

      RebelLogger.echo();
      CORE_LOG.infoEcho("Could not find user defined license file at '" + licenseFile + "'");
      RebelLogger.echo();
      return new File(licenseFile);
    }

    // Second check in the directory of the rebel.jar file.
    File jar = ClassPathUtil.getRebelJarPath();
    // In each directory jrebel.lic is preferred over javarebel.lic, by the order of
    // licenseFileNames.
    File file = findFirstExisting(jar.getParentFile(), licenseFileNames);
    if (file != null) {
      return file;
    }

    // Third check in the user data directory.
    File userDataDir = ol.getUserDataDir();
    file = findFirstExisting(userDataDir, licenseFileNames);
    if (file != null) {
      return file;
    }

    // No license file found.
    return null;
  }

  /**
   * Find first existing file in directory.
   *
   * @param dir to find from
   * @param files to check in directory
   * @return file or <code>null</code>
   */
  private static File findFirstExisting(File dir, String[] files) {
    File file = null;
    // Returns at the first name that exists, so earlier names win. An empty name array yields
    // null.
    for (int i = 0; i < files.length; i++) {
      // Check if given file exists.
      file = new File(dir, files[i]);
      if (file.exists()) {
        return file;
      }
    }

    return null;
  }

  /**
   * Verify the license.
   *
   * @return whether the license signature is valid
   */
  public static boolean verifyWithPrimaryKey(UserLicense license) throws Exception {
    // Errors from loading the key or from verifying propagate to hasValidSignature, which treats
    // them as a failure of this key.
    RSAKeyParameters publicKey = LicensePublicKeyTwo.loadKeyTwo();
    RSADigestSigner verifier = new RSADigestSigner(new SHA1Digest());
    // false puts the signer in verify mode, so the SHA-1 digest of the license bytes is checked
    // against the RSA signature.
    verifier.init(false, publicKey);
    verifier.update(license.getLicense(), 0, license.getLicense().length);
    return verifier.verifySignature(license.getSignature());
  }

  /**
   * Verify the license.
   *
   * @return whether the license signature is valid
   */
  public static boolean verifyWithSecondaryKey(UserLicense license) throws Exception {
    // Same check as verifyWithPrimaryKey, made with the other public key.
    RSAKeyParameters publicKey = LicensePublicKeyOne.loadKeyOne();
    RSADigestSigner verifier = new RSADigestSigner(new SHA1Digest());
    verifier.init(false, publicKey);
    verifier.update(license.getLicense(), 0, license.getLicense().length);
    return verifier.verifySignature(license.getSignature());
  }

}
