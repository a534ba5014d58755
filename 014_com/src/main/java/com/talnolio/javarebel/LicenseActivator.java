/*
 * Command-line and helper code for license activation. main decides whether its second argument is
 * an existing license file, a file holding a key, or a literal key, and hands it to the licensing
 * factory before printing the result. The write helpers put license bytes in the writable config
 * directory or in a temp file. saveProperty merges a single key into a properties file in that
 * directory. reportActivationError turns a fault code into a message, and logLine sends every
 * message to both the logger and standard output.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import org.zeroturnaround.javarebel.Licensing$ActivationException;
import org.zeroturnaround.javarebel.Licensing$SDKLicenseInfo;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class LicenseActivator {

  private static final String PROPERTIES_FILE_NAME = "jrebel.properties";
  private static final Logger LOG = LoggerFactory.getLogger("Activation");

  public static File writeLicenseFile(byte[] r, boolean wait) throws IOException {
    // The wait flag picks one of two file names in the same directory; an existing regular file
    // with that name is deleted and recreated.
    File licFile = new File(RebelConfig.getWritableDir(), wait ? "client.lic" : "jrebel.lic");
    if (licFile.isFile()) {
      licFile.delete();
    }

    // mkdirs creates any missing directories so that createNewFile can succeed.
    licFile.getParentFile().mkdirs();
    licFile.createNewFile();
    writeBytes(r, licFile);
    return licFile;
  }

  public static File writeTempLicenseFile(byte[] r) throws IOException {
    // An empty suffix, not null, means the temp file name gets no extension.
    File licFile = File.createTempFile("jr_lc", "");
    writeBytes(r, licFile);
    return licFile;
  }

  /**
   * Replaces the file's contents. Errors on close are swallowed, but a failed write still
   * propagates as IOException.
   */
  public static void writeBytes(byte[] r, File licFile) throws IOException {
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(licFile);
      fos.write(r);
    } finally {
      if (fos != null) {
        try { fos.close(); } catch (Exception e) {/* ignore */}
      }
    }
  }

  public static void saveProperty(String key, String value) throws IOException {
    File propertiesFile = new File(RebelConfig.getWritableDir(), PROPERTIES_FILE_NAME);
    // There are three cases. With no parent directory, a single level is made with mkdir and the
    // file is created there. With a directory but no file, access is restricted on the directory
    // first. With an existing file, access is restricted on the file itself.
    if (!propertiesFile.getParentFile().exists()) {
      propertiesFile.getParentFile().mkdir();
      propertiesFile.createNewFile();
    } else if (!propertiesFile.exists()) {
      restrictFileAccess(propertiesFile.getParentFile());
      propertiesFile.createNewFile();
    } else {
      restrictFileAccess(propertiesFile);
    }
    Properties props = new Properties();
    FileInputStream fis = null;
    FileOutputStream fos = null;
    try {
      // The file is fully read and closed before it is reopened for writing, because opening a
      // FileOutputStream truncates it. Other keys are kept, and the given key is added or
      // replaced.
      fis = new FileInputStream(propertiesFile);
      props.load(fis);
      fis.close();
      fos = new FileOutputStream(propertiesFile);
      props.setProperty(key, value);
      props.store(fos, null);
      fos.close();
    } finally {
      // Closing an already closed stream is harmless; if a stream was never opened, the
      // NullPointerException from close is caught and ignored.
      try { fis.close(); } catch (Exception e) { /* ignore */ }
      try { fos.close(); } catch (Exception e) { /* ignore */ }
    }
  }

  private static void restrictFileAccess(File path) throws IOException {
    // Only on Windows, runs cacls in the parent directory to edit (/E) the ACL and grant (/G) the
    // current user full control (:F). The process is not waited for, and other platforms do
    // nothing.
    if (Newlines.IS_WINDOWS) {
      Runtime.getRuntime().exec(new String[]{"cacls", path.getName(), "/E", "/G", System.getProperty("user.name") + ":F"}, null, path.getParentFile());
    }
  }

  /**
   * Attempts to activate JRebel with the token or file given as the second argument and prints the result.
   *
   * @param args the second value is the token or file
   * @throws Exception
   */
  public static void main(String[] args) throws Exception {
    // The input is args[1]. With exactly one argument only the usage text is printed, and with
    // more than two the user is asked to quote the path.
    if (args.length == 1) {
      String cmd = "./activate.sh";
      // The match on "win" is case-sensitive against os.name.
      if (System.getProperty("os.name").indexOf("win") != -1) {
        cmd = "activate.bat";
      }
      System.out.println("Usage: " + cmd + " < file/token>");
      System.out.println("Please specify the path to the file, or the token/url on the command line.");
      System.out.println("The file can be a license file or contain a token/url.");
    } else if (args.length > 2) {
      System.out.println("If your file path contains spaces, please quote the file path.");
    } else {
      // lets see if the intended input is a file
      File file = new File(args[1]);
      if (file.exists()) {
        LOG.log("Activating from file: " + args[1]);

        // the user has already provided the file...
        // so lets check the contents
        byte[] data = FileCleaner.readFileBytes(file);
        String fileData = null;
        try {
          // US-ASCII is required of every JVM, so this exception cannot occur; it is rethrown
          // unchecked only to satisfy the compiler.
          fileData = new String(data, "US-ASCII");
        } catch (UnsupportedEncodingException e1) {
          throw new RuntimeException(e1);
        }

        // A file counts as a license file when its text contains the fully qualified name of
        // UserLicense; otherwise the whole file text is passed on as the key.
        if (fileData.contains(UserLicense.class.getName())) {
          // we have a license file, so lets activate from it
          reportActivated(LicensingFactory.getInstance().activateFromFile(file));
        } else {
          // the file contains a key, so lets activate from it
          reportActivated(LicensingFactory.getInstance().activateFromKey(fileData));
        }
      } else {
        // Any argument that is not an existing path is taken as a literal token or URL.
        LOG.log("User provided token on initial command line.");
        // the input does not exist as a file, so lets activate from the literal passed in
        reportActivated(LicensingFactory.getInstance().activateFromKey(args[1]));
      }
    }
  }

  public static void reportActivationError(Licensing$ActivationException ex) {
    logLine("There was a problem activating JRebel with the data provided:");
    // For code 3 the checks run in order: license source 5 with a past end date gives the trial
    // message, then a past end date gives expired, then a future start date gives not yet valid,
    // and anything else gives invalid. Other known codes print fixed messages, and unknown codes
    // print the code plus the fault string when present.
    switch (ex.getFaultCode()) {
    case 3:
      if (5 == ex.getLicenseInfo().getLicenseSource()
          && ex.getLicenseInfo().getValidUntil().before(Calendar.getInstance())) {
        logLine("You have already used up your 14-day JRebel trial period. "
            + "To extend the period, please contact sales@vendor.example");
      } else if (ex.getLicenseInfo() != null && ex.getLicenseInfo().getValidUntil() != null
          && Calendar.getInstance().after(ex.getLicenseInfo().getValidUntil())) {
        logLine("The license has expired.");
      } else if (ex.getLicenseInfo() != null && ex.getLicenseInfo().getValidFrom() != null
          && Calendar.getInstance().before(ex.getLicenseInfo().getValidFrom())) {
        logLine("The license is not yet valid, it will start on "
                + (new SimpleDateFormat("d. MMMM yyyy")).format(ex.getLicenseInfo().getValidFrom().getTime()));
      } else {
        logLine("The license was invalid.");
      }
      break;
    case 7:
      logLine("The license token had an incorrect format or the provided file did not exist.");
      break;
    case 1:
      logLine("Unable to create temporary file.");
      break;
    case 2:
      logLine("Unable to write the license to home directory. Make sure directory is writeable.");
      break;
    case 4:
      logLine("Unable to write the properties file to home directory. Make sure directory is writeable.");
      break;
    case 8:
      logLine("Unable to connect to myJRebel.");
      break;
    case 5:
      logLine("Unable to connect to License Server.");
      break;
    default:
      logLine("Unexpected error, please contact support, error code: " + ex.getFaultCode()
              + (ex.getFaultString() != null ? ", " + ex.getFaultString() : ""));
    }
  }

  /**
   * Will report to the user that the activation was a success.
   *
   * @param sdkInfo description of the license as a structure
   */
  private static void reportActivated(Licensing$SDKLicenseInfo sdkInfo) {
    logLine("JRebel successfully activated!");
    // The license source value is used directly as an index into the LICENSES name array.
    logLine("License type:  " + Licensing$SDKLicenseInfo.LICENSES[sdkInfo.getLicenseSource()]);
    logLine("Licensee name: " + sdkInfo.getLicenseeName());
  }

  /**
   * Writes a string to the log and to the standard output.
   *
   * @param string the string to be written
   */
  private static void logLine(String string) {
    LOG.log(string);
    System.out.println(string);
  }
}
