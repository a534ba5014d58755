/*
 * Obtains license information by running the tool's jar in a separate java process with the
 * -license option and reading the properties file it writes into the install directory.
 * executeLicenseQuery must run before loadQueryResults; queryLicenseInfo chains them and turns any
 * failure into a LicenseStatus built without results.
 */
package com.talnolio.jrebel.conf.util;

import com.talnolio.jrebel.conf.Constants;
import com.talnolio.jrebel.conf.model.LicenseStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.zeroturnaround.common.exec.SafeExec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseQueryHelper implements Constants {

    private static final Logger log = LoggerFactory.getLogger(LicenseQueryHelper.class);

    public static LicenseStatus queryLicenseInfo() {
        try {
            log.info("Invoking jrebel.jar to query for current licensing information ..");
            executeLicenseQuery();
            Properties properties = loadQueryResults();

            LicenseStatus result = new LicenseStatus(properties);
            return result;
        } catch (Exception e) {
            log.error("License info query did not succeed: " + e.getMessage());
            return new LicenseStatus();
        }
    }

    public static void executeLicenseQuery() {
        // launch a new java process using JRebel
        // jar file, wait for a while and then read results
        File jrebelJar = RebelUtil.getJRebelJar();
        if (jrebelJar == null || !jrebelJar.exists()) {
            throw new RuntimeException("JRebel jar not found!");
        }
        String[] cmdArray = {"java", "-jar", jrebelJar.getAbsolutePath(), "-license"};
        try {
            // delete potentially existing old results file so we do not pick up obsolicent information
            File resultsFile = new File(getResultsFilePath());
            // Deleting first means the polling loop below only stops early for a file written by
            // this run.
            if (resultsFile.exists()) {
                resultsFile.delete();
            }

            // run the query
            SafeExec.execute(cmdArray);

            // sleep for a while waiting for result to appear
            for (int i = 0; i < 10; i++) {
                try {
                    Thread.currentThread().sleep(500l);
                } catch (InterruptedException e) {
                }
                if (resultsFile.exists()) {
                    break;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Executing license query failed!", e);
        }
    }

    private static Properties loadQueryResults() throws IOException, FileNotFoundException {
        String path = getResultsFilePath();
        log.debug("Loading licensing query results from file " + path);
        File infoFile = new File(path);
        Properties properties = new Properties();
        properties.load(new FileInputStream(infoFile));

        return properties;
    }

    /**
     * Resolves to <install dir>/licensing.info, the same path used for deletion, polling and
     * loading.
     */
    private static String getResultsFilePath() {
        File installDir = RebelUtil.getInstallDir();
        String installDirPath = installDir.getAbsolutePath();
        String infoFilePath = installDirPath + File.separator + "licensing.info";
        return infoFilePath;
    }

}
