/*
 * Writes license bytes and key/value properties into the writable directory, and runs command-line
 * activation. main reads a file or token, hands it to the licensing instance, and prints the
 * result. Every user message goes through printMessage, so it reaches both the log and stdout.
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

import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

/**
 * Utility for activating JRebel.
 * 
 */
public class LicenseActivator {

    private static final String PROPERTIES_FILE = "jrebel.properties";

    private static final Logger LOG = LoggerFactory.getLogger("Activation");

    /**
     * Writes a license file in workdir.
     * 
     * @param data the data to write.
     * @param isClient use client.lic file name
     */
    public static File writeLicenseFile(byte[] data, boolean isClient) throws IOException {
        // The name depends on isClient. An existing file of that name is deleted and recreated, so
        // it holds only the new data.
        File licenseFile = new File(RebelEnvironment.getWritableDir(), isClient ? "client.lic" : "jrebel.lic");
        if (licenseFile.isFile()) {
            licenseFile.delete();
        }
        // mkdirs also creates any missing ancestors before createNewFile needs the parent.
        licenseFile.getParentFile().mkdirs();
        licenseFile.createNewFile();
        writeBytes(data, licenseFile);
        return licenseFile;
    }

    /**
     * Writes given data into a temp file.
     * 
     * @param data data to write
     * @return path to file with data
     * @throws IOException if file operations fail
     */
    public static File writeTempLicenseFile(byte[] data) throws IOException {
        // createTempFile gives a unique name in the default temporary directory with no suffix.
        File license = File.createTempFile("jr_lc", "");
        writeBytes(data, license);
        return license;
    }

    public static void writeBytes(byte[] data, File license) throws IOException {
        FileOutputStream fs = null;
        try {
            // FileOutputStream truncates the file, so the data replaces any earlier content.
            fs = new FileOutputStream(license);
            fs.write(data);
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Saves given key/value into properties file.
     * 
     * @param key key
     * @param value value
     */
    public static void saveProperty(String key, String value) throws IOException {
        // The file may not exist yet. When its parent is missing, only a single level is created
        // with mkdir.
        File propertyFile = new File(RebelEnvironment.getWritableDir(), PROPERTIES_FILE);
        if (!propertyFile.getParentFile().exists()) {
            propertyFile.getParentFile().mkdir();
            propertyFile.createNewFile();
        } else if (!propertyFile.exists()) {
            // On Windows the folder or file is opened to local users before use. The grant goes to
            // the parent when the file is new, and to the file itself when it already exists.
            grantUsersAccess(propertyFile.getParentFile());
            propertyFile.createNewFile();
        } else {
            grantUsersAccess(propertyFile);
        }

        Properties props = new Properties();

        FileInputStream ins = null;
        FileOutputStream os = null;
        try {
            // The existing properties are loaded first and then the whole file is rewritten, so
            // other keys survive while this key is added or replaced.
            ins = new FileInputStream(propertyFile);
            props.load(ins);
            ins.close();

            os = new FileOutputStream(propertyFile);
            props.setProperty(key, value);
            props.store(os, null);
            os.close();
        } finally {
            // These closes repeat the ones above in case of an early failure, and any exception
            // from them is swallowed.
            try {
                ins.close();
            } catch (Exception e) {
                // we tried
            }

            try {
                os.close();
            } catch (Exception e) {
                // we tried
            }
        }
    }

    private static void grantUsersAccess(File f) throws IOException {
        if (EnvironmentUtil.isWindows()) {
            // cacls edits the access list (/E) and grants BUILTIN\Users full control (/G ...:F).
            // It runs inside the parent directory so the bare name resolves.
            Runtime.getRuntime().exec(new String[] {"cacls", f.getName(), "/E", "/G", "BUILTIN\\Users:F"},
                null, f.getParentFile());
        }
    }

    /**
     * Activates JRebel from a license file, from a file containing a token, or from a token given on the command
     * line. Prints result to stdout.
     * 
     * @param args where the second arg is the file path or the token.
     * @throws Exception if anything fails
     */
    public static void main(String[] args) throws Exception {
        // A single argument prints usage, and more than two prints the quoting hint. Otherwise
        // args[1] is treated as the file path or token.
        if (args.length == 1) {
            if (System.getProperty("os.name").indexOf("win") != -1) {
                System.out.println("Usage: activate.bat < file/token>");
            } else {
                System.out.println("Usage: ./activate.sh < file/token>");
            }
            System.out.println("Please specify the path to the file, or the token/url on the command line.");
            System.out.println("The file can be a license file or contain a token/url.");
        } else if (args.length > 2) {
            System.out.println("If your file path contains spaces, please quote the file path.");
        } else {
            File licenseFile = new File(args[1]);
            // A path that exists is read as a file; anything else is passed on verbatim as the
            // token.
            if (licenseFile.exists()) {
                LOG.log("Activating from file: " + args[1]);
                byte[] licenseFileBytes = RebelFileUtil.readFileBytes(licenseFile);
                String asString;
                try {
                    // US-ASCII decoding lets the content be searched for a class name. That
                    // charset is always supported, so the catch is not expected to run.
                    asString = new String(licenseFileBytes, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
                // Content naming the UserLicense class is treated as a license file. Any other
                // content is handed over whole as a key.
                if (asString.contains(UserLicense.class.getName())) {
                    reportActivationSuccess(LicensingFactory.getInstance().activateFromFile(licenseFile));
                } else {
                    reportActivationSuccess(LicensingFactory.getInstance().activateFromKey(asString, null));
                }
            } else {
                LOG.log("User provided token on initial command line: " + args[1]);
                reportActivationSuccess(LicensingFactory.getInstance().activateFromKey(args[1], null));
            }
        }
    }

    /**
     * Writes activation error to end-user and log.
     * 
     * @param e the error
     */
    public static void reportActivationError(ActivationException e) {

        printMessage("There was a problem activating JRebel with the data provided:");
        // Each fault code maps to one message. Code 3 is refined by dates from the license info,
        // and unlisted codes, such as 6, fall to default.
        switch (e.getFaultCode()) {
            case 3:
                // For code 3 the checks go in this order: an evaluation past validUntil, expired, not yet
                // valid, and then the generic message.
                if (SDKLicenseInfo.LICENSE_TYPE_EVALUATION == e.getLicenseInfo().getLicenseType()
                    && e.getLicenseInfo().getValidUntil().before(Calendar.getInstance())) {
                    printMessage(
                        "You have already used up your 14-day JRebel trial period. To extend the period, please contact sales@vendor.example");
                } else if (e.getLicenseInfo() != null
                    && e.getLicenseInfo().getValidUntil() != null
                    && Calendar.getInstance().after(e.getLicenseInfo()
                                                  .getValidUntil())) {
                    printMessage("The license has expired.");
                } else if (e.getLicenseInfo() != null
                    && e.getLicenseInfo().getValidFrom() != null
                    && Calendar.getInstance().before(e.getLicenseInfo()
                                                  .getValidFrom())) {
                    // The start date is printed as day, full month name and year, as in "1. June"
                    // followed by the year.
                    printMessage("The license is not yet valid, it will start on "
                        + new SimpleDateFormat("d. MMMM yyyy").format(e.getLicenseInfo()
                                                                       .getValidFrom()
                                                                       .getTime()));
                } else {
                    printMessage("The license was invalid.");
                }
                break;
            case 1:
                printMessage("Unable to create temporary file.");
                break;
            case 2:
                printMessage("Unable to write the license to home directory. Make sure directory is writeable.");
                break;
            case 4:
                printMessage("Unable to write the properties file to home directory. Make sure directory is writeable.");
                break;
            case 5:
                printMessage("Unable to connect to License Server.");
                break;
            case 8:
                printMessage("Unable to connect to myJRebel.");
                break;
            case 7:
                printMessage("The license token had an incorrect format or the provided file did not exist.");
                break;
            default:
                // The error text is appended after a comma only when it is non-null.
                printMessage("Unexpected error, please contact support, error code: " + e.getFaultCode() +
                    (e.getErrorText() != null ? ", " + e.getErrorText() : ""));
                break;
        }
    }

    private static void reportActivationSuccess(SDKLicenseInfo info) {
        // The type and licensee come from the license info that the activate call returned.
        printMessage("JRebel successfully activated!");
        printMessage("License type:  " + info.getTypeAsString());
        printMessage("Licensee name: " + info.getLicenseeName());
    }

    private static void printMessage(String msg) {
        LOG.log(msg);
        System.out.println(msg);
    }
}
