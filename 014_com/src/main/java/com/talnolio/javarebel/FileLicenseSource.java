/*
 * Loads a user license from one file on disk. It returns null when no path was given, when the
 * file is absent, or when reading fails. Read failures are logged rather than thrown.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.io.File;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class FileLicenseSource implements LicenseSource {

    private static final Logger log = LoggerFactory.getLogger("Licensing");

    private File licenseFile;

    public FileLicenseSource(String pathname) {
        // A null pathname leaves licenseFile null, which loadLicense treats as no license.
        this.licenseFile = pathname != null ? new File(pathname) : null;
    }

    public FileLicenseSource(File dir, String name) {
        this.licenseFile = new File(dir, name);
    }

    @Override
    public UserLicense loadLicense() {
        if (licenseFile != null) {
            log.log("Attempting to load license file from: " + licenseFile.getAbsolutePath());
            if (this.licenseFile.exists()) return this.readLicenseFile(licenseFile);
        }
        return null;
    }

    private UserLicense readLicenseFile(File file) {
        try {
            UserLicense license = UserLicense.loadInstance(file);
            log.log("Found a license file: " + file.getAbsolutePath());
            return license;
        } catch (Throwable e) {
            log.error("Could not read license from '" + file.getAbsolutePath() + "'", e);
        }
        return null;
    }
}
