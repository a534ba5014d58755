/*
 * Handles license activation from the command line and persists license data and settings in the
 * writable directory from RebelFeatures.getWritableDir(). activateFromArgs decides whether its
 * argument is a license file, a file holding a token, or the token itself, and calls the licensing
 * instance from LicensingFactory. Success is printed by reportSuccess, while reportActivationError
 * turns an ActivationException fault code into a user message. The file helpers write license
 * bytes to a fixed name in that directory or to a temp file, and storeProperty updates one key in
 * a properties file there. reportSuccess and reportActivationError send each message both to the
 * log and to standard output.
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

public class LicenseActivator {
	
	private static final Logger LOG = LoggerFactory.getLogger("Activation");
	
	static Class userLicenseClass;

	public static File writeLicenseToHome(byte[] license, boolean client) throws IOException{
		// client selects client.lic instead of jrebel.lic; an existing file is deleted and
		// recreated before the bytes are written.
		File jrebelLicFile = new File(RebelFeatures.getWritableDir(), client?"client.lic":"jrebel.lic");
		if (jrebelLicFile.isFile()){
			jrebelLicFile.delete();
		}
		// The mkdirs result is not checked, so a directory that cannot be created shows up as an
		// IOException from createNewFile or writeBytes.
		jrebelLicFile.getParentFile().mkdirs();
		jrebelLicFile.createNewFile();
		
		writeBytes(license, jrebelLicFile);
		return jrebelLicFile;
	}
	
	public static File writeTempLicense(byte[] license) throws IOException{
		// The file is made in the platform's default temp directory and is left for the caller to
		// delete.
		File s = File.createTempFile("jr_lc", "");
		writeBytes(license, s);
		return s;
	}

	/**
	 * Overwrites file with the whole array; a write failure propagates after the stream is closed,
	 * while a close failure is ignored.
	 */
	public static void writeBytes(byte[] license, File file) throws IOException {
		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(file);
			fos.write(license);
		} finally {
			if (fos !=null){
				try {
					fos.close();
				} catch (Exception e) {}
			}
		}
	}	

	/**
	 * Loads the whole properties file, sets one key and stores it back, so the other keys are
	 * kept; Properties.store does not carry over comments or ordering from the original file.
	 */
	public static void storeProperty(String key, String value) throws IOException {
		File propertyFile = new File(RebelFeatures.getWritableDir(), "jrebel.properties");
		// Three cases: a missing parent directory is created, one level only, together with an
		// empty file; a missing file first has its parent's access adjusted; an existing file has
		// its own access adjusted.
		if (!propertyFile.getParentFile().exists()) {
			propertyFile.getParentFile().mkdir();
			propertyFile.createNewFile();
		} else if (!propertyFile.exists()) {
			restrictAccess(propertyFile.getParentFile());
			propertyFile.createNewFile();
		} else { //if file exists, ensure that correct access rights are set
			restrictAccess(propertyFile);
		}
		Properties properties = new Properties();
		FileInputStream is = null;
		FileOutputStream os = null;
		try {
			is = new FileInputStream(propertyFile);
			properties.load(is);
			// The input is closed before the same file is opened for writing; finally closes both
			// again, and the empty catches absorb the repeated close and the NullPointerException
			// from a stream that was never opened.
			is.close();
			
			os = new FileOutputStream(propertyFile);
			properties.setProperty(key, value);
			properties.store(os, null);
			os.close();
		} finally {
			//close resources
			try {
				is.close();
			} catch (Exception e) {
			}
			try {
				os.close();
			} catch (Exception e) {
			}
		}
	}	
	
	private static void restrictAccess(File directory) throws IOException {
		if(LineSeparators.isWindows) {
			// Only on Windows, cacls runs in the parent directory and edits the entry's ACL (/E)
			// to grant the built-in Users group full control; the process is started but not
			// waited for.
			Runtime.getRuntime().exec(new String[]{"cacls", directory.getName(), "/E", "/G", "BUILTIN\\Users:F"}, null, directory.getParentFile());
		}
	}

	public static void activateFromArgs(String[] args) throws Exception {
		// Exactly two arguments means args[1] is a file path or a token; one argument prints usage
		// and more than two prints a quoting hint.
		if (args.length == 1) {
			if (System.getProperty("os.name").toLowerCase().indexOf("win") != -1) {
				System.out.println("Usage: activate.bat < file/token>");
			} else {
				System.out.println("Usage: ./activate.sh < file/token>");
			}
			System.out.println("Please specify the path to the file, or the token/url on the command line.");
			System.out.println("The file can be a license file or contain a token/url.");
		} else if (args.length > 2){
			System.out.println("If your file path contains spaces, please quote the file path.");
		} else { //file or token
			//is file?
			File possibleFile = new File(args[1]); 
			// An existing path is read as a file; any other value is passed straight on as the
			// token.
			if(possibleFile.exists()) {
				//read it 
				LOG.log("Activating from file: " + args[1]);
				byte[] contentBytes = FileUtil2.readBytes(possibleFile);
				String fileContent;
				try {
					fileContent = new String(contentBytes, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
				//contains the license class name?
				Class userLicenseClass2 = userLicenseClass;
				// Evaluates to UserLicense.class, cached in the static field for later calls.
				if(userLicenseClass2==null){
					userLicenseClass2 = new UserLicense[0].getClass().getComponentType();
					userLicenseClass = userLicenseClass2;
				}
				// The US-ASCII text is searched for the license class name: if present the file is
				// activated as a license file, otherwise its whole content is sent as a token,
				// e.g. a file holding only a token string goes to activateFromKey.
				boolean containsEmbeddedClasses = StringReplacer.contains(fileContent, userLicenseClass2.getName());
				if(containsEmbeddedClasses){ //yes
					reportSuccess(LicensingFactory.getInstance().activateFromFile(possibleFile));
				} else { //no
					//this was probably token in a file
					reportSuccess(LicensingFactory.getInstance().activateFromKey(fileContent));
				}
			} else {
				LOG.log("User provided token on initial command line: " + args[1]);
				reportSuccess(LicensingFactory.getInstance().activateFromKey(args[1]));
			}
		}
	}

	public static void reportActivationError(ActivationException ex) {
		logAndPrint("There was a problem activating JRebel with the data provided:");
		// Codes: 3 is an invalid license, refined by its dates below; 5 and 8 are connection
		// failures; 7 is a bad token or missing file; 1, 2 and 4 are write failures; any other
		// code is printed with its fault string.
		switch(ex.getFaultCode()) {
		case 3:
			// Checked in order: license source 5 with an end date already past, then any past end
			// date, then a start date still ahead; e.g. source 5 ending yesterday gets the trial
			// message, not "expired".
			if (ex.getLicenseInfo() != null && ex.getLicenseInfo().getValidUntil() != null
					&& 5 == ex.getLicenseInfo().getLicenseSource()
					&& ex.getLicenseInfo().getValidUntil().before(Calendar.getInstance())) {
				logAndPrint("You have already used up your 14-day JRebel trial period. " +
						"To extend the period, please contact sales@vendor.example");
			} else if (ex.getLicenseInfo() != null && ex.getLicenseInfo().getValidUntil() != null
					&& Calendar.getInstance().after(ex.getLicenseInfo().getValidUntil())){
				logAndPrint("The license has expired.");
			} else if (ex.getLicenseInfo() != null && ex.getLicenseInfo().getValidFrom() != null
					&& Calendar.getInstance().before(ex.getLicenseInfo().getValidFrom())){
				// The month name comes from the default locale, e.g. "3. March 2025" in English.
				logAndPrint("The license is not yet valid, it will start on " + 
						new SimpleDateFormat("d. MMMM yyyy").format(ex.getLicenseInfo().getValidFrom().getTime()));
			} else {
				logAndPrint("The license was invalid.");
			}
			break;
		case 5:
			logAndPrint("Unable to connect to License Server.");
			break;
		case 8:
			logAndPrint("Unable to connect to myJRebel.");
			break;
		case 7:
			logAndPrint("The license token had an incorrect format or the provided file did not exist.");
			break;
		case 1:
			logAndPrint("Unable to create temporary file.");
			break;
		case 4:
			logAndPrint("Unable to write the properties file to home directory. " +
					"Make sure directory is writeable.");
			break;
		case 2:
			logAndPrint("Unable to write the license to home directory. " +
					"Make sure directory is writeable.");
			break;
		default:
			logAndPrint("Unexpected error, please contact support, error code: " +
					ex.getFaultCode() + (ex.getFaultString() != null?(", "+ex.getFaultString()):""));
		}
	}
	
	private static void reportSuccess(SDKLicenseInfo licInfo) {
		logAndPrint("JRebel successfully activated!");
		// The license source indexes LICENSES directly, so a value outside the array's range
		// throws ArrayIndexOutOfBoundsException.
		logAndPrint("License type:  " + SDKLicenseInfo.LICENSES[licInfo.getLicenseSource()]);
		logAndPrint("Licensee name: " + licInfo.getLicenseeName());
	}

	private static void logAndPrint(String message) {
		LOG.log(message);
		System.out.println(message);
	}

}
