package com.talnolio.javarebel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class LicenseExporter {

    /**
     * Resolves the current license and, when a file name is given, saves it to that file.
     * @param args optional file name to save to and optional preferred source
     */
    public static void exportLicense(String args[]) throws FileNotFoundException {
        Banner.print(true);
        String licenseDefinition = null;
        String preferredSource = null;
        // args[1] is used both as the license definition to resolve and, below, as the output file
        // path.
        if (args.length > 1) {
            licenseDefinition = args[1];
        }
        if (args.length > 2) {
            preferredSource = args[2];
        }
        String licString = RebelSessions.resolveLicense(licenseDefinition, preferredSource, true);

        if (args.length > 1) {
            File outputFile = new File(args[1]);
            // Any existing file is deleted before writing. When resolving yields null, no file is
            // left at that path.
            outputFile.delete();
            if (licString != null) {
                PrintWriter pw = null;
                try {
                    // A FileNotFoundException here propagates out of the command.
                    pw = new PrintWriter(new FileOutputStream(outputFile));
                    pw.println(licString);
                    pw.flush();
                } finally {
                    StreamUtil.close(pw);
                }
            }
        }
    }

}
