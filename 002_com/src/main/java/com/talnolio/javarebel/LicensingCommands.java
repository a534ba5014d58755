/*
 * Turns command-line flags into licensing, preference and enable/disable operations, dispatching
 * on args[0] in runCommand. Each branch prints its own outcome to standard output or standard
 * error, and failing branches record status through setExitCode. Activation flows through
 * activate, which picks a file, key or server URL path and calls the injected Licensing, then
 * printActivationSuccess or, on ActivationException, handleActivationError. Preference commands
 * read and write the metadata file obtained from PluginConfig via PreferencesFactory. Callers
 * should run runCommand first and then read getExitCode.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * Class to execute appropriate licensing operation by passed args.
 * Currently implemented, licensing operations are placed in <code>switch(args[0])</code> expression.
 */
public class LicensingCommands
{

	private static final Logger log = LoggerFactory.getLogger("Licensing");
	/**
	 * Bounds and fallback for the -go-offline day count. parseOfflineDays clamps a given number
	 * into 1..15 and falls back to 7 when the argument is missing or not an integer.
	 */
	private static final int MAX_OFFLINE_DAYS = 15;
	private static final int MIN_OFFLINE_DAYS = 1;
	private static final int DEFAULT_OFFLINE_DAYS = 7;
	/**
	 * Starts at 0 and is only ever set to 1 by a failing operation. Nothing resets it, so a single
	 * failure stays visible through getExitCode.
	 */
	private int exitCode = 0;

	private final Licensing licensing;

	public LicensingCommands(final Licensing licensing)
	{
		this.licensing = licensing;
	}

	/**
	 * Returns true for every recognized flag, whether or not its operation succeeded. It returns
	 * false for an empty array or an unknown first argument, so false means the arguments were not
	 * a licensing command. Checked exceptions other than ActivationException propagate from
	 * -activate, such as an IOException from reading a license file.
	 */
	public boolean runCommand(final String[] args) throws Exception
	{
		if (args.length == 0)
		{
			return false;
		}
		switch (args[0])
		{
			case "-license" -> {
				printLicenseInfo();
				return true;
			}
			case "-statistics" -> {
				printStatistics();
				return true;
			}
			case "-clean-prefs" -> {
				cleanSettings();
				return true;
			}
			case "-reset" -> {
				cleanGuid();
				return true;
			}
			case "-print-prefs" -> {
				printPreferences();
				return true;
			}
			case "-go-offline" -> {
				log.info("=== Event: Go offline");
				// Switching offline needs a configured license URL. Without one only an error line
				// is printed, and the flag still counts as handled.
				if (LicensingConfig.getLicenseUrl() != null) {
					goOffline(args);
				}
				else {
					System.out.println("Error! This version of JRebel requires License Server 3 or newer.");
				}
				return true;
			}
			case "-go-online" -> {
				log.info("=== Event: Go online");
				// Same license URL precondition as -go-offline.
				if (LicensingConfig.getLicenseUrl() != null) {
					goOnline();
				}
				else {
					System.out.println("Error! This version of JRebel requires License Server 3 or newer.");
				}
				return true;
			}
			case "-delete-offline" -> {
				log.info("=== Event: Delete offline");
				deleteOfflineToken();
				return true;
			}
			// This flag only reports the error message attached to the current license; it
			// reserves nothing itself.
			case "-reserve-seat" -> {
				showLicenseError();
				return true;
			}
			case "-activate" -> {
				log.info("=== Event: Activate");
				// Only ActivationException is translated into user-facing messages here; any other
				// exception leaves runCommand.
				try {
					activate(args);
				} catch (Licensing.ActivationException e) {
					log.error("Activation exception", e);
					handleActivationError(e);
				}
				return true;
			}
			case "-set-remote-password" -> {
				// With the password missing, usage goes to standard error and the exit code is
				// left unchanged.
				if (args.length < 2) {
					System.err.println("Usage: -set-remote-password <password>");
					return true;
				}
				setRemotePassword(args[1].trim());
				return true;
			}
			case "-disable-remote-password" -> {
				// Removing the stored remote_password key is all that disabling does.
				PreferencesFactory.getInstance(PluginConfig.getMetadataFile()).remove("remote_password");
				System.out.println("SUCCESS: Remote server authentication has been disabled.");
				return true;
			}
			case "-enable-jrebel" -> {
				if (args.length < 2) {
					JRebelEnabler.printEnableUsage();
				} else if ("-sticky".equals(args[1].trim())) {
					if (args.length < 3) {
						JRebelEnabler.printEnableUsage();
					} else {
						JRebelEnabler.enable(true, args[2].trim());
					}
				} else {
					JRebelEnabler.enable(false, args[1].trim());
				}
				return true;
			}
			case "-disable-jrebel" -> {
				if (args.length < 2) {
					JRebelEnabler.printDisableUsage();
				} else {
					JRebelEnabler.disable(args[1].trim());
				}
				return true;
			}
			default -> {
				return false;
			}
		}
	}

	/**
	 * The password arrives already trimmed by runCommand, so "  abc  " is checked as "abc", which
	 * is 3 characters and is rejected with exit code 1. At 8 or more characters it is stored under
	 * remote_password in the metadata preferences.
	 */
	private void setRemotePassword(final String password)
	{
		if (password.length() < 8)
		{
			System.err.println("ERROR: Password must have a minimum length of 8 characters.");
			setExitCode(1);
			return;
		}
		PreferencesFactory.getInstance(PluginConfig.getMetadataFile()).put("remote_password", password);
		System.out.println("SUCCESS: Remote server password set to '" + password + "'");
	}

	private void deleteOfflineToken()
	{
		try
		{
			ActivationManager.getInstance().clearOfflineLease();
		}
		catch (Exception e)
		{
			System.out.println("Following error occured when removing offline token: " + e.getMessage());
			setExitCode(1);
		}
	}

	private void showLicenseError()
	{
		try
		{
			// Prints nothing when there is no current license or when its message is null or
			// blank. Only a failed lookup sets the exit code.
			Licensing.SDKLicenseInfo info = licensing.getCurrentLicense();
			if (info != null) {
				LicensingMessage message = info.getErrorMessage();
				if (message != null && !message.isBlank()) {
					System.out.println("Error : "+message.getText());
				}
			}
		}
		catch (Licensing.ActivationException e)
		{
			System.out.println("Error: "
					+ e);
			setExitCode(1);
		}
	}

	private void goOnline()
	{
		System.out.println("Deactivating License Server offline seat...");
		try
		{
			// On failure the offline seat stays in place, and the user is pointed to the server's
			// forced-deletion procedure.
			licensing.goOnline();
		}
		catch (Licensing.ActivationException e)
		{
			System.out.println("Failed to contact License Server. Offline seat not removed. Refer to License Server manual for forced offline seat deletion.\n" +
				"https://manuals.vendor.example/license-server/configuration.html#delete-offline");
			setExitCode(1);
		}
	}

	private void goOffline(final String[] args)
	{
		// Days are resolved first, so any clamping notice is printed before the server is
		// contacted.
		int offlineDays = parseOfflineDays(args);
		System.out.println("License Server: going offline ..");
		try
		{
			licensing.goOffline(offlineDays);
		}
		catch (Licensing.ActivationException e)
		{
			System.out.println("Failed to acquire an offline seat.");
			System.out.println(e.getErrorText());
			setExitCode(1);
		}
	}

	/**
	 * Worked cases: "-go-offline 30" gives 15 with a notice, "0" or "-3" gives 1, "abc" gives 7,
	 * and no argument gives 7 with a tip. Integer.valueOf does not trim, so " 5" also fails
	 * parsing and yields 7.
	 */
	private static int parseOfflineDays(final String[] args)
	{
		if (args.length > 1)
		{
			try
			{
				int days = Integer.valueOf(args[1]);
				if (days > MAX_OFFLINE_DAYS)
				{
					printMessage("The maximum offline period length is " + MAX_OFFLINE_DAYS + " days! (Taking an offline seat for " + MAX_OFFLINE_DAYS + " days.)");
					days = MAX_OFFLINE_DAYS;
				}
				else if (days < MIN_OFFLINE_DAYS)
				{
					printMessage("The minimum offline period length is " + MIN_OFFLINE_DAYS + " day! (Taking an offline seat for " + MIN_OFFLINE_DAYS + " day.)");
					days = MIN_OFFLINE_DAYS;
				}
				return days;
			}
			catch (NumberFormatException e)
			{
				printMessage("The number of offline days was given using an invalid format! (Taking an offline seat for " + DEFAULT_OFFLINE_DAYS + " days.)");
			}
		}
		else
		{
			printMessage("Tip: add the number of offline days after \"-go-offline\" parameter! (Taking an offline seat for " + DEFAULT_OFFLINE_DAYS + " days.)");
		}
		return DEFAULT_OFFLINE_DAYS;
	}

	/**
	 * Surrounds the notice with blank lines so it stands apart from the other output.
	 */
	private static void printMessage(final String message)
	{
		System.out.println();
		System.out.println(message);
		System.out.println();
	}

	private void cleanGuid()
	{
		try
		{
			System.out.println("Cleaning up JRebel GUID locally stored  ..");

			// Removes only the jr_installation_guid key. -clean-prefs instead clears every stored
			// preference.
			PreferencesFactory.getInstance(PluginConfig.getMetadataFile()).remove("jr_installation_guid");
		}
		catch (Exception e)
		{
			System.out.println("Failed to clean GUID. Exception was: " + e.getMessage());
			setExitCode(1);
		}
	}

	private void cleanSettings()
	{
		try
		{
			System.out.println("Cleaning up JRebel locally stored settings ..");

			PreferencesFactory.getInstance(PluginConfig.getMetadataFile()).clear();
		}
		catch (Exception e)
		{
			System.out.println("Failed to clean Java settings. Exception was: " + e.getMessage());
			setExitCode(1);
		}
	}

	private void printLicenseInfo()
	{
		System.out.println("Querying license information");
		// The license is loaded through a composite source that wraps the remoting source. The
		// banner is printed first, then the numeric license type.
		LicenseInfo info = SDKLicensingImpl.loadLicense(new CompositeLicensingSource(new RemotingLicensingSource()));
		new Banner().printBanner(info);
		System.out.println("License type: " + info.getLicenseType());
	}

	private void printStatistics()
	{
		MetricsStatistics statistics = MetricsStatisticsFactory.getStatistics();
		String printedStatistics = new StatisticsReporter(statistics).report();
		System.out.println(printedStatistics);
	}

	private void printPreferences()
	{
		// Keys are printed in alphabetical order. Collections.sort sorts the list returned by
		// keys() in place.
		PreferencesSnapshot prefs = PreferencesFactory.getInstance(PluginConfig.getMetadataFile()).snapshot();
		List<String> keys = prefs.keys();
		Collections.sort(keys);
		for (String key : keys)
		{
			System.out.println("* " + key + " - " + formatPreference(prefs, key));
		}
	}

	private String formatPreference(final PreferencesSnapshot prefs, final String key)
	{
		// Values are stored without a type, so the format is inferred. If the string form is
		// printable it is shown as is; otherwise the raw byte length decides: 8 bytes print as a
		// long, 4 as an int, 1 as a boolean, and any other length as hex prefixed with 0x. For
		// example, a 4-byte value containing a control character prints as an int.
		if (isPrintableText(prefs.get(key)))
		{
			return prefs.get(key);
		}
		byte[] bytes = prefs.getBytes(key);
		if (bytes.length == 8)
		{
			return String.valueOf(prefs.getLong(key, 0L));
		}
		if (bytes.length == 4)
		{
			return String.valueOf(prefs.getInt(key, 0));
		}
		if (bytes.length == 1)
		{
			return String.valueOf(prefs.getBoolean(key, false));
		}
		return "0x" + HexDigestUtil.toHex(bytes);
	}

	/**
	 * True only if every character passes isPrintableChar, so a single control character makes the
	 * whole value fall through to the byte-length formats.
	 */
	private boolean isPrintableText(final String str)
	{
		char[] chars = str.toCharArray();
		for (char c : chars)
		{
			if (!isPrintableChar(c))
			{
				return false;
			}
		}
		return true;
	}

	private boolean isPrintableChar(final char c)
	{
		Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
		return (!Character.isISOControl(c)) && (c != KeyEvent.CHAR_UNDEFINED) && (block != null) && (block != Character.UnicodeBlock.SPECIALS);
	}

	/**
	 * Meaningful only after runCommand has run: 0 if every operation succeeded, 1 if any branch
	 * that records failures failed.
	 */
	public int getExitCode()
	{
		return exitCode;
	}

	private void setExitCode(final int exitCode)
	{
		this.exitCode = exitCode;
	}


	private void activate(final String[] args) throws Exception
	{
		// The length check comes first, so args[1] is read only when present. A blank second
		// argument prints usage instead of attempting activation.
		if (args.length == 1 || args[1].trim().length() == 0)
		{
			System.out.println("Usage: java -jar jrebel.jar -activate < file>|[<URL> <EMAIL>]|<license-code>");
			System.out.println("Please specify the path to the file, or the token/url on the command line.");
			System.out.println("The file can be a license file or contain a token/url.");
			return;
		}
		// Allows at most the flag, one value and an optional email. An unquoted path with spaces
		// splits into extra arguments and lands here.
		if (args.length > 3)
		{
			System.out.println("If your file path contains spaces, please quote the file path.");
			return;
		}

		log.info("Activating with JRebel " + PluginConfig.getSpecificationVersion());
		File file = new File(args[1]);
		if (file.exists())
		{
			log.info("Activating from file: " + args[1]);

			byte[] fileContents = Files.readAllBytes(file.toPath());
			// The bytes are decoded as US-ASCII only to look for the UserLicense class name. A
			// file containing it is activated as a license file; any other existing file has its
			// whole content used as the key.
			String content = new String(fileContents, StandardCharsets.US_ASCII);
			if (content.contains(UserLicense.class.getName())) {
				printActivationSuccess(licensing.activateFromFile(file));
			} else {
				// The file content is used as the license key
				printActivationSuccess(licensing.activateFromKey(content, null));
			}
		}
		else
		{
			String licenseKeyOrUrl = args[1];
			String email;
			// Lower-casing with Locale.ENGLISH keeps the scheme check independent of the default
			// locale. Both http and https count as a License Server URL.
			if (licenseKeyOrUrl.toLowerCase(Locale.ENGLISH).startsWith("http://") || licenseKeyOrUrl.toLowerCase(Locale.ENGLISH).startsWith("https://")) {
				if (args.length < 3 || !args[2].contains("@")) {
					log.errorEcho("Email address required for License Server activation.");
					System.out.println("Usage: java -jar jrebel.jar -activate <URL> <EMAIL>");
					return;
				}
				email = args[2];
			} else {
				log.info("User provided token on initial command line");
				// For a key, an email is optional: it is passed through when given and is null
				// otherwise.
				if (args.length > 2)
				{
					email = args[2];
					log.info("User provided email on initial command line: " + email);
				}
				else
				{
					email = null;
				}
			}

			printActivationSuccess(licensing.activateFromKey(licenseKeyOrUrl, email));
		}
	}

	/**
	 * The generic header is skipped for a managed-license-pending exception, and each fault code
	 * then maps to a message that is both logged and printed. Codes not listed fall back to the
	 * exception's own message text, or to a generic line carrying the code when that text is
	 * blank.
	 */
	private static void handleActivationError(final Licensing.ActivationException e)
	{
		if (!Licensing.ActivationException.isManagedLicensePendingException(e))
		{
			logAndPrint("There was a problem activating JRebel with the data provided:");
		}

		switch (e.getFaultCode())
		{
			case 1 -> logAndPrint("Unable to create temporary file.");
			case 2 -> logAndPrint("Unable to write the license to home directory. Make sure directory is writeable.");
			case 3 -> {
				// Branch order matters. An expired evaluation license gets the trial-specific
				// message before the general expiry check, then come not-yet-valid, then
				// License-Server-only; anything else is reported as invalid.
				if (LicenseType.EVALUATION.getId() == e.getLicenseInfo().getLicenseType() && e.getLicenseInfo().getValidUntil().before(Calendar.getInstance())) {
					logAndPrint("You have already used up your 14-day JRebel trial period. To extend the period, please contact licensing@vendor.example");
				} else if (e.getLicenseInfo().getValidUntil() != null && Calendar.getInstance().after(e.getLicenseInfo().getValidUntil())) {
					logAndPrint("The license has expired.");
				} else if (e.getLicenseInfo().getValidFrom() != null && Calendar.getInstance().before(e.getLicenseInfo().getValidFrom())) {
					// The start date is formatted as the day, the full month name and a four-digit
					// year in the default locale.
					logAndPrint("The license is not yet valid, it will start on " + new SimpleDateFormat("d. MMMM yyyy").format(e.getLicenseInfo().getValidFrom().getTime()));
				} else if (requiresLicenseServer(e.getLicenseInfo())) {
					logAndPrint("This license can only be used with the License Server.");
				} else {
					logAndPrint("The license was invalid.");
				}
			}
			case 4 -> logAndPrint("Unable to write the properties file to home directory. Make sure directory is writeable.");
			case 5 -> {
				logAndPrint("Unable to connect to License Server.");
				logAndPrint(e.getErrorText());
			}
			case 7 -> logAndPrint("The license token had an incorrect format or the provided file did not exist.");
			case 22 -> logAndPrint("Previous activation less than 1h ago.");
			default -> {
				LicensingMessage errorMessage = e.getErrorMessage();
				if (errorMessage.isBlank()) {
					logAndPrint("Unexpected error, please contact support, error code: " + e.getFaultCode());
				} else {
					logAndPrint(errorMessage.getText());
				}
			}
		}
	}

	/**
	 * Any one of three checks suffices, in this order: the source already resolved to the server,
	 * a managed license type, or an error message whose text equals the server-only sentence
	 * exactly.
	 */
	private static boolean requiresLicenseServer(final Licensing.SDKLicenseInfo licenseInfo) {
		if (licenseInfo.getLicenseSource() == LicenseSource.SERVER.getId()) {
			// Already resolved to license server
			return true;
		}

		if (licenseInfo.getLicenseType() == LicenseType.MANAGED.getId()) {
			return true;
		}

		// Fall back to the error message text
		LicensingMessage message = licenseInfo.getErrorMessage();
		if (message != null && "This license can only be used with the License Server.".equals(message.getText())) {
			return true;
		}

		return false;
	}

	/**
	 * sendActivation runs before anything is printed, and its result is stored as the license's
	 * extra data. If it throws, none of the success lines appear.
	 */
	private static void printActivationSuccess(final Licensing.SDKLicenseInfo licenseInfo) {
		licenseInfo.setExtra(LicensingManager.getRuntime().sendActivation(licenseInfo));

		logAndPrint("JRebel successfully activated!");
		logAndPrint("License type:  " + describeLicenseType(licenseInfo));
		logAndPrint("Licensee name: " + licenseInfo.getLicenseeName());
	}

	/**
	 * Evaluation takes precedence over the license source. Otherwise the LSERVER2 and FILE sources
	 * get fixed labels, and every other source uses the description looked up by license type id.
	 */
	private static String describeLicenseType(final Licensing.SDKLicenseInfo licenseInfo) {
		if (licenseInfo.getLicenseType() == LicenseType.EVALUATION.getId()) {
			return "Evaluation";
		}
		return switch (licenseInfo.getLicenseSource()) {
			case Licensing.SDKLicenseInfo.LICENSE_SOURCE_LSERVER2 -> {
				yield "License server";
			}
			case Licensing.SDKLicenseInfo.LICENSE_SOURCE_FILE -> {
				yield "License file";
			}
			default -> {
				yield LicenseType.findById(licenseInfo.getLicenseType()).getDescription();
			}
		};
	}

	/**
	 * Sends the same text to the Licensing logger and to standard output, so console users and the
	 * log see identical messages.
	 */
	private static void logAndPrint(final String msg) {
		log.info(msg);
		System.out.println(msg);
	}

}
