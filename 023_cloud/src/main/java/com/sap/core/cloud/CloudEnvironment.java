/*
 * Reads a properties file from the working directory once at construction, maps its landscape key
 * to a host URL through a static table, and exposes the account, application and host values along
 * with an authorization URL built from them. The static table is filled when the class
 * initializes, before any instance exists, so the constructor can rely on it. If the file cannot
 * be read, construction fails with IllegalStateException.
 */
package com.sap.core.cloud;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.zeroturnaround.javarebel.integration.util.IoUtil;

public class CloudEnvironment {

	private static final String PROP_FILE_NAME = "space.properties";

	private static final String LANDSCAPE_PROP_KEY = "landscape";

	private static final String ACCOUNT_PROP_KEY = "jpSpace";

	private static final String APPLICATION_PROP_KEY = "jpApp";

	private String account;

	private String application;

	private String landscapeHostURL;
	
	private volatile boolean propertiesLoaded = false;

	public CloudEnvironment() {
		Properties props = new Properties();
		FileInputStream fis = null;
		try {
			// The relative file name is resolved against the JVM's working directory. fis is
			// assigned inline so the finally block can close it even when load throws.
			props.load(fis = new FileInputStream(PROP_FILE_NAME));

			// Unknown or missing landscapes fall back to the default landscape
			String landscape = props.getProperty(LANDSCAPE_PROP_KEY);
			// For example, "prod" selects its own entry, while "foo" or a missing key selects the
			// "nwtrial" entry.
			if (landscape == null
					|| !landscapeMappingTable.containsKey(landscape)) {
				landscapeHostURL = (String) landscapeMappingTable
						.get(DEFAULT_LANDSCAPE_KEY);
			} else {
				landscapeHostURL = (String) landscapeMappingTable
						.get(landscape);
			}
			account = props.getProperty(ACCOUNT_PROP_KEY);
			application = props.getProperty(APPLICATION_PROP_KEY);
			// This is set only after every field is assigned, and getAuthorizationURL reads it to
			// choose its error message.
			propertiesLoaded = true;
		} catch (IOException e) {
			System.out.println("Unable to load properties file " + PROP_FILE_NAME + " due to "+ e.getMessage());
			throw new IllegalStateException("Unable to load environment properties file "
					+ PROP_FILE_NAME + " due to " + e.getMessage());
		} finally {
			IoUtil.closeStream(fis);
		}
	}

	public String getAccount() {
		return account;
	}

	public String getApplication() {
		return application;
	}

	public String getLandscapeHostURL() {
		return landscapeHostURL;
	}

	public String getAuthorizationURL() {
		// account or application is null when its key is absent from the file. With host H,
		// account a and application b, the result is H/domain_basic/spaces/a/appliances/b.
		if (landscapeHostURL != null && account != null && application != null){
			return landscapeHostURL + "/domain_basic/spaces/" + account
			+ "/appliances/" + application;			
		}else{
			String message = null;
			if(propertiesLoaded){
				message = "Unrecognized envirtonment: host URL ["
						+ landscapeHostURL + "], account [" + account
						+ "], application [" + application + "].";
			}else{
				message = "Properties file " + PROP_FILE_NAME + " not found or error occurred while loading";
			}
			throw new IllegalStateException(message);
		}
	}

	/**
	 * This fallback key must stay present in the table, or landscapeHostURL becomes null.
	 */
	private static final String DEFAULT_LANDSCAPE_KEY = "nwtrial";

	// Maps landscape keys to their host URLs
	private static Map landscapeMappingTable = new HashMap();

	static {
		landscapeMappingTable.put("nwtrial", "https://landscape1.example");
		landscapeMappingTable
				.put("factory", "https://landscape2.example");
		landscapeMappingTable.put("prod", "https://landscape3.example");
		landscapeMappingTable
				.put("staging", "https://landscape4.example");
		landscapeMappingTable.put("vlab", "https://landscape5.example");
	}

}
