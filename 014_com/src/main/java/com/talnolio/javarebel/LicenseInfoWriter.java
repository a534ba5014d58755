/*
 * Writes a summary of a LicenseInfo to licensing.info in the home directory, as UTF-8 key=value
 * lines. Any previous file is overwritten. Failures are logged, not thrown, and closing the writer
 * is attempted in every case.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class LicenseInfoWriter implements LicenseReport {

    private static final Logger log = LoggerFactory.getLogger("Licensing");

    private static final String validKey = "license_valid";
    private static final String validUntilKey = "license_valid_until";
    private static final String typeKey = "license_type";
    private static final String sourceKey = "licensing_source";
    private static final String flagsKey = "license_flags";
    private static final String exitCauseKey = "exit_cause";
    private static final String filePathKey = "license_file_path";

    public static void writeLicensingInfo(LicenseInfo info) {
        // Declared outside the try so the error log can report the attempted path. It is still
        // null if getting the home directory failed.
        String pathSave = null;
        OutputStreamWriter ow = null;
        try {
            File homeDir = LicenseSettings.getHomeDir();
            pathSave = homeDir.getPath() + File.separator + "licensing.info";
            File licensingInfoFile = new File(pathSave);
            ow = new OutputStreamWriter(new FileOutputStream(licensingInfoFile), "UTF-8");
            ow.write(validKey + "=" + info.isValid() + "\n");
            ow.write(validUntilKey + "=" + CalendarUtil.formatDate(info.getValidUntil()) + "\n");
            ow.write(typeKey + "=" + info.getTypeName() + "\n");
            ow.write(sourceKey + "=" + info.getSourceName() + "\n");
            // The license_flags key carries the platform name and exit_cause carries the
            // open-source text, so readers of the file must map them that way.
            ow.write(flagsKey + "=" + info.getPlatformName() + "\n");
            ow.write(exitCauseKey + "=" + info.getOpenSourceText() + "\n");
            // Only a DetailedLicenseInfo carries a file. Its path line is written last, with no
            // trailing newline.
            if (info instanceof DetailedLicenseInfo) {
                File file = ((DetailedLicenseInfo) info).getFile();
                if (file != null) {
                    ow.write(filePathKey + "=" + file.getAbsolutePath());
                }
            }
            ow.flush();
        } catch (Exception e) {
            log.error("FAILED TO WRITE LICENSING FILE! Attempted path: " + pathSave, e);
        } finally {
            // Closing in finally releases the file handle whether or not writing succeeded.
            StreamUtil.closeQuietly(ow);
        }
    }

}
