/*
 * Reads, writes and checks the fallbacks.lic file, trying the home directory from LicenseSettings
 * first and the work directory second. The file holds a license count, then for each license a
 * byte length and that many bytes, which are handed to UserLicense.loadInstance. Loading returns
 * null when neither location can be read. Verification checks a license's RSA signature over its
 * license bytes with the primary or the secondary key.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class FallbackLicenseStore {
    private final static Logger log = LoggerFactory.getLogger("Licensing");

    private static final String FALLBACK_LICENSE_FILENAME = "fallbacks.lic";
    
    public static UserLicense[] getFallbackLicenses() {
        return loadFallbackLicenses();
    }

    /**
     * Any exception on the home file, such as a missing file or a bad count, moves on to the work
     * directory copy.
     */
    private static UserLicense[] loadFallbackLicenses() {
        try {
            File home = LicenseSettings.getHomeDir();
            return readLicenses(new File(home, FALLBACK_LICENSE_FILENAME));
        } catch (Exception e) {
            try {
                File work = LicenseSettings.getWorkDir();
                return readLicenses(new File(work, FALLBACK_LICENSE_FILENAME));
            } catch (Exception e1) {
                // its ok
            }
        }

        // Reached only when both reads failed; callers get null, not an empty array.
        return null;
    }

    private static UserLicense[] readLicenses(File f) throws IOException, ClassNotFoundException {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(f));
            // A negative count makes the array allocation throw, which loadFallbackLicenses treats
            // like any other read failure.
            int fkeys = in.readInt();
            UserLicense fallbacks[] = new UserLicense[fkeys];
            for (int i = 0; i < fkeys; i++) {
                byte[] buf = new byte[in.readInt()];
                in.readFully(buf);
                fallbacks[i] = UserLicense.loadInstance(buf);
            }
            log.info("Fallback licenses file [license manager]: " + f);
            return fallbacks;
        } finally {
            StreamUtil.close(in);
        }
    }
    
    public static void saveFallbackLicenses(byte[] data) {
        try {
            File home = LicenseSettings.getHomeDir();
            writeLicenseFile(data, new File(home, FALLBACK_LICENSE_FILENAME));
            // Null data deletes the home file and then throws on purpose, so the catch below also
            // deletes the work directory copy.
            if (data == null) {
                throw new IOException("Deleting fallbacks under user home dir!");
            }
        } catch (IOException e1) {
            try {
                File work = LicenseSettings.getWorkDir();
                writeLicenseFile(data, new File(work, FALLBACK_LICENSE_FILENAME));
            } catch (IOException e2) {
                log.warn("Cannot write fallback licenses file (a): " + e1);
                log.warn("Cannot write fallback licenses file (b): " + e2);
            }
        }
    }

    private static void writeLicenseFile(byte[] data, File licenseFile) throws IOException {
        if (data == null) {
            if (licenseFile.exists()) {
                licenseFile.delete();
            }
            return;
        }
        OutputStream os = new FileOutputStream(licenseFile);
        try {
            os.write(data);
            log.info("Writing fallback licenses file: {}", licenseFile);
        } finally {
            os.close();
        }
    }

    public static boolean verifyWithPrimaryKey(UserLicense fallbackLicense) throws Exception {
        return verifyLicense(com.talnolio.licensing.PrimaryKeyProvider.getKey(), fallbackLicense);
    }

    public static boolean verifyWithSecondaryKey(UserLicense fallbackLicense) throws Exception {
        return verifyLicense(com.talnolio.licensing.SecondaryKeyProvider.getKey(), fallbackLicense);
    }

    /**
     * The verifier is fed the whole license byte array and returns whether the stored signature
     * matches it under the given key.
     */
    public static boolean verifyLicense(LicenseKey key, UserLicense ul) throws Exception {
        RsaSignatureVerifier v = new RsaSignatureVerifier(new RsaEngine());
        v.init(false, key);
        v.update(ul.getLicense(), 0, ul.getLicense().length);
        return v.verify(ul.getSignature());
    }

}
