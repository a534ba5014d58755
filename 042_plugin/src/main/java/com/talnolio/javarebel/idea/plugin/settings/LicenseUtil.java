/*
 * Checks and stores JRebel licenses by running the configured JRebel jar as a separate java
 * process and reading what it leaves behind. A check passes the jar two fresh file paths, reads an
 * exit reason from the first and a day count from the second, deletes both, and keeps the day
 * count in static state, so getExpireDays only reflects the most recent check. Saving writes
 * license bytes either to a temp file or to the JRebel properties directory, asking the user
 * through Swing dialogs how to handle existing or unwritable files.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.talnolio.javarebel.idea.plugin.LaunchAppUtil;
import com.talnolio.javarebel.idea.plugin.Util;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class LicenseUtil {

	/**
	 * Days left as parsed by the last license query; reset to -1 at the start of each query and
	 * left there when the expiration file is missing or its first line is not an integer.
	 */
	private static int expDays = -1;

	public static boolean isValidLicense() {
		// No license path is given here, only the location of JRebel's log, idea.license.log in
		// the properties directory.
		return isValidLicense("-Drebel.log.file=" + new File(Util.findJRebelPropertiesDir(), "idea.license.log").getAbsolutePath());
	}

	public static boolean isValidLicense(File tempLicenseFile) {
		// Checks one specific license file, e.g. one written by saveLicenseToTempFile, by pointing
		// rebel.license at it.
		return isValidLicense("-Drebel.license=" + tempLicenseFile.getAbsolutePath());
	}

	private static boolean isValidLicense(String... customParams) {
		String rebelPath = JRebelSettingsState.getRebelPath();
		File jrebelPath = new File(rebelPath);
		// The jar's parent directory serves as the JRebel metadata path, holds the two output
		// files and is handed to the launcher with the command.
		File metadataDir = jrebelPath.getParentFile();

		String jvmArgs = "-Drebel.metadata.path=" + metadataDir.getAbsolutePath();

		StringBuilder customParamMerger = new StringBuilder();
		for (String c : customParams) {
			customParamMerger.append(c + " ");
		}

		// The millisecond timestamp gives each call its own pair of output files, e.g.
		// licenseerror-<millis>.txt and licenseexpiration-<millis>.txt.
		String time = Long.toString(System.currentTimeMillis());
		File exitReasonFile = new File(metadataDir.getAbsolutePath(), "licenseerror-" + time + ".txt");
		File expirationFile = new File(metadataDir.getAbsolutePath(), "licenseexpiration-" + time + ".txt");

		String[] cmdArray = { "java", jvmArgs, customParamMerger.toString(), "-jar", rebelPath, "-license", exitReasonFile.getAbsolutePath(), expirationFile.getAbsolutePath() };
		String exitReason = null;
		try {
			exitReason = queryLicenseInformation(exitReasonFile, expirationFile, metadataDir, cmdArray);
		} catch (IOException e) {
			RebelLog.error(e);
		}

		// Valid means the jar left no non-empty exit reason.
		return exitReason == null;
	}

	/**
	 * The command runs before the files are checked; the exit-reason file's first line becomes the
	 * result unless it is empty, and a missing or empty file yields null.
	 */
	private static String queryLicenseInformation(File exitReasonFile, File expirationFile, File metadataDir, String[] cmdArray) throws IOException {
		LaunchAppUtil.execAndCaptureOutput(metadataDir, cmdArray);

		String exitReason = null;
		// Reset before reading so a day count from an earlier check never survives a run that
		// writes no expiration file.
		expDays = -1;
		if (exitReasonFile.exists()) {
			BufferedReader reader = new BufferedReader(new FileReader(exitReasonFile));
			String reason = reader.readLine();
			reader.close();

			if (!"".equals(reason)) {
				exitReason = reason;
			}
			exitReasonFile.delete();
		}

		if (expirationFile.exists()) {
			BufferedReader reader = new BufferedReader(new FileReader(expirationFile));
			String expirationMessage = reader.readLine();
			try {
				// A non-numeric or missing first line throws NumberFormatException, which is
				// logged and leaves expDays at -1.
				expDays = Integer.parseInt(expirationMessage);
			} catch (RuntimeException e) {
				RebelLog.warning(e);
			}
			reader.close();
			expirationFile.delete();
		}

		return exitReason;
	}

	/**
	 * Returns the jar's -license output as text, with stdout logging on so the report lands in the
	 * captured output and stats and the log file off; a missing jar path returns a prompt message
	 * instead.
	 */
	public static String getLicenseInfoWithoutStats() throws IOException {
		if (JRebelSettingsState.getRebelPath() == null) {
			return "JRebel is not configured. Please configure!";
		}
		String metadataDirPath = new File(JRebelSettingsState.getRebelPath()).getParent();
		String jvmArgs = "-Drebel.metadata.path=" + metadataDirPath;
		String jvmArgsStdout = "-Drebel.log.stdout=true";
		String jvmArgsStats = "-Drebel.stats=false";
		String jvmArgsLog = "-Drebel.log=false";
		String jvmArgsProperties = "-Drebel.properties=" + JRebelConfiguration.getDefault().getConfigurationFile().getAbsolutePath();
		String licenseInfo = LaunchAppUtil.execAndCaptureOutput(
				new File(JRebelSettingsState.getRebelPath()).getParentFile(),
				"java", jvmArgs, jvmArgsStdout, jvmArgsStats, jvmArgsProperties, jvmArgsLog, "-jar", JRebelSettingsState.getRebelPath(), "-license");
		return licenseInfo;
	}

    /**
     * @return number of days until the license expires, as read by the last license check
     */
    public static int getExpireDays() {
        return LicenseUtil.expDays;
    }

    public static File saveLicenseToTempFile(byte[] licenseData) throws IOException {
		// Named with prefix jr_lc and no suffix, since an empty suffix is used as given; the file
		// is not deleted here.
		File tempFile = File.createTempFile("jr_lc", "");

		writeFile(licenseData, tempFile);

		return tempFile;
	}

	/**
	 * Writes to client.lic or jrebel.lic in the properties directory and returns the file used, or
	 * null when the user cancels or writing fails.
	 */
	public static File saveLicenseToUserHome(byte[] licenseData, boolean client) throws IOException {
		File homeDir = Util.findJRebelPropertiesDir();
		File defaultLicFile = new File(homeDir, client ? "client.lic" : "jrebel.lic");
		File licFile = defaultLicFile;

		boolean writable = true;

		try {
			if (licFile.isFile()) {
				// With custom labels the dialog returns the chosen index: 0 Yes (YES_OPTION), 1
				// Save As... (NO_OPTION), 2 No; closing it gives -1, which also returns null.
				int result = JOptionPane.showOptionDialog(null,
						"License file " + licFile.getAbsolutePath() + " already exists. Do you want to overwrite?",
						"License file already exists", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
						null, new String[]{"Yes", "Save As...", "No"}, "Yes"
				);
				if (result == JOptionPane.YES_OPTION) {
					// Deleting first lets createNewFile below succeed; a failed delete marks the
					// file unwritable.
					writable = licFile.delete();
				} else if (result == JOptionPane.NO_OPTION) {
					licFile = saveAs(licFile);
					if (licFile == null) {
						return null;
					}
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			RebelLog.warning(e);
			writable = false;
		}

		try {
			// Skipped once writable is false; createNewFile also returns false for an existing
			// file, e.g. a taken path picked via Save As, which leads to the cannot-save prompt.
			writable = writable && licFile.createNewFile();
			if (!writable) {
				int saveAs = JOptionPane.showOptionDialog(null,
						"License file cannot be saved to " + licFile.getAbsolutePath() + "",
						"Cannot save license file", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
						null, new String[]{"Save As...", "Cancel"}, "Save As..."
				);
				// Here index 0 is Save As..., reported as YES_OPTION.
				if (saveAs == JOptionPane.YES_OPTION) {
					licFile = saveAs(licFile);
					if (licFile == null) {
						return null;
					}
				} else {
					return null;
				}
			}

			writeFile(licenseData, licFile);
			if (!licFile.equals(defaultLicFile)) {
			}

			return licFile;
		} catch (Exception e) {
			// Any failure, the write included, yields null instead of an exception.
			return null;
		}
	}

	/**
	 * Opens a save dialog preselecting the given file; returns the user's choice, or null if not
	 * approved.
	 */
	private static File saveAs(File licFile) {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Save license file");
		fc.setCurrentDirectory(licFile.getParentFile());
		fc.setSelectedFile(licFile);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		int result = fc.showSaveDialog(null);
		if (JFileChooser.APPROVE_OPTION == result) {
			return fc.getSelectedFile();
		}

		return null;
	}

	private static void writeFile(byte[] licenseData, File licFile) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(licFile);
			fos.write(licenseData);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

}
